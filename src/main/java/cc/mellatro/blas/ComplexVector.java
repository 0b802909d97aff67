package cc.mellatro.blas;

import java.io.Serializable;

/**
 * A complex vector stored as separate real and imaginary arrays.
 */
public class ComplexVector implements Serializable {
	private static final long serialVersionUID = 2271805638114946380L;

	private double[] re;
	private double[] im;

	/**
	 * Constructs a zero vector.
	 * @param size vector size
	 */
	public ComplexVector(int size) {
		// Two fresh zero arrays of the given size.
		this(new double[size], new double[size]);
	}

	/**
	 * Wraps the given arrays, which are not copied.
	 * @param re real parts
	 * @param im imaginary parts, the same length as re
	 */
	public ComplexVector(double[] re, double[] im) {
		if (re.length != im.length)
			throw new IllegalArgumentException("Size not match: " + re.length + ", " + im.length);
		// Arrays are kept as given, so writes through real(), imaginary() or the caller's arrays
		// reach this vector.
		this.re = re;
		this.im = im;
	}

	public int size() { return re.length; }

	/** Returns the live array of real parts. */
	public double[] real() { return re; }

	/** Returns the live array of imaginary parts. */
	public double[] imaginary() { return im; }

	public double getReal(int i) { return re[i]; }

	public double getImaginary(int i) { return im[i]; }

	/**
	 * Copies another vector of the same size into this one.
	 * @param src source vector
	 * @return this vector
	 */
	public ComplexVector copy(ComplexVector src) {
		// Copies size() entries; a shorter src throws IndexOutOfBoundsException, a longer one is
		// cut.
		System.arraycopy(src.re, 0, re, 0, re.length);
		System.arraycopy(src.im, 0, im, 0, im.length);
		return this;
	}
}
