package cc.mellatro.util;

import cc.mellatro.sio.LightWaveSource;

import java.io.File;
import java.io.IOException;

/**
 * Miscellaneous helpers.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Loads the first channel of a wave file.
	 * @param path wave file
	 * @return samples in [-1, 1)
	 * @throws IOException if the file cannot be read
	 */
	public static double[] loadAudio(File path) throws IOException {
		LightWaveSource source = new LightWaveSource(path);
		try {
			return source.toArray((double[][]) null)[0];
		} finally {
			source.close();
		}
	}

	/** 10*log10(p), negative infinity for 0 */
	public static double pow2db(double p) {
		return 10 * Math.log10(p);
	}

	/** 10^(db/10) */
	public static double db2pow(double db) {
		return Math.pow(10, db / 10);
	}

	/**
	 * n points evenly spaced from a to b, both included.
	 */
	public static double[] linspace(double a, double b, int n) {
		double[] x = new double[n];
		for (int i = 0; i < n; i++) x[i] = n == 1 ? a : a + (b - a) * i / (n - 1);
		return x;
	}

	/**
	 * Converts a sample in [-1, 1] to 16-bit PCM, clipping outside values.
	 */
	public static short double2Short(double x) {
		return (short) Math.round(Math.max(-1.0, Math.min(1.0, x)) * 32767.0);
	}
}
