package cc.mellatro.agc;

import java.io.Serializable;

/**
 * 自动增益控制，逐个样本调整幅度。
 */
public abstract class AutomaticGainControl implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = -2129318497826669853L;

	/**
	 * 调整一个样本。
	 * @param s 输入样本
	 * @return 输出样本，在[-1,1]之间
	 */
	public abstract double normalize(double s);
}
