package cc.mellatro.array;

import java.io.Serializable;

/**
 * 定义波束扫描所需的扫描模式。波束在进行主控扫描的时候，主要是采用的
 * 各种格形的路径扫描算法进行空间扫描。
 */
public interface ScanningPattern extends Serializable {

	/**
	 * 获得当前模式的的下一个扫描方向。
	 * @return 下一个扫描方向。
	 */
	public SphericalPoint nextDirection();
}
