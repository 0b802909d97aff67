/*
 * Batch-converts two-channel raw array recordings in one directory into 12-channel wave files, in
 * the channel order printed by usage(). Inputs can be .wav files, or .pcm files read as 16-bit
 * stereo. Each input is wrapped in a SoundConnSource set to OUTPUT12CH and streamed into a
 * LightWaveSink named <base>_12ch.wav. Output goes to the input directory unless a second argument
 * names another. An IOException on one file is printed and the loop continues with the next.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SoundConnSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 将2通道原始数据转为12通道数据。
 * 
 *
 */
public class SC2to12 extends ExperimentalStep {
	private static final long serialVersionUID = 3643643893944520316L;
	private static final int IN_NBITS = 16, 
			IN_NUMCHS = 2,
			OUT_NBITS = 16;

	private void usage() {
		System.err.println("示例科技第三版圆盘阵2通道原始数据转12通道数据");
		System.err.println("The output channel order is:");
		System.err.println("MIC1 MIC2 MIC3 MIC4 MIC5 MIC6 MIC7 MIC8 LINE-L LINE-R FLAG1 FLAG2");
		System.err.println("Usage:");
		System.err.println("sc2to12 <input directory> [output directory]");
	}
	
	@Override
	public void exec(String... args) {
		SoundConnSource source = null;
		LightWaveSink sink = null;
		try {
			File basein = new File(args[0]);
			File baseout = basein;
			if (args.length >= 2) baseout = new File(args[1]);
			
			// The buffer is allocated once with 12 rows, to match the 12-channel output, and is
			// reused for every file.
			double[][] buffer = new double[12][1600];
			for (File f : basein.listFiles()) {
				String namein = f.getName();
				try {
					if (namein.toLowerCase().endsWith(".wav")) {
						source = new SoundConnSource(new LightWaveSource(f));
					} else if (namein.toLowerCase().endsWith(".pcm")) {
						source = new SoundConnSource(new PCMSource(IN_NBITS, IN_NUMCHS, 
								new BufferedInputStream(new FileInputStream(f))));
					} else {
						continue;
					}
					// The mode is set before the sink is built, because the sink takes its channel
					// count from source.numChannels().
					source.setOutputMode(SoundConnSource.OutputMode.OUTPUT12CH);
					// For example, rec.pcm becomes rec_12ch.wav. The first four characters of the
					// extension are dropped.
					String nameout = namein.substring(0, namein.length() - 4) + "_12ch.wav";
					sink = new LightWaveSink(source.sampleRate(), OUT_NBITS, source.numChannels(), 
							new File(baseout, nameout));
					
					int c = 0;
					// Only the first c columns are written, since a final block can be short.
					while ((c = source.readSamples(buffer)) > 0) {
						sink.writeSamples(buffer, 0, c);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// source and sink persist across iterations, so they are cleared once closed;
					// a file that fails before reassigning them closes nothing a second time.
					try {
						if (source != null) source.close();
					} catch (IOException e) {}
					source = null;
					try {
						if (sink != null) {
							sink.flush();
							sink.close();
						}
					} catch (IOException e) {}
					sink = null;
				}
			}
		} catch (Exception e) {
			// A missing argument, or an input path that is not a directory (listFiles returns
			// null), lands here and prints the usage text.
			e.printStackTrace();
			usage();
		}
	}

	public static void main(String[] args) {
		new SC2to12().exec(args);
	}
}
