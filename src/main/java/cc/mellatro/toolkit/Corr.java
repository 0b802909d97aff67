/*
 * Estimates the delay between channels of a wave file by cross-correlating them over a window of
 * lags and taking the lag of the peak. Given two channel numbers, it plots that pair's correlation
 * and prints its offset. Given none, it prints the offset of every pair ch0 < ch1. Offsets are
 * reported in samples and in milliseconds, using the file's sampling rate.
 */
package cc.mellatro.toolkit;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.WaveSource;
import cc.mellatro.util.Filter;
import cc.mellatro.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.sound.sampled.UnsupportedAudioFileException;

public class Corr extends ExperimentalStep {

  private static final long serialVersionUID = -1564113196543008938L;

  private static final int DEFAULT_RADIUS = 50;

  private static final DecimalFormat OFFSET_FMT = new DecimalFormat("0.0000");

  private void usage() {
    System.err.println("Plot the correlation of two channels.");
    System.err.println("Usage:");
    System.err.println("corr <wave file> <ch0> <ch1> [radius]");
    System.err.println(
        "corr <wave file> [radius]: Test the correlation of all channel pairs.");
  }

  /**
   * The whole file is read into memory, indexed as sdata[channel][sample]. Index i of the
   * correlation stands for lag i - radius. With radius 50, a peak at index 53 gives offset 3, and
   * at 16000 Hz that is 3 * 1000 / 16000 = 0.1875 ms.
   */
  private void corr(File wavfile, int ch0, int ch1, int radius)
      throws IOException, UnsupportedAudioFileException {
    double[][] sdata = null;
    double maxval = Double.NEGATIVE_INFINITY;
    int maxidx = 0;
    LightWaveSource s = new LightWaveSource(wavfile);
    try {
      sdata = s.toArray(sdata);
    } finally {
      s.close();
    }
    double[] corr = Filter.correlation(sdata[ch0], sdata[ch1], -radius,
        radius);
    Util.plotSignals(new double[][] {corr});

    for (int i = 0; i < corr.length; i++) {
      // The strict comparison keeps the first index when several lags share the peak value.
      if (corr[i] > maxval) {
        maxval = corr[i];
        maxidx = i;
      }
    }
    int offset = maxidx - radius;
    double doffset = offset * 1000.0 / s.samplingRate();
    System.out
        .println("offset=" + offset + " (" + OFFSET_FMT.format(doffset) + " ms)");
  }

  private void corr(File wavfile, int radius)
      throws IOException, UnsupportedAudioFileException {
    double[][] sdata = null;
    WaveSource s = new WaveSource(wavfile);
    sdata = s.toArray(sdata);
    s.close();
    System.out.println("Channel Pairs\tOffset");
    // A one-channel file prints only the header line.
    for (int ch0 = 0; ch0 < sdata.length; ch0++) {
      for (int ch1 = ch0 + 1; ch1 < sdata.length; ch1++) {
        double[] corr = Filter.correlation(sdata[ch0], sdata[ch1], -radius,
            radius);
        int offset = BLAS.maxIndex(corr) - radius;
        double doffset = offset * 1000.0 / s.audioFormat().getSampleRate();
        System.out.println(ch0 + ", " + ch1 + "\t\t" + offset + " ("
            + OFFSET_FMT.format(doffset) + " ms)");
      }
    }
  }

  @Override
  public void exec(String... args) {
    int radius = DEFAULT_RADIUS;
    try {
      File wavpath = new File(args[0]);
      // Three or more arguments select single-pair mode, with the radius as an optional fourth
      // argument. One or two arguments select all pairs, with the radius as an optional second.
      // Unparsable numbers or an unreadable file end in a stack trace and the usage text.
      if (args.length >= 3) {
        int ch0 = Integer.parseInt(args[1]);
        int ch1 = Integer.parseInt(args[2]);
        if (args.length >= 4) {
          radius = Integer.parseInt(args[3]);
        }
        corr(wavpath, ch0, ch1, radius);
      } else if (args.length >= 1) {
        if (args.length >= 2) {
          radius = Integer.parseInt(args[1]);
        }
        corr(wavpath, radius);
      } else {
        throw new IllegalArgumentException();
      }
    } catch (Exception e) {
      e.printStackTrace();
      usage();
    }
  }

  public static void main(String[] args) {
    new Corr().exec(args);
  }

}
