package cc.mellatro.util;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexVector;

/**
 * Linear filtering by convolution and correlation, computed with the FFT.
 */
public final class Filter {

	/** How samples outside the signal are taken. */
	public enum Padding {
		/** Samples outside the signal are zero. */
		zero
	}

	private Filter() {
	}

	/**
	 * Full linear convolution, y[n] = sum_k x[k] h[n-k], of length x.length + h.length - 1.
	 * @param x signal
	 * @param h kernel
	 * @param y destination of the full length, allocated if null
	 * @param pad padding outside the signals
	 * @return y
	 */
	public static double[] convolve(double[] x, double[] h, double[] y, Padding pad) {
		int len = x.length + h.length - 1;
		// A y that is passed in must hold at least x.length + h.length - 1 values.
		if (y == null) y = new double[len];
		// n is the smallest power of two not below len, and at least 2. For example, len 5 gives 8
		// and len 4 gives 4, so the circular product never wraps.
		int n = Integer.highestOneBit(Math.max(1, len - 1)) << 1;
		ComplexVector fx = new ComplexVector(n), fh = new ComplexVector(n);
		// The rest of both vectors stays zero, which supplies the padding.
		System.arraycopy(x, 0, fx.real(), 0, x.length);
		System.arraycopy(h, 0, fh.real(), 0, h.length);
		FourierTransformer.fft(fx);
		FourierTransformer.fft(fh);
		BLAS.entryMultiply(fx, fh, fx);
		FourierTransformer.ifft(fx);
		System.arraycopy(fx.real(), 0, y, 0, len);
		return y;
	}

	/**
	 * Cross-correlation r[k] = sum_n x[n+k] y[n] for the lags minLag to maxLag.
	 * @return one value per lag, index i holding lag minLag + i
	 */
	public static double[] correlation(double[] x, double[] y, int minLag, int maxLag) {
		double[] c = convolve(x, BLAS.fliplr(y, null), null, Padding.zero);
		double[] r = new double[maxLag - minLag + 1];
		// lag k sits at index k + y.length - 1 of the convolution with the reversed y
		for (int i = 0; i < r.length; i++) {
			// For example, with y.length 3, lag 0 sits at index 2. Lags outside the convolution
			// stay 0.
			int idx = minLag + i + y.length - 1;
			if (idx >= 0 && idx < c.length) r[i] = c[idx];
		}
		return r;
	}
}
