package cc.mellatro.mode;

/**
 * 高通滤波器
 */
public class HPF {
	private double[] b;
	private double[] a;
	private double[][] bufx;
	private int xidx;
	private double[][] bufy;
	private int yidx;
	
	/**
	 * 高通滤波器
	 * @param numchs 通道数
	 * @param b 分子
	 * @param a 分母
	 */
	public HPF(int numchs, double[] b, double[] a) {
		this.b = new double[b.length];
		System.arraycopy(b, 0, this.b, 0, b.length);
		// a[0] is dropped and treated as 1, so the coefficients must be normalised by a[0]
		// beforehand.
		this.a = new double[a.length-1];
		System.arraycopy(a, 1, this.a, 0, this.a.length);
		bufx = new double[numchs][b.length];
		// The output history is sized from b, which assumes a.length == b.length.
		bufy = new double[numchs][b.length-1];
	}
	
	/**
	 * 滤波器个数
	 * @return 滤波器个数
	 */
	public int numChannels() {
		return bufx.length;
	}
	
	/**
	 * 滤波器阶数
	 * @return 滤波器阶数
	 */
	public int order() {
		return b.length-1;
	}
	
	/**
	 * 输入一帧，经过滤波器输出一帧
	 * @param framein 输入信号
	 * @param frameout 输出信号
	 */
	public void process(double[] framein, double[] frameout) {
		for (int m=0; m<numChannels(); m++) {
			bufx[m][xidx] = framein[m];
			double resb = 0.0;
			for (int i=0; i<order()+1; i++) {
				int ii = xidx - i;
				if (ii<0) ii+=order()+1;
				resb += b[i] * bufx[m][ii];
			}
			double resa = 0.0;
			for (int i=0; i<order(); i++) {
				// yidx-1 is the newest stored output, so a[i] multiplies y[t-1-i].
				int ii = yidx-i-1;
				if (ii<0) ii+=order();
				resa += a[i] * bufy[m][ii];
			}
			frameout[m] = resb - resa;
			bufy[m][yidx] = frameout[m];
		}
		if (++xidx >= order()+1) xidx = 0;
		if (++yidx >= order()) yidx = 0;
	}
	
	/**
	 * 对单通道信号原地滤波
	 * @param data 输入信号
	 * @param offset 帧偏移
	 * @param len 帧长度
	 */
	public void process(double[] data, int offset, int len){
		double[] framein = new double[1];
		double[] frameout = new double[1];
		for (int t=offset; t<offset+len; t++) {
			framein[0] = data[t];
			process(framein, frameout);
			data[t] = frameout[0];
		}
	}
	
}
