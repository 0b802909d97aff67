package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Amplitude test that compares each microphone's power over a rolling buffer with the median power
 * of all microphones.
 */
public class SimpleModuleTest implements Serializable {

  private static final long serialVersionUID = 246956444772349524L;

  // minimal power in dB
  private static final double MIN_POWDB = -75;

  // module testing parameters
  private ModuleTestParams params;

  // number of microphones
  private int nummics;

  // number of reference channels
  private int numrefs;

  // storage of samples in one rolling buffer
  private double[][] buffer;

  // write position in the rolling buffer
  private int bufidx = 0;

  // one frame time slot
  private double[] frame;

  // sorted copy of the microphone power
  private double[] sortedpowdb;

  /**
   * Signal source
   */
  private SignalSource source;

  /**
   * Constructor
   * @param params
   */
  public SimpleModuleTest(ModuleTestParams params) {
    this.params = params;

    // number of input channels
    nummics = params.nummics;
    numrefs = params.numrefs;
    // One row per channel, each fftsize samples long; the buffer index wraps at fftsize.
    buffer = new double[nummics + numrefs][params.fftsize];

    // time slot buffer
    frame = new double[nummics + numrefs];

    // sorted copy of the microphone power
    sortedpowdb = new double[nummics];
  }

  /**
   * No. of microphone channels
   * @return
   */
  public int numMics() {
    return nummics;
  }

  /**
   * No. of reference channels
   * @return
   */
  public int numRefs() {
    return numrefs;
  }

  /**
   * Set the signal source, which must provide all microphone and reference channels
   * @param source
   * @throws IOException
   */
  public void setSignalSource(SignalSource source) throws IOException {

    // check the no. of channels
    if (nummics + numrefs != source.numChannels()) {
      throw new IllegalArgumentException("No. of channels not match: "
          + source.numChannels() + ", " + (nummics + numrefs));
    }

    // reset the signal source
    this.source = source;
  }

  /**
   * Update the rolling buffer from the signal source
   * @return false if no more data are available
   * @throws IOException
   */
  public boolean next()
      throws IOException {

    // check the availability of signal source
    if (source == null) {
      // Without a source there is no data, so the test ends as if the data were used up.
      return false;
    }

    // move data from the signal source to rolling buffer
    try {
      // Advances by stftshift samples per call, e.g. 2048 new samples into an 8192 buffer replace
      // a quarter of it.
      for (int t = 0; t < params.stftshift; t++) {
        source.readFrame(frame);
        for (int m = 0; m < buffer.length; m++) {
          // Copies channels in source order; chorder is not applied here.
          buffer[m][bufidx] = frame[m];
        }

        // update the buffer index
        bufidx++;
        if (bufidx >= buffer[0].length) {
          bufidx = 0;
        }
      }
    } catch (EOFException e) {
      // Samples read before the EOF stay in the buffer, but the partial block is reported as the
      // end.
      return false;
    }

    return true;
  }

  /**
   * Microphone power in dB
   * @param powdb
   * @return
   */
  public double[] micPowerDB(double[] powdb) {

    // allocate memory if null
    if (powdb == null) {
      powdb = new double[nummics];
    }

    // compute the power of each microphone
    for (int m = 0; m < nummics; m++) {
      powdb[m] = 0;
      // Sums over the whole buffer, including slots not yet filled, which still hold zero.
      for (int t = 0; t < buffer[m].length; t++) {
        powdb[m] += buffer[m][t] * buffer[m][t];
      }

      // convert to dB
      powdb[m] = 10 * Math.log10(powdb[m]);
      // Floors silence, whose log10(0) gives negative infinity, at -75 dB so the median and
      // deviation stay finite.
      if (powdb[m] < MIN_POWDB) {
        powdb[m] = MIN_POWDB;
      }
    }

    return powdb;
  }

  /**
   * Check the microphone power in dB
   * @param powdb
   * @param passflag
   * @return
   */
  public boolean[] checkMicPowerDB(double[] powdb, boolean[] passflag) {

    // allocate memory if null
    if (passflag == null) {
      passflag = new boolean[nummics];
    }

    // sort the microphone power in ascending order
    System.arraycopy(powdb, 0, sortedpowdb, 0, nummics);
    // Sorts a copy so the caller's powdb keeps its channel order.
    Arrays.sort(sortedpowdb);

    // the median value
    double median = sortedpowdb[sortedpowdb.length / 2];

    // check for each channel
    for (int m = 0; m < nummics; m++) {
      // A deviation exactly equal to amp_devth still passes.
      if (Math.abs(powdb[m] - median) <= params.amp_devth) {
        passflag[m] = true;
      } else {
        passflag[m] = false;
      }
    }

    return passflag;
  }

  /**
   * Testing of this class
   *
   * @param args
   * @throws IOException
   */
  public static void main(String[] args)
      throws IOException {

    double[] powdb = null;
    boolean[] passflag = null;

    // default module test parameters
    ModuleTestParams params = new ModuleTestParams();
    // Two mics and no reference match the two channels of ModuleTestSource, as setSignalSource
    // requires.
    params.nummics = 2;
    params.numrefs = 0;

    // a new module test
    SimpleModuleTest test = new SimpleModuleTest(params);

    // constant test signal source for amplitude testing
    SignalSource source = new ModuleTestSource();
    test.setSignalSource(source);

    // tesing for number of times or end of signal source
    for (int blockidx = 0; test.next() && blockidx < 1e4; blockidx++) {

      // compute the microphone power
      powdb = test.micPowerDB(powdb);

      // check the microphone power
      passflag = test.checkMicPowerDB(powdb, passflag);

      // output the checking result
      System.out.println("blockidx = " + blockidx + ", testing results: "
          + Arrays.toString(passflag));
    }
  }
}
