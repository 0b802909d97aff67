package cc.mellatro.toolkit;

import cc.mellatro.afe.AFESink;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Applies AFE to each .wav, .pcm or .raw file directly inside a directory (no recursion), or to a
 * single file. Outputs keep the input name.
 */
public class ApplyAFEOnShortUtt
		extends ExperimentalStep {

	private static final long serialVersionUID = -281270020344787151L;
	
	public ApplyAFEOnShortUtt() {
	}
	
	@Override
	public void exec(String... args) {
		// Optional fourth argument; the default is 5 repeats.
		int numrepeats = 5;
		try {
			File confpath = new File(args[0]);
			File basein = new File(args[1]);
			File baseout = new File(args[2]);
			
			if (args.length >= 4)
				numrepeats = Integer.parseInt(args[3]);
			
			if (basein.isDirectory() == true) {
				for (File fin : basein.listFiles()) {
					if (fin.isDirectory() == true)
						continue;
					String name = fin.getName();
					if (name.toLowerCase().endsWith(".wav") == true || name.toLowerCase().endsWith(".pcm") == true || name.toLowerCase().endsWith(".raw") == true) {
						System.out.println(name);
						// In directory mode baseout is treated as a directory, and the same file
						// name is used inside it.
						process1(confpath, fin, new File(baseout, name), numrepeats);
					}
				}
			} else {
				process1(confpath, basein, baseout, numrepeats);
			}
		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}
	}
	
	private void process1(File conf, File ain, File aout, int numrepeats)
			throws IOException {
		// The AFE's numbers of inputs and outputs decide the channels read and written.
		AFESink afe = new AFESink(conf, null);
		int numins = afe.numChannels();
		int numouts = afe.numOuts();
		afe.close();
		
		// A .pcm or .raw utterance is 16-bit and headerless; its output is written the same way,
		// which a sampling rate of 0 asks of the wave sink.
		double fs = 0;
		int nbits = 16;
		SignalSource source;
		if (ain.getName().toLowerCase().endsWith(".wav") == true) {
			LightWaveSource ws = new LightWaveSource(ain);
			fs = ws.samplingRate();
			nbits = ws.sampleSizeInBits();
			source = ws;
		} else {
			source = new PCMSource(nbits, numins, new BufferedInputStream(new FileInputStream(ain)));
		}
		double[][] data = source.toArray((double[][]) null);
		source.close();
		
		// Every repeat goes through the same AFE, so it adapts over the first passes.
		afe = new AFESink(conf, new LightWaveSink(fs, nbits, numouts, aout));
		for (int i = 0; i < numrepeats; i++)
			afe.process(new ArraySignalSource(data));
		afe.flush();
		afe.close();
	}
	
	private void usage() {
		System.err.println("Apply AFE on short utterances.");
		System.err.println("Usage:");
		System.err.println("ApplyAFEOnShortUtt <afe conf file> <input file or directory> <output file or directory> [no. of repeats, the default is 5]");
	}
	
	public static void main(String[] args) {
		new ApplyAFEOnShortUtt().exec(args);
	}
	
}
