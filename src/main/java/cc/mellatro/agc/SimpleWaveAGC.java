/*
 * Divides each sample by the largest absolute value seen so far, never below 1.0, so outputs stay
 * within [-1,1].
 */
package cc.mellatro.agc;

/**
 * 简单波形自动增益控制算法，将观察到的样本绝对值的最大值记录下来，并将之后的样本都转换到[-1,1]之间。
 */
public class SimpleWaveAGC extends AutomaticGainControl {

	private static final long serialVersionUID = -7464281433616399833L;

	private double maxamp = 1.0;
	
	@Override
	public double normalize(double s) {
		double abss = Math.abs(s);
		if (abss > maxamp) {
			maxamp = abss;
		}
		return (s / maxamp);
	}

}
