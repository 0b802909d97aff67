/*
 * Stores a direction in degrees plus a radius, and builds one from a Cartesian point as the
 * inverse of CartesianPoint's spherical constructor.
 */
package cc.mellatro.array;

import java.io.Serializable;

/**
 * 球坐标点：方位角和仰角（单位：度），半径（单位：米）。
 */
public class SphericalPoint implements Serializable {

	private static final long serialVersionUID = -4380290800998264565L;

	private double azimuth;
	private double elevation;
	private double radius;

	/**
	 * @param azimuth 方位角，x轴为0度，y轴为90度
	 * @param elevation 仰角，xy平面为0度
	 * @param radius 半径
	 */
	public SphericalPoint(double azimuth, double elevation, double radius) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.radius = radius;
	}

	/**
	 * 由笛卡尔坐标转换，方位角在-180到180度之间。
	 * @param p 笛卡尔坐标点
	 */
	public SphericalPoint(CartesianPoint p) {
		this.radius = Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY() + p.getZ() * p.getZ());
		// atan2 keeps the azimuth within -180 to 180 degrees; for example (0, -1, 0) gives -90.
		// The origin gives radius, azimuth and elevation all 0.
		this.azimuth = Math.toDegrees(Math.atan2(p.getY(), p.getX()));
		// Elevation is measured from the xy plane, so it stays within -90 to 90.
		this.elevation = Math.toDegrees(Math.atan2(p.getZ(), Math.hypot(p.getX(), p.getY())));
	}

	public double getAzimuth() {
		return azimuth;
	}

	public double getElevation() {
		return elevation;
	}

	public double getRadius() {
		return radius;
	}
}
