package cc.mellatro.util;

import cc.mellatro.sio.LightWaveSource;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Miscellaneous helpers.
 */
public final class Util {

	/**
	 * Not meant to be instantiated.
	 */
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
			// Only channel 0 is returned; any further channels are read and dropped.
			return source.toArray((double[][]) null)[0];
		} finally {
			// Closed in finally, so the file is released even when reading fails.
			source.close();
		}
	}

	/**
	 * Plots each signal as a curve over its sample index in a window of its own; returns at once.
	 * @param signals one signal per row
	 */
	public static void plotSignals(double[][] signals) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int i = 0; i < signals.length; i++) {
			// No auto-sort and duplicate x allowed: points keep the order t runs in, which is
			// already ascending.
			XYSeries series = new XYSeries("Signal " + i, false, true);
			// Passing false skips a change event per point on long signals.
			for (int t = 0; t < signals[i].length; t++) series.add(t, signals[i][t], false);
			dataset.addSeries(series);
		}
		final JFreeChart chart = ChartFactory.createXYLineChart(null, "Sample", "Value", dataset,
				PlotOrientation.VERTICAL, true, false, false);
		// The chart is built on the calling thread; only the window is made on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Signals");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(new ChartPanel(chart));
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	/** 10*log10(p), negative infinity for 0 */
	public static double pow2db(double p) {
		// Negative p gives NaN.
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
		// The n == 1 case avoids dividing by zero. Example: linspace(0, 1, 5) is 0, 0.25, 0.5,
		// 0.75, 1. An n of 0 gives an empty array; a negative n throws.
		for (int i = 0; i < n; i++) x[i] = n == 1 ? a : a + (b - a) * i / (n - 1);
		return x;
	}

	/**
	 * Converts a sample in [-1, 1] to 16-bit PCM, clipping outside values.
	 */
	public static short double2Short(double x) {
		// Scaled by 32767, so 1 maps to 32767 and -1 to -32767; -32768 is never produced.
		return (short) Math.round(Math.max(-1.0, Math.min(1.0, x)) * 32767.0);
	}
}
