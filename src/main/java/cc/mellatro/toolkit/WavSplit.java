/*
 * Splits each .wav file that listFiles returns for the input directory into consecutive pieces of
 * a fixed number of seconds, rebuilding each file's subdirectory path under the output directory.
 * exec parses the three arguments, works out each file's path relative to the input base, creates
 * the matching output directory and hands the file to split. split copies frames from one source
 * into a rotating series of sinks named with a four-digit counter. Any exception stops the run,
 * prints its trace and prints the usage text.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 将指定目录下的多个 *.wav 文件拆分成多个固定时长的小文件。
 * 拆分后的新文件的文件名以拆分前的文件名为前缀，并带有数字编号。
 */
public class WavSplit extends ExperimentalStep {

	private static final long serialVersionUID = -4498265196737297778L;

	@Override
	public void exec(String... args) {
		try {
			final File basein = new File(args[0]);
			final File baseout = new File(args[1]);
			final double duration = Double.parseDouble(args[2]);

			// The base path gets forward slashes and loses a trailing slash so that its length can
			// be cut off each parent path below; replace keeps the length unchanged.
			String sbasein = basein.getAbsolutePath().replace('\\', '/');
			if (sbasein.endsWith("/")) {
				sbasein = sbasein.substring(0, sbasein.length() - 1);
			}

			for (final File wavin : listFiles(basein, ".wav")) {
				String sdirin = wavin.getParentFile().getAbsolutePath();
				// For base /in and a file in /in/a/b this leaves "/a/b", which is appended under
				// the output directory; a file directly in the base leaves "".
				sdirin = sdirin.substring(sbasein.length());
				final File dirout = new File(baseout, sdirin);
				dirout.mkdirs();
				split(wavin, dirout, duration);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			usage();
		}
	}

	private void usage() {
		System.err.println("WavSplit: split long wave file into multiple short files.");
		System.err.println("Usage:");
		System.err.println("WavSplit <dirin> <dirout> <duration (second)>");
	}

	private void split(final File wavin, final File baseout, final double duration) throws IOException {
		LightWaveSource source = null;
		try {
			String prefix;
			prefix = wavin.getName();
			prefix = prefix.substring(0, prefix.lastIndexOf('.'));

			final DecimalFormat fmt = new DecimalFormat("0000");

			source = new LightWaveSource(wavin);
			// Frames per segment, truncated: 2.5 s at 16000 Hz gives 40000. A result of zero or
			// less still writes one frame per file, because countdown is already at or below zero
			// on the next pass.
			final int numframes = (int) (duration * source.samplingRate());

			// 将长文件切割为多个短文件，文件名带数字编号

			int countdown = 0;
			double[] frame = new double[source.numChannels()];
			int segidx = 0;
			LightWaveSink sink = null;
			for (;;) {
				// countdown starts at 0, so the first pass opens segment 0000; later passes close
				// the finished sink before opening the next one.
				if (countdown <= 0) {
					if (sink != null) {
						sink.flush();
						sink.close();
					}

					// 切换到新的分段文件
					final File wavout = new File(baseout, prefix + "_seg" + fmt.format(segidx++) + ".wav");
					System.out.println(wavout.getAbsolutePath());

					sink = new LightWaveSink(source.samplingRate(), source.sampleSizeInBits(), source.numChannels(),
							wavout);
					countdown = numframes;// 重置倒计时
				}

				// 读取 & 写入

				try {
					// A new segment is opened before the read, so when the frame count is an exact
					// multiple of numframes, the last file is created with no frames.
					source.readFrame(frame);
				} catch (final EOFException e) {
					break;// 到达文件尾部，读取终了
				}
				sink.writeFrame(frame);
				countdown--;
			}

			if (sink != null) {
				sink.flush();
				sink.close();
			}
		} finally {
			// Close errors are swallowed so they cannot replace an exception already leaving the
			// try block.
			try {
				if (source != null) {
					source.close();
				}
			} catch (final IOException e) {
			}
		}
	}

	public static void main(final String[] args) {
		new WavSplit().exec(args);
	}

}
