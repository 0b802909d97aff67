package cc.mellatro.util;

import cc.mellatro.blas.ComplexVector;
import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Short-time Fourier transform of multichannel signals.
 * 
 * <p>Frames of fftSize samples advance by stftShift samples and are weighted by a periodic Hann
 * window. Its shifted copies add up to fftSize / (2 * stftShift) whenever stftShift divides
 * fftSize / 2, so {@link cc.mellatro.sio.ISTFTSink} reconstructs the signal exactly by
 * overlap-adding the inverse transforms scaled by 2 * stftShift / fftSize. Filtering a frame
 * keeps the filter's gain, even where its impulse response wraps around the frame.</p>
 */
public class ShortTimeFourierTransformer implements Serializable {
	private static final long serialVersionUID = -3090245294960617712L;

	private int shift;
	private double[] window;

	/**
	 * @param stftShift frame shift in samples
	 * @param fftSize frame size in samples, a power of two
	 */
	public ShortTimeFourierTransformer(int stftShift, int fftSize) {
		// fftSize must be a power of two for the FFT, and the shift must lie in (0, fftSize].
		if (stftShift <= 0 || stftShift > fftSize || Integer.bitCount(fftSize) != 1)
			throw new IllegalArgumentException("Illegal STFT shift and FFT size: " + stftShift + ", " + fftSize);
		this.shift = stftShift;
		this.window = new double[fftSize];
		for (int t = 0; t < fftSize; t++)
			window[t] = 0.5 - 0.5 * Math.cos(2 * Math.PI * t / fftSize);
	}

	public int stftShift() {
		return shift;
	}

	public int fftSize() {
		return window.length;
	}

	/**
	 * Starts the transform of a source; fftSize - stftShift frames are read at once.
	 * @param source the signal source
	 * @return the frame cursor
	 * @throws IOException if reading fails
	 */
	public STFTIterator stftIterator(SignalSource source) throws IOException {
		return new STFTIterator(source);
	}

	/**
	 * A cursor over the STFT frames of a source.
	 */
	public class STFTIterator implements Serializable {
		private static final long serialVersionUID = 5364911209005287418L;

		private SignalSource source;
		private double[][] buffer;
		/**
		 * One array per channel, reused for every read.
		 */
		private double[] frame;
		private ComplexVector[] spectrum;

		private STFTIterator(SignalSource source) throws IOException {
			this.source = source;
			int n = window.length;
			buffer = new double[source.numChannels()][n];
			frame = new double[source.numChannels()];
			spectrum = new ComplexVector[source.numChannels()];
			for (int m = 0; m < spectrum.length; m++) spectrum[m] = new ComplexVector(n);
			try {
				// Fills positions shift to n-1, leaving 0 to shift-1 zero. The first next() shifts
				// those zeros out, so its frame holds n source samples with no leading zeros. For
				// 512 and 128, 384 frames are read here. On EOF the rest stays zero.
				for (int t = shift; t < n; t++) read(t);
			} catch (EOFException e) {
			}
		}

		private void read(int t) throws IOException {
			source.readFrame(frame);
			for (int m = 0; m < frame.length; m++) buffer[m][t] = frame[m];
		}

		public int numChannels() {
			return buffer.length;
		}

		/**
		 * Reads stftShift frames and transforms the last fftSize samples.
		 * @return false at the end of the source, where a partial frame is dropped
		 * @throws IOException if reading fails
		 */
		public boolean next() throws IOException {
			int n = window.length;
			// Slides the window left by shift, dropping the oldest samples.
			for (double[] b : buffer) System.arraycopy(b, shift, b, 0, n - shift);
			try {
				// EOF partway through leaves a partly updated buffer and an unchanged spectrum.
				for (int t = n - shift; t < n; t++) read(t);
			} catch (EOFException e) {
				return false;
			}
			for (int m = 0; m < buffer.length; m++) {
				double[] re = spectrum[m].real();
				// The imaginary part is cleared because the in-place FFT leaves the previous
				// spectrum there.
				for (int t = 0; t < n; t++) re[t] = buffer[m][t] * window[t];
				Arrays.fill(spectrum[m].imaginary(), 0.0);
				FourierTransformer.fft(spectrum[m]);
			}
			return true;
		}

		/**
		 * The full spectrum of the current frame, bins 0 to fftSize - 1; the next call of
		 * {@link #next()} overwrites it.
		 * @param ch channel index
		 * @return the spectrum
		 */
		public ComplexVector stftFrame(int ch) {
			// The vector itself is returned, so a caller that changes it changes the stored
			// spectrum.
			return spectrum[ch];
		}
	}
}
