/*
 * Copies frame ranges of a wave file into separate wave files next to the input, one per start/end
 * pair, in a single forward pass over the source. Each output is named from the input name without
 * its last four characters plus the two bounds, with ':' turned into '.'. For example, "rec.wav
 * 100 199" writes "rec_100-199.wav".
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

public class Cut extends ExperimentalStep {

  private static final long serialVersionUID = 2868736384882321505L;

  /**
   * A bound is a plain frame index, and the text must be a whole number.
   */
  private static long parseTime(String s, double fs) {
    long n;
    n = Long.parseLong(s);
    return n;
  }

  private void usage() {
    System.err.println("Cut wave fragments according to Cool Edit's time format.");
    System.err.println("Usage:");
    System.err.println("cut <wave file> [start1 end1] [start2 end2]...");
  }

  @Override
  public void exec(String... args) {
    LightWaveSource x = null;
    try {
      File wavfile = new File(args[0]);
      String nameprefix = wavfile.getName();
      nameprefix = nameprefix.substring(0, nameprefix.length() - 4);
      x = new LightWaveSource(wavfile);
      double fs = x.samplingRate();
      // (args.length - 1) / 2 pairs are formed, so a trailing unpaired argument is ignored.
      long[] start = new long[(args.length - 1) / 2];
      long[] end = new long[start.length];
      String[] namesuffix = new String[start.length];
      for (int i = 0; i < start.length; i++) {
        String ss = args[i * 2 + 1];
        String se = args[i * 2 + 2];
        start[i] = parseTime(ss, fs);
        end[i] = parseTime(se, fs);
        namesuffix[i] = ss.replace(':', '.') + "-"
            + se.replace(':', '.');
      }
      double[] samples = new double[x.numChannels()];
      LightWaveSink y;
      String yname;
      // index of the next frame to be read from the source
      long frameidx = 0;
      for (int i = 0; i < start.length; i++) {
        try {
          // Frames before the start are read and dropped. If the input ends here, this cut and all
          // later cuts are not written. A start below frameidx skips nothing, so an overlapping
          // range begins right after the previous cut's end.
          for (; frameidx < start[i]; frameidx++) {
            x.readFrame(samples);
          }
        } catch (EOFException ee) {
          break;
        }
        yname = nameprefix + "_" + namesuffix[i] + ".wav";
        y = new LightWaveSink(fs, x.sampleSizeInBits(),
            x.numChannels(), new File(wavfile.getParentFile(), yname));
        // The end frame is inclusive, so start 100 and end 199 write 100 frames. The cut is
        // closed, with what it holds, also when the input ends first.
        try {
          for (; frameidx <= end[i]; frameidx++) {
            x.readFrame(samples);
            y.writeFrame(samples);
          }
          y.flush();
        } finally {
          y.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      usage();
    } finally {
      try {
        if (x != null) {
          x.close();
        }
      } catch (IOException e) {
      }
    }
  }

  public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
    new Cut().exec(args);
  }

}
