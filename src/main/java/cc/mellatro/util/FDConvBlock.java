package cc.mellatro.util;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexVector;

import java.util.Arrays;

/**
 * A frequency-domain FIR block of N taps by overlap-save with FFTs of 2N.
 * 
 * <p>Every N input samples the outputs for those samples are computed at once and then given out
 * during the next N samples, so the block's latency is N.</p>
 */
public class FDConvBlock implements ConvBlock {
	private static final long serialVersionUID = -1836405006052853050L;

	private double[][] tdf;
	private ComplexVector[] fdf;
	private double[] input;
	private double[][] output;
	private ComplexVector temp;
	private ComplexVector tempy;
	private int pos = 0;

	/**
	 * size must be a power of two, because the transforms are of length 2 * size.
	 */
	public FDConvBlock(int numchs, int size) {
		tdf = new double[numchs][size];
		fdf = new ComplexVector[numchs];
		for (int m = 0; m < numchs; m++) fdf[m] = new ComplexVector(2 * size);
		input = new double[2 * size];
		output = new double[numchs][size];
		temp = new ComplexVector(2 * size);
		tempy = new ComplexVector(2 * size);
	}

	/**
	 * Links the block that comes before this one in a partitioned filter. Each block transforms
	 * its own input, so the link is not needed.
	 */
	public void setPrevious(FDConvBlock prev) {
	}

	@Override
	public int numChannels() {
		return tdf.length;
	}

	@Override
	public int size() {
		return input.length / 2;
	}

	@Override
	public int delay() {
		return size();
	}

	@Override
	public double[] getFilter(int chidx) {
		return tdf[chidx];
	}

	@Override
	public void setFilter(int chidx, double[] filter, int offset) {
		// n is clamped so that an offset at or past the end of filter leaves all taps zero.
		int n = Math.max(0, Math.min(size(), filter.length - offset));
		Arrays.fill(tdf[chidx], 0.0);
		if (n > 0) System.arraycopy(filter, offset, tdf[chidx], 0, n);
		ComplexVector f = fdf[chidx];
		Arrays.fill(f.real(), 0.0);
		Arrays.fill(f.imaginary(), 0.0);
		// The taps are zero-padded to 2N before the transform, as overlap-save needs.
		System.arraycopy(tdf[chidx], 0, f.real(), 0, size());
		FourierTransformer.fft(f);
	}

	@Override
	public void process(double sample, double[] frameout) {
		int n = size();
		// Outputs are read before the new sample is stored. They come from the previous block, so
		// the first N outputs are 0.
		for (int m = 0; m < output.length; m++) frameout[m] = output[m][pos];
		// The new samples fill the second half. The first half holds the previous N samples.
		input[n + pos] = sample;
		if (++pos < n) return;
		pos = 0;
		System.arraycopy(input, 0, temp.real(), 0, 2 * n);
		Arrays.fill(temp.imaginary(), 0.0);
		FourierTransformer.fft(temp);
		for (int m = 0; m < output.length; m++) {
			// tempy is reused for each channel, and only its second half is kept.
			BLAS.entryMultiply(temp, fdf[m], tempy);
			FourierTransformer.ifft(tempy);
			// the second half of the circular convolution is the linear one
			System.arraycopy(tempy.real(), n, output[m], 0, n);
		}
		// The current block moves into the first half for the next pass.
		System.arraycopy(input, n, input, 0, n);
	}
}
