/*
 * Scales each channel of a wrapped multichannel source by its own gain as frames are read. The
 * channel count and closing are passed straight through to the wrapped source. Gains start at 1.0,
 * so an untouched wrapper returns the source unchanged, and they can be set either as linear
 * factors or in decibels.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;
import cc.mellatro.util.Util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Multichannel audio signal source with gains. 
 *
 */
public class GainControlSource extends SignalSource {
  
  private SignalSource source;
  /**
   * One linear factor per channel, sized from the source's channel count at construction.
   */
  private double[] gain;
  
  public GainControlSource(SignalSource source) {
    this.source = source;
    this.gain = new double[source.numChannels()];
    Arrays.fill(this.gain, 1.0);
  }

  @Override
  public int numChannels() {
    return source.numChannels();
  }
  
  @Override
  public void close() throws IOException {
    source.close();
  }

  @Override
  public void readFrame(double[] frame) throws IOException, EOFException {
    source.readFrame(frame);
    // Scales the frame in place after the source fills it, so the frame must be as wide as the
    // source's channel count.
    BLAS.entryMultiply(frame, gain, frame);
  }
  
  public double getGain(int m) {
    return gain[m];
  }
  
  public double getGainDB(int m) {
    // Equals 20·log10|g|: a gain of 0.5 gives about -6.02 dB, a negative gain reads the same as
    // its magnitude, and 0 gives negative infinity.
    return 10  * Math.log10(gain[m] * gain[m]);
  }
  
  public void setGain(int m, double g) {
    gain[m] = g;
  }
  
  public void setGainDB(int m, double gdb) {
    // Equals 10^(gdb/20), which is always positive: -5 dB gives about 0.562 and +5 dB about 1.778.
    gain[m] = Math.sqrt(Math.pow(10, gdb / 10));
  }
  
  /** for testing */
  public static void main(String[] args) throws IOException {
    double[][] yy = null;
    double[] x = Util.loadAudio(new File("data/16k干净语音/f1.wav"));
    // Three copies of one signal, so channel 0 stays at unity and channels 1 and 2 differ from it
    // only by their gains.
    SignalSource source = new ArraySignalSource(x, x, x);
    source = new GainControlSource(source);
    ((GainControlSource) source).setGainDB(1, -5);
    ((GainControlSource) source).setGainDB(2, 5);
    for (int m = 0; m < source.numChannels(); m++)
      System.out.println("Channel: " + m + ", gain (dB): " + 
          ((GainControlSource) source).getGainDB(m));
    yy = source.toArray(yy);
    SignalSink sink = new LightWaveSink(16000, 16, yy.length, new File("D:/gain.wav"));
    sink.writeSamples(yy);
    source.close();
    sink.flush();
    sink.close();
    System.out.println("Completed.");
  }
  
}
