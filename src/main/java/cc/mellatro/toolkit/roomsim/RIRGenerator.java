package cc.mellatro.toolkit.roomsim;

/**
 * 房间脉冲响应仿真（镜像声源法）。
 * 
 * <p>房间为[0, L<sub>x</sub>]×[0, L<sub>y</sub>]×[0, L<sub>z</sub>]的长方体，各墙面反射系数相同，
 * 由赛宾公式按混响时间确定。每个镜像声源按距离衰减（1/4πr），以汉宁窗sinc插值放在分数延时处。</p>
 */
public final class RIRGenerator
{
	/** sinc插值的半长度（采样） */
	private static final int HALF_LEN = 32;
	
	private RIRGenerator()
	{
	}
	
	/**
	 * 计算房间脉冲响应。
	 * 
	 * @param c 声速（米/秒）。
	 * @param fs 采样率。
	 * @param receiver 麦克坐标 {x, y, z}（米）。
	 * @param source 声源坐标 {x, y, z}（米）。
	 * @param room 房间尺寸 {L<sub>x</sub>, L<sub>y</sub>, L<sub>z</sub>}（米）。
	 * @param rt60 混响时间（秒）。
	 * @param nsamples 脉冲响应长度。
	 * 
	 * @return 脉冲响应；麦克或声源在房间之外，或混响时间无法实现时返回null。
	 * 
	 */
	public static double[] rir(double c, double fs, double[] receiver, double[] source,
			double[] room, double rt60, int nsamples)
	{
		for (int i = 0; i < 3; i++)
		{
			// Points lying on a wall count as inside the room.
			if (receiver[i] < 0 || receiver[i] > room[i] || source[i] < 0 || source[i] > room[i])
			{
				return null;
			}
		}
		// 赛宾公式：rt60 = 24 ln(10) V / (c S alpha)
		double v = room[0] * room[1] * room[2];
		double s = 2 * (room[0] * room[1] + room[0] * room[2] + room[1] * room[2]);
		// Example: a 4×5×3 m room has V = 60 and S = 94. With c = 343 and rt60 = 0.5, alpha ≈
		// 0.206 and beta ≈ 0.891.
		double alpha = 24 * Math.log(10) * v / (c * s * rt60);
		// The negated test also rejects a NaN rt60. alpha above 1 would need more than full
		// absorption, so that reverberation time cannot be reached.
		if (!(rt60 > 0) || alpha > 1)
		{
			return null;
		}
		// alpha is an energy fraction, so the amplitude reflection coefficient is sqrt(1 - alpha).
		double beta = Math.sqrt(1 - alpha);
		
		double[] h = new double[nsamples];
		int[] nmax = new int[3];
		for (int i = 0; i < 3; i++)
		{
			// Covers images up to the distance sound travels in nsamples, plus one. Example: 4096
			// samples at 16000 Hz with c = 343 and L = 4 gives ceil(10.98) + 1 = 12.
			nmax[i] = (int) Math.ceil(nsamples * c / fs / (2 * room[i])) + 1;
		}
		double[] rel = new double[3];
		for (int nx = -nmax[0]; nx <= nmax[0]; nx++)
		for (int ny = -nmax[1]; ny <= nmax[1]; ny++)
		for (int nz = -nmax[2]; nz <= nmax[2]; nz++)
		for (int q = 0; q < 8; q++)
		{
			int[] n = { nx, ny, nz };
			int reflections = 0;
			double dist = 0;
			for (int i = 0; i < 3; i++)
			{
				// 镜像（q的第i位）和平移2nL
				int mirror = (q >> i) & 1;
				rel[i] = (1 - 2 * mirror) * source[i] + 2 * n[i] * room[i] - receiver[i];
				// Counts the wall hits along each axis. For example, n = 0 with the mirror bit set
				// gives 1, and n = 1 with the mirror bit set gives 1.
				reflections += Math.abs(n[i] - mirror) + Math.abs(n[i]);
				dist += rel[i] * rel[i];
			}
			dist = Math.sqrt(dist);
			double tau = dist / c * fs;
			int t0 = (int) Math.floor(tau);
			// Skips images whose interpolation window starts past the end of h.
			if (t0 - HALF_LEN + 1 >= nsamples)
			{
				continue;
			}
			// The distance is floored at 1 mm so that a source at the receiver does not divide by
			// zero.
			double gain = Math.pow(beta, reflections) / (4 * Math.PI * Math.max(dist, 1e-3));
			for (int t = Math.max(0, t0 - HALF_LEN + 1); t <= t0 + HALF_LEN && t < nsamples; t++)
			{
				double u = t - tau;
				// The limit of sin(πu)/(πu) at u = 0 is 1.
				double sinc = u == 0 ? 1.0 : Math.sin(Math.PI * u) / (Math.PI * u);
				// The Hann taper falls to zero at u = ±HALF_LEN, so cutting the sinc there leaves
				// no step.
				h[t] += gain * sinc * (0.5 + 0.5 * Math.cos(Math.PI * u / HALF_LEN));
			}
		}
		return h;
	}
}
