package cc.mellatro.blas;

import java.util.Arrays;

/**
 * Basic linear algebra on vectors.
 * <p>The destination is the last argument; it may be one of the inputs, and a null destination
 * is allocated and returned where noted.</p>
 */
public final class BLAS {

	private BLAS() {
	}

	/** c = a + b */
	public static double[] add(double[] a, double[] b, double[] c) {
		// Runs over c.length, so a and b need at least that many entries; c may be a or b.
		for (int i = 0; i < c.length; i++) c[i] = a[i] + b[i];
		return c;
	}

	/** c = a + b, row by row */
	public static double[][] add(double[][] a, double[][] b, double[][] c) {
		// Every row of c must already be allocated.
		for (int m = 0; m < c.length; m++) add(a[m], b[m], c[m]);
		return c;
	}

	/** y = alpha * x */
	public static double[] multiply(double alpha, double[] x, double[] y) {
		for (int i = 0; i < y.length; i++) y[i] = alpha * x[i];
		return y;
	}

	/** c[i] = a[i] * b[i] */
	public static double[] entryMultiply(double[] a, double[] b, double[] c) {
		for (int i = 0; i < c.length; i++) c[i] = a[i] * b[i];
		return c;
	}

	/** c[i] = a[i] * b[i], complex */
	public static ComplexVector entryMultiply(ComplexVector a, ComplexVector b, ComplexVector c) {
		double[] ar = a.real(), ai = a.imaginary(), br = b.real(), bi = b.imaginary();
		double[] cr = c.real(), ci = c.imaginary();
		for (int i = 0; i < cr.length; i++) {
			// re is formed before ci is stored and cr is stored last, so c may share arrays with a
			// or b.
			double re = ar[i] * br[i] - ai[i] * bi[i];
			ci[i] = ar[i] * bi[i] + ai[i] * br[i];
			cr[i] = re;
		}
		return c;
	}

	/** Copies src into dst row by row. */
	public static double[][] copy(double[][] src, double[][] dst) {
		// Copies dst[m].length entries per row; a shorter src row throws
		// IndexOutOfBoundsException.
		for (int m = 0; m < dst.length; m++) System.arraycopy(src[m], 0, dst[m], 0, dst[m].length);
		return dst;
	}

	/** Sets every entry to v. */
	public static double[][] fill(double[][] x, double v) {
		for (double[] row : x) Arrays.fill(row, v);
		return x;
	}

	/** Time reversal, y[i] = x[n-1-i]; a null y is allocated. */
	public static double[] fliplr(double[] x, double[] y) {
		if (y == null) y = new double[x.length];
		// Swapping from both ends lets y be x itself; i <= j also covers the middle of odd
		// lengths.
		for (int i = 0, j = x.length - 1; i <= j; i++, j--) {
			double t = x[i];
			y[i] = x[j];
			y[j] = t;
		}
		return y;
	}

	public static double sum(double[] x) {
		double s = 0;
		for (double v : x) s += v;
		return s;
	}

	public static double mean(double[] x) {
		// An empty x gives 0/0, which is NaN.
		return sum(x) / x.length;
	}

	/** Index of the largest value, the first one on ties. */
	public static int maxIndex(double[] x) {
		int idx = 0;
		// Strict > keeps the first maximum; an empty x returns 0, so maxValue then throws.
		for (int i = 1; i < x.length; i++) if (x[i] > x[idx]) idx = i;
		return idx;
	}

	public static double maxValue(double[] x) {
		return x[maxIndex(x)];
	}

	/** Sum of squared magnitudes. */
	public static double norm2Square(ComplexVector x) {
		double s = 0;
		for (int i = 0; i < x.size(); i++) s += x.getReal(i) * x.getReal(i) + x.getImaginary(i) * x.getImaginary(i);
		return s;
	}

	/**
	 * Checks the size of a destination given by the caller.
	 * @throws IllegalArgumentException if the size is not n
	 */
	public static void checkDestinationSize(double[] dst, int n) {
		if (dst.length != n) throw new IllegalArgumentException("Destination size not match: " + dst.length + ", " + n);
	}

	/** Prints the vector on one line. */
	public static void println(double[] x) {
		System.out.println(Arrays.toString(x));
	}
}
