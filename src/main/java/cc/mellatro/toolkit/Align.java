/*
 * Aligns an input wave file to a target by cross-correlation and writes the shifted copy as
 * <name>_aligned.wav beside the input. exec loads the target's first seconds as one mixed-down
 * segment; align loads the input's segment the same way after skipping frames, turns the
 * correlation peak within one second into a lag, then copies the input after padding it with zero
 * frames or dropping frames at its start.
 */
package cc.mellatro.toolkit;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.util.Filter;
import cc.mellatro.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Align
		extends ExperimentalStep {

	private static final long serialVersionUID = -306080648684915439L;
	
	private static final double BUFFERED_SECONDS = 5.0;
	
	private static final double RADIUS_SECONDS = 1.0;
	
	/**
	 * Null uses every channel of the target; --ti takes a comma-separated list.
	 */
	private int[] tidx = null;
	
	private int[] iidx = null;
	
	private double[] segt;
	
	/**
	 * Set by each loadAlignSegment call from that file's sampling rate; align uses the value left
	 * by the input.
	 */
	private int radius;
	
	/**
	 * Frames skipped at the start of the input, both when measuring and when writing.
	 */
	private int inputskip = 0;
	
	public Align() {
	}
	
	@Override
	public void exec(String... args) {
		try {
			File ftarget = new File(args[0]);
			File basein = new File(args[1]);
			Map<String, List<String>> argmap = parseArgs(args);
			if (argmap.containsKey("--ti") == true) {
				String[] sidx = argmap.get("--ti").get(0).split(",");
				this.tidx = new int[sidx.length];
				for (int i = 0; i < sidx.length; i ++)
					this.tidx[i] = Integer.parseInt(sidx[i]);
			}
			if (argmap.containsKey("--ii") == true) {
				String[] sidx = argmap.get("--ii").get(0).split(",");
				this.iidx = new int[sidx.length];
				for (int i = 0; i < sidx.length; i ++)
					this.iidx[i] = Integer.parseInt(sidx[i]);
			}
			if (argmap.containsKey("--iskip") == true)
				this.inputskip = Integer.parseInt(argmap.get("--iskip").get(0));
			
			this.segt = loadAlignSegment(ftarget, this.tidx, 0);
			String nameout = basein.getName();
			// Drops the last four characters, so "rec.wav" becomes "rec_aligned.wav".
			nameout = nameout.substring(0, nameout.length() - 4);
			nameout = nameout + "_aligned.wav";
			File fout = new File(basein.getParentFile(), nameout);
			align(basein, fout);
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}
	}
	
	private void usage() {
		System.err.println("Align two wav files.");
		System.err.println("Usage:");
		System.err.println("Align <target_audio> <input file> [--ti indices] [--ii indices] [--iskip frames]");
		System.err.println("Options:");
		System.err.println("--ti: target channel indices");
		System.err.println("--ii: input channel indices");
		System.err.println("--iskip: skip input frames");
	}
	
	/**
	 * Reads up to five seconds after skip frames and sums all selected channels into the first,
	 * returning that mix.
	 */
	private double[] loadAlignSegment(File path, int[] chidx, int skip)
			throws IOException {
		SignalSource source = new LightWaveSource(path);
		double fs = ((LightWaveSource)source).samplingRate();
		this.radius = (int)(RADIUS_SECONDS * fs);
		if (chidx != null) {
			source = new SelectedSource(source, chidx);
		}
		double[] frame = new double[source.numChannels()];
		for (int i = 0; i < skip; i ++) {
			source.readFrame(frame);
		}
		double[][] buffer = new double[source.numChannels()][(int)(BUFFERED_SECONDS * fs)];
		source.readSamples(buffer);
		source.close();
		for (int m = 1; m < buffer.length; m ++) {
			BLAS.add(buffer[0], buffer[m], buffer[0]);
		}
		return buffer[0];
	}
	
	/**
	 * Correlates over lags from -radius to radius; subtracting radius turns the peak's index into
	 * a lag, e.g. radius 16000 with the peak at index 16100 gives 100.
	 */
	private int estimateOffset(double[] segt, double[] segi, int radius) {
		double[] corr = Filter.correlation(segt, segi, -radius, radius);
		int offset = BLAS.maxIndex(corr) - radius;
		Util.plotSignals(new double[][]{ corr });
		System.out.println(offset);
		return offset;
	}
	
	private void align(File input, File output)
			throws IOException {
		double[] segi = loadAlignSegment(input, this.iidx, this.inputskip);
		int offset = estimateOffset(segi, this.segt, this.radius);
		
		LightWaveSource source = new LightWaveSource(input);
		LightWaveSink sink = new LightWaveSink(source.samplingRate(), source.sampleSizeInBits(), source.numChannels(), output);
		double[] frame = new double[source.numChannels()];
		for (int i = 0; i < this.inputskip; i ++) {
			source.readFrame(frame);
		}
		// A negative offset is undone by writing that many zero frames first, a positive one by
		// dropping that many input frames.
		if (offset < 0) {
			offset = -offset;
			Arrays.fill(frame, 0);
			for (int i = 0; i < offset; i ++) {
				sink.writeFrame(frame);
			}
		} else if (offset > 0) {
			for (int i = 0; i < offset; i ++) {
				source.readFrame(frame);
			}
		}
		// Copies the rest in blocks of 1600 frames until readSamples returns no samples.
		double[][] buffer = new double[source.numChannels()][1600];
		int count = 0;
		while ((count = source.readSamples(buffer)) > 0) {
			sink.writeSamples(buffer, 0, count);
		}
		source.close();
		sink.flush();
		sink.close();
		System.out.println("Completed.");
	}
	
	public static void main(String[] args) {
		new Align().exec(args);
	}
	
}
