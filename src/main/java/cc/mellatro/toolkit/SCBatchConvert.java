/*
 * Decodes raw two-channel array recordings into 12-channel wave files through SoundConnDataParser.
 * Inputs can be .wav files, or .pcm files read as 16-bit stereo. The output can optionally be
 * reduced to the channel indices listed after the two paths. exec stores the arguments in the
 * basein, baseout and chorder fields, then calls process for each entry of an input directory, or
 * once for a single input file. process builds the source chain, streams it into a LightWaveSink
 * and closes both. Each output keeps its input's file name.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.SoundConnDataParser;
import cc.mellatro.sio.SoundConnSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 2通道第三版阵列原始数据转波形。
 * 
 * 
 *
 */
public class SCBatchConvert extends ExperimentalStep {
	private static final long serialVersionUID = 4192178137126912852L;
	private static final int IN_NBITS = 16, 
			IN_NUMCHS = 2,
			OUT_NBITS = 16;
	
	private File basein, baseout;
	/**
	 * null keeps all channels. exec sets this once, and every process call reuses it.
	 */
	private int[] chorder = null;

	private void usage() {
		System.err.println("示例科技第三版圆盘阵2通道原始数批处理解析工具");
		System.err.println("The output channel order is:");
		System.err.println("MIC1 MIC2 MIC3 MIC4 MIC5 MIC6 MIC7 MIC8 LINE-L LINE-R FLAG1 FLAG2");
		System.err.println("Usage:");
		System.err.println("SCBatchConvert <input directory> <output directory> [selected channel indices]");
	}
	
	private void process(File fin, File fout) {
		SignalSource source = null;
		LightWaveSink sink = null;
		String namein = fin.getName();
		try {
			if (namein.toLowerCase().endsWith(".wav")) {
				source = new SoundConnDataParser(new LightWaveSource(fin));
			} else if (namein.toLowerCase().endsWith(".pcm")) {
				source = new SoundConnDataParser(new PCMSource(IN_NBITS, IN_NUMCHS, 
						new BufferedInputStream(new FileInputStream(fin))));
			} else {
				// Files with other extensions are skipped and produce no output.
				return;
			}
			((SoundConnDataParser) source).setOutputMode(SoundConnSource.OutputMode.OUTPUT12CH);
			// The rate is read while source is still the parser, because after wrapping, the cast
			// to SoundConnDataParser would no longer hold.
			double fs = ((SoundConnDataParser) source).sampleRate();
			if (chorder != null) {
				// For example, arguments in out 0 1 pass indices 0 and 1 to SelectedSource, and
				// the sink then takes its channel count from the wrapper.
				source = new SelectedSource(source, chorder);
			}
			
			sink = new LightWaveSink(fs, OUT_NBITS, source.numChannels(), fout);
			// The buffer rows follow the channel count after selection, not the 12 decoded
			// channels.
			double[][] buffer = new double[source.numChannels()][1600];
			int c = 0;
			while ((c = source.readSamples(buffer)) > 0) {
				sink.writeSamples(buffer, 0, c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (source != null) source.close();
			} catch (IOException e) {}
			try {
				if (sink != null) {
					sink.flush();
					sink.close();
				}
			} catch (IOException e) {}
		}
	}
	
	@Override
	public void exec(String... args) {
		try {
			basein = new File(args[0]);
			baseout = new File(args[1]);
			// Outputs reuse input names, so the same directory would make each output overwrite
			// the file being read.
			if (baseout.equals(basein)) throw new IllegalArgumentException("Input and output directory cannot be the same.");
			
			// Every argument after the two paths becomes a channel index. A non-numeric one throws
			// NumberFormatException and prints the usage text.
			if (args.length > 2) {
				chorder = new int[args.length - 2];
				for (int i = 0; i < chorder.length; i++) {
					chorder[i] = Integer.parseInt(args[i + 2]);
				}
			}
			
			if (basein.isDirectory()) {
				for (File fin : basein.listFiles()) {
					process(fin, new File(baseout, fin.getName()));
				}
			} else {
				// For a single input file, baseout is used directly as the output file path.
				process(basein, baseout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}
	}

	public static void main(String[] args) {
		new SCBatchConvert().exec(args);
	}
}
