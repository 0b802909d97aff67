package cc.mellatro.util;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexVector;

/**
 * In-place radix-2 fast Fourier transform of complex vectors whose size is a power of two.
 */
public final class FourierTransformer {

	private FourierTransformer() {
	}

	/**
	 * Forward transform without scaling, X[k] = sum x[n] exp(-j2 pi kn/N).
	 * @param x the vector, replaced by its transform
	 */
	public static void fft(ComplexVector x) {
		transform(x.real(), x.imaginary(), -1);
	}

	/**
	 * Inverse transform with 1/N scaling, so that ifft(fft(x)) = x.
	 * @param x the vector, replaced by its inverse transform
	 */
	public static void ifft(ComplexVector x) {
		transform(x.real(), x.imaginary(), 1);
		// Scales by 1/N after the transform so that ifft(fft(x)) returns x.
		BLAS.multiply(1.0 / x.size(), x.real(), x.real());
		BLAS.multiply(1.0 / x.size(), x.imaginary(), x.imaginary());
	}

	private static void transform(double[] re, double[] im, int sign) {
		int n = re.length;
		// Any size with more than one bit set is not a power of two.
		if (Integer.bitCount(n) > 1)
			throw new IllegalArgumentException("FFT size must be a power of two: " + n);
		// bit-reversal permutation
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			// j is i bit-reversed, counted from the top bit. For n = 8, i = 1 gives j = 4.
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			// Swapping only when i < j swaps each pair once instead of twice.
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// butterflies
		for (int len = 2; len <= n; len <<= 1) {
			// A sign of -1 gives the forward transform and +1 the inverse.
			double ang = sign * 2 * Math.PI / len;
			for (int k = 0; k < len / 2; k++) {
				double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
				for (int i = k; i < n; i += len) {
					int j = i + len / 2;
					// The odd-half input is multiplied by the twiddle factor wr + j·wi.
					double tr = re[j] * wr - im[j] * wi;
					double ti = re[j] * wi + im[j] * wr;
					// re[j] must be computed before re[i] is updated, since it uses the old re[i].
					re[j] = re[i] - tr;
					im[j] = im[i] - ti;
					re[i] += tr;
					im[i] += ti;
				}
			}
		}
	}
}
