package cc.mellatro.toolkit;

import java.io.File;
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
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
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
