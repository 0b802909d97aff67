/*
 * Converts raw PCM data to wave files, either for a single file or for every .pcm file in a
 * directory. The sampling rate, bits per sample and channel count come from the command line. exec
 * resolves the input and output paths and calls convert for each file. convert streams blocks of
 * up to 1600 samples from a PCMSource into a LightWaveSink and closes both.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * PCM文件转Wave。
 * 
 *
 */
public class PCM2Wav extends ExperimentalStep {
	private static final long serialVersionUID = 5886474967774643680L;

	private void usage() {
		System.err.println("Convert PCM to wave format.");
		System.err.println("Usage:");
		System.err.println("pcm2wav <input file or directory> <sampling rate> <bits per sample> <no. of channels> [output file or directory]");
	}
	
	private void convert(File in, float fs, int nbits, int numch, File out) throws IOException {
		SignalSource sin = null;
		SignalSink sout = null;
		double[][] buffer = null;
		try {
			// Raw PCM carries no header, so bits and channel count tell the source how to split
			// the bytes. The sampling rate is used only by the sink.
			sin = new PCMSource(nbits, numch, new BufferedInputStream(new FileInputStream(in)));
			sout = new LightWaveSink(fs, nbits, sin.numChannels(), out);
			buffer = new double[sin.numChannels()][1600];
			int c = 0;
			// The loop stops when a read returns 0 or less. Only the first c columns are written,
			// because the last block may be partial.
			while ((c = sin.readSamples(buffer)) > 0) {
				sout.writeSamples(buffer, 0, c);
			}
		} finally {
			try {
				if (sin != null) sin.close();
			} catch (IOException e) {}
			try {
				if (sout != null) {
					sout.flush();
					sout.close();
				}
			} catch (IOException e) {}
		}
	}
	
	@Override
	public void exec(String... args) {
		try {
			File basein = new File(args[0]);
			float fs = Float.parseFloat(args[1]);
			int nbits = Integer.parseInt(args[2]);
			int numch = Integer.parseInt(args[3]);
			
			File baseout = null;
			if (args.length >= 5) {
				baseout = new File(args[4]);
			}
			
			if (basein.isDirectory()) {
				// With no output argument, the wave files are written beside their inputs.
				if (baseout == null) baseout = basein;
				if (!baseout.isDirectory()) throw new IllegalArgumentException("Illegal output path, directory required: " + baseout);
				
				for (File f : basein.listFiles()) {
					String namein = f.getName();
					if (namein.toLowerCase().endsWith(".pcm")) {
						// The four characters of the .pcm suffix are cut, so rec.PCM becomes
						// rec.wav.
						String nameout = namein.substring(0, namein.length() - 4) + ".wav";
						try {
							convert(f, fs, nbits, numch, new File(baseout, nameout));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				String namein = basein.getName();
				if (baseout == null) baseout = basein.getAbsoluteFile().getParentFile();
				// The last four characters are cut whatever the extension is, so a.pcm becomes
				// a.wav.
				String nameout = namein.substring(0, namein.length() - 4) + ".wav";
				// If the output path is a directory, the derived name is placed inside it;
				// otherwise the output path is used as the file name.
				if (baseout.isDirectory()) {
					baseout = new File(baseout, nameout);
				}
				try {
					convert(basein, fs, nbits, numch, baseout);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}
	}

	public static void main(String[] args) {
		new PCM2Wav().exec(args);
	}
}
