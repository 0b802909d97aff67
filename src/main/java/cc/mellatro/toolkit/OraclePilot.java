/*
 * Turns a wake-word annotation into a mono wave written at 16000 samples per second with a sample
 * size of 16, named after the annotation and placed in the same directory. Each sample is 1.0
 * inside an interval whose text equals the given word and 0.0 elsewhere. TextGrid files are parsed
 * by WavCut and .txt files by SpeechOceanWavCut. Both return WavCut.Interval lists with times in
 * seconds.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;

import java.io.File;
import java.util.List;

/**
 * 从标注生成Oracle Pilot信号。
 * 
 */
public class OraclePilot extends ExperimentalStep {
	private static final long serialVersionUID = 1955022957161102755L;

	@Override
	public void exec(String... args) {
		try {
			File annf = new File(args[0]);
			String wakeword = args[1];
			
			String name = annf.getName();
			List<WavCut.Interval> il = null;
			// The TextGrid suffix is matched case-sensitively, while the .txt suffix is matched
			// after lowercasing.
			if (name.endsWith(".TextGrid")) {
				WavCut cut = new WavCut();
				il = cut.loadAnnotation(annf, "UTF-8");
			} else if (name.toLowerCase().endsWith(".txt")) {
				SpeechOceanWavCut cut = new SpeechOceanWavCut();
				il = cut.loadAnnotation(annf, "UTF-8");
			} else throw new IllegalArgumentException("Unknown annotation format: " + name);
			
			// Both accepted names end in an extension, so a dot is always found here. For example,
			// a.TextGrid becomes a.wav.
			String outname = name.substring(0, name.lastIndexOf('.')) + ".wav";
			float fs = 16000.0f;
			LightWaveSink sink = new LightWaveSink(fs, 16, 1, new File(annf.getParentFile(), outname));
			// frameidx counts the samples written so far and carries over from one interval to the
			// next. An interval that starts before this position therefore writes no zeros and
			// only extends the run of ones.
			long frameidx = 0;
			for (WavCut.Interval interval : il) {
				if (!interval.text.equals(wakeword)) continue;
				
				// For example, xmin 1.5 and xmax 2.0 give idxs 24000 and idxe 32000. Samples 0 to
				// 23999 are zeros, and samples 24000 to 32000 inclusive are ones, which makes 8001
				// samples.
				long idxs = (long) (interval.xmin * fs);
				long idxe = (long) (interval.xmax * fs);
				while (frameidx < idxs) {
					frameidx++;
					sink.writeSample(0.0);
				}
				
				while (frameidx <= idxe) {
					frameidx++;
					sink.writeSample(1.0);
				}
			}
			// One second of trailing silence, which is 16000 zero samples.
			for (int i = 0; i < (int) fs; i++) {
				sink.writeSample(0.0);
			}
			sink.flush();
			sink.close();
		} catch (Exception e) {
			// Any failure, including a missing argument, prints the trace and then the usage text.
			e.printStackTrace();
			usage();
		}
	}

	private void usage() {
		System.err.println("Generate oracle pilot signal from annotation.");
		System.err.println("Usage");
		System.err.println("OraclePilot <annotation file> <wake word>");
	}
	
	public static void main(String[] args) {
		// The fixed paths stand in only when no arguments are given.
		if (args == null || args.length == 0)
			args = new String[]{
					"D:/data/project/低资源嵌入式/扫地机/2020-07-06_扫地机实际数据/annotation/0511_1m_90db_1.TextGrid",
					"天猫精灵"
			};
		new OraclePilot().exec(args);
	}

}
