/*
 * Holds a point in metres and builds one from spherical coordinates, so this class and
 * SphericalPoint can be converted into each other.
 */
package cc.mellatro.array;

import java.io.Serializable;

/**
 * 笛卡尔坐标点（单位：米）。
 */
public class CartesianPoint implements Serializable {

	private static final long serialVersionUID = 2978453606283339107L;

	private double x;
	private double y;
	private double z;

	public CartesianPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * 由球坐标转换，方位角从x轴转向y轴，仰角从xy平面转向z轴。
	 * @param p 球坐标点
	 */
	public CartesianPoint(SphericalPoint p) {
		double az = Math.toRadians(p.getAzimuth());
		double el = Math.toRadians(p.getElevation());
		// Example: azimuth 90, elevation 0 and radius 2 give x near 0, y = 2 and z = 0; elevation
		// 90 puts the whole radius on z.
		this.x = p.getRadius() * Math.cos(el) * Math.cos(az);
		this.y = p.getRadius() * Math.cos(el) * Math.sin(az);
		this.z = p.getRadius() * Math.sin(el);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
