/*
 * Shifts every channel of a source by a fractional number of samples with a windowed-sinc filter.
 * The first readFrame pulls the whole input into memory and filters it once, then hands out one
 * cached frame per call, so setDelay has effect only before that first read.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;

/**
 * 分数延时信号源，输出与输入时间轴对齐、长度相同，y[t] = x(t - delay)，信号外的采样视为0。
 * 延时以采样为单位，可为小数或负数，用汉宁窗sinc插值；首次读取时读入全部输入。
 */
public class DelayedSource extends SignalSource {
	private static final long serialVersionUID = -1200931342009446117L;

	/** sinc插值的半长度（采样） */
	private static final int HALF_LEN = 32;

	private SignalSource source;
	private double delay = 0;
	private double[][] output = null;
	private int idx = 0;

	/**
	 * 构造延时信号源
	 * @param source 信号源
	 */
	public DelayedSource(SignalSource source) {
		this.source = source;
	}

	/**
	 * 设置延时，在读取之前调用
	 * @param delay 延时（采样）
	 */
	public void setDelay(double delay) {
		this.delay = delay;
	}

	@Override
	public int numChannels() {
		return source.numChannels();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		if (output == null) output = delay(source.toArray((double[][]) null));
		if (idx >= output[0].length) throw new EOFException();
		for (int m = 0; m < frame.length; m++) frame[m] = output[m][idx];
		idx++;
	}

	private double[][] delay(double[][] x) {
		int n = x[0].length;
		// The delay splits into a floor d and a fraction f in [0, 1): 2.3 gives d = 2 and f = 0.3,
		// while -1.25 gives d = -2 and f = 0.75.
		int d = (int) Math.floor(delay);
		double f = delay - d;
		// y[t] = sum_j x[t-d-j] * sinc(j-f) * window(j-f)
		double[] h = new double[2 * HALF_LEN];
		// There are 64 taps, j from -31 to 32 stored at h[j+31], and the Hann factor falls to zero
		// at |u| = 32. With f = 0 only the j = 0 tap is exactly 1 and the rest are near 0, so an
		// integer delay is close to a plain shift.
		for (int j = -HALF_LEN + 1; j <= HALF_LEN; j++) {
			double u = j - f;
			double sinc = u == 0 ? 1.0 : Math.sin(Math.PI * u) / (Math.PI * u);
			h[j + HALF_LEN - 1] = sinc * (0.5 + 0.5 * Math.cos(Math.PI * u / HALF_LEN));
		}
		double[][] y = new double[x.length][n];
		for (int m = 0; m < x.length; m++)
			for (int t = 0; t < n; t++)
				for (int j = -HALF_LEN + 1; j <= HALF_LEN; j++) {
					int i = t - d - j;
					// Input indices outside the signal add nothing, and samples shifted past the
					// end are dropped, so the output keeps length n.
					if (i >= 0 && i < n) y[m][t] += x[m][i] * h[j + HALF_LEN - 1];
				}
		return y;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
