/*
 * Copies chosen channels of a wave file into a new wave file with the same sampling rate and
 * sample size. It wraps a LightWaveSource in SelectedSource and streams blocks of up to 1600
 * samples to a LightWaveSink. The arguments are the input path, the output path, then the channel
 * indices.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;

import java.io.File;
import java.io.IOException;

/**
 * 从多通道的音频文件中选择指定通道。
 * 
 *
 */
public class Select extends ExperimentalStep {
	private static final long serialVersionUID = -4882137078131367468L;
	private static final int BUFFER_SIZE = 1600;

	private void usage() {
		System.err.println("Select the specified channels from a multichannel wave file.");
		System.err.println("Usage:");
		System.err.println("select <input wave file> <output wave file> <selected channels...>");
	}
	
	@Override
	public void exec(String... args) {
		SignalSource ss = null;
		LightWaveSink sink = null;
		try {
			LightWaveSource ws = new LightWaveSource(new File(args[0]));
			// Closed in finally also when the channels given are refused.
			ss = ws;
			// Two arguments give an empty index array. Fewer than two fail either here or at
			// args[0], and both cases print the usage text.
			int[] chs = new int[args.length - 2];
			for (int i = 0; i < chs.length; i++) {
				chs[i] = Integer.parseInt(args[i + 2]);
			}
			ss = new SelectedSource(ws, chs);
			// The rate and sample size come from the input wave, while the channel count comes
			// from the selection.
			sink = new LightWaveSink(ws.samplingRate(), ws.sampleSizeInBits(), ss.numChannels(), new File(args[1]));
			double[][] buffer = new double[ss.numChannels()][BUFFER_SIZE];
			int count = 0;
			// Only count columns are written, so a short final block is not padded.
			while ((count = ss.readSamples(buffer)) > 0) {
				sink.writeSamples(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		} finally {
			try {
				if (ss != null) ss.close();
			} catch (IOException e1) {}
			try {
				if (sink != null) {
					sink.flush();
					sink.close();
				}
			} catch (IOException e1) {}
		}
	}

	public static void main(String[] args) {
		new Select().exec(args);
	}
}
