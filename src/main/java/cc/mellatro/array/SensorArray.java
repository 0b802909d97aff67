package cc.mellatro.array;

import java.util.ArrayList;

/**
 * 传声器阵列，按加入顺序编号的阵元坐标。
 */
public class SensorArray extends ArrayList<CartesianPoint> {

	private static final long serialVersionUID = 6431592211585567521L;

	/**
	 * 加入阵元。
	 * @param p 阵元坐标
	 */
	public void addElement(CartesianPoint p) {
		add(p);
	}

	/**
	 * 远场声源到达阵元相对坐标原点的时间延时，距声源较近的阵元为负值。
	 * @param m 阵元编号
	 * @param source 声源方向
	 * @param c 声速（米/秒）
	 * @return 延时（秒）
	 */
	public double timeDelay(int m, SphericalPoint source, double c) {
		// Only the source direction is used; its radius is replaced by 1 to get a unit vector.
		CartesianPoint u = new CartesianPoint(new SphericalPoint(source.getAzimuth(), source.getElevation(), 1.0));
		CartesianPoint p = get(m);
		// E.g. element (0.1, 0, 0), azimuth 0 and c 340 give about -0.000294 s.
		return -(p.getX() * u.getX() + p.getY() * u.getY() + p.getZ() * u.getZ()) / c;
	}
}
