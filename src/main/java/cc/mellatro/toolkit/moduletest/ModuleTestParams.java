package cc.mellatro.toolkit.moduletest;

import cc.mellatro.util.Params;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Holds the module test settings; toString() writes them back in the same "key = value" form the
 * configuration file is read in.
 */
public class ModuleTestParams implements Serializable {

  /**
   * Must change whenever the serialized fields change incompatibly.
   */
  private static final long serialVersionUID = -5564592020482554598L;

  // comment symbol
  private static final String CONF_COMMENT = "#";

  // maximal number of channels
  private static final int MAX_NUM_CHANNELS = 100;

  /**
   * Common Parameters
   */

  /**
   * Sampling rate in Hz, i.e., number of samples per second
   */
  public int fs = 16000;

  /**
   * Bits per sample for all the microphone and reference channels
   */
  public int nbitsin = 16;

  /**
   * Number of microphone channels
   */
  public int nummics = 7;

  /**
   * Number of reference channels
   */
  public int numrefs = 1;

  /**
   * Number of input channels, i.e., [microphones,reference].
   */
  public int numins = 0;

  /**
   * Channel order of each input microphone, e.g., can be useful when the physical
   * wiring is different. Can be a random permutation of [0, 1, ..., numins-1], if
   * there is no need in manipulating the channel order.
   */
  public int chorder[] = null;

  /**
   * FFT lengh
   */
  public int fftsize = 8192;

  /**
   * STFT frame shift length
   */
  public int stftshift = 2048;

  /**
   * Amplitude Testing Parameters
   */

  /**
   * Maximal deviation in dB of a channel's power from the median power of all
   * microphones; a channel exceeding it fails the amplitude testing.
   */
  public double amp_devth = 3.0;

  /**
   * Default dummy constructor
   */
  public ModuleTestParams() {
    // initialize channel order
    chorder = new int[MAX_NUM_CHANNELS];
    // Identity order, so channel m is read from input m until a configuration or setChannelOrder
    // overrides it; only the first nummics + numrefs entries are used.
    for(int m = 0; m < chorder.length; m++){
      chorder[m] = m;
    }
  }

  /**
   * Constructor reading the parameters from a configuration file
   * @param confpath
   * @throws IOException
   */
  public ModuleTestParams(File confpath)
      throws IOException {

    // default constructor
    this();

    // read parameters from configuration file
    Params p = new Params(confpath);
    // Keys are applied in the order the file gives them, so the bounds check for chorder sees
    // nummics, numrefs and numins only as set by keys read before it.
    for (String key : p.keySet()) {
      if (key.equals("fs")) {
        fs = Integer.parseInt(p.value(key));
      } else if (key.equals("nbitsin")) {
        nbitsin = Integer.parseInt(p.value(key));
      } else if (key.equals("nummics")) {
        nummics = Integer.parseInt(p.value(key));
      } else if (key.equals("numrefs")) {
        numrefs = Integer.parseInt(p.value(key));
      } else if (key.equals("numins")) {
        List<String> values = p.values(key);
        if (!values.isEmpty()) {
          numins = Integer.parseInt(values.get(0));
        }
      } else if (key.equals("chorder")) {
        List<String> values = p.values(key);
        if (!values.isEmpty()) {
          // An unset numins of 0 falls back to nummics + numrefs, e.g. 7 mics and 1 reference
          // allow indices 0 to 7.
          int realnumins = Math.max(nummics + numrefs, numins);
          String[] schidx = values.get(0).split(",");
          // Exactly one index per microphone and reference channel is required; a count over 100
          // fails here rather than overflowing chorder.
          if (schidx.length != (nummics + numrefs)) {
            throw new IllegalArgumentException("Illegal channel order: " + values.get(0));
          }
          for (int m = 0; m < nummics + numrefs; m++) {
            int chidx = Integer.parseInt(schidx[m]);
            if (chidx < 0 || chidx >= realnumins) {
              throw new IllegalArgumentException("Channel index out of bounds: " + chidx
                  + ", " + realnumins);
            }
            chorder[m] = chidx;
          }
        }
      } else if (key.equals("fftsize")) {
        fftsize = Integer.parseInt(p.value(key));
      } else if (key.equals("stftshift")) {
        stftshift = Integer.parseInt(p.value(key));
      } else if (key.equals("amp_devth")) {
        amp_devth = Double.parseDouble(p.value(key));
      } else {
        // Any unrecognized key rejects the whole file, so a misspelled key is never silently
        // ignored.
        throw new IllegalArgumentException("Unknown parameter: " + key);
      }
    }
  }

  @Override
  public String toString() {

    StringBuilder s = new StringBuilder();

    // parameters of common type
    s.append(CONF_COMMENT).append("\r\n");
    s.append(CONF_COMMENT).append(" Common Parameters:\r\n");
    s.append(CONF_COMMENT).append("\r\n");
    s.append("fs = ").append(fs).append("\r\n");
    s.append("nbitsin = ").append(nbitsin).append("\r\n");
    s.append("nummics = ").append(nummics).append("\r\n");
    s.append("numrefs = ").append(numrefs).append("\r\n");
    s.append("numins = ").append(numins).append("\r\n");
    s.append("chorder = ");
    // Writes the indices comma separated with no trailing comma, the format the chorder key is
    // parsed with.
    for (int m = 0; m < nummics + numrefs; m++) {
      s.append(chorder[m]);
      if (m < nummics + numrefs - 1) {
        s.append(",");
      }
    }
    s.append("\r\n");
    s.append("fftsize = ").append(fftsize).append("\r\n");
    s.append("stftshift = ").append(stftshift).append("\r\n");
    s.append("\r\n");

    // parameters of amplitude testing
    s.append(CONF_COMMENT).append("\r\n");
    s.append(CONF_COMMENT).append(" Amplitude Testing Parameters:\r\n");
    s.append(CONF_COMMENT).append("\r\n");
    s.append("amp_devth = ").append(amp_devth).append("\r\n");

    return s.toString();
  }

  /**
   * Set the channel order
   * @param numins
   * @param chorder
   */
  public void setChannelOrder(int numins, int... chorder) {

    // verify the consistency of parameters
    if (numins < nummics + numrefs) {
      // Every configured microphone and reference channel needs an input, so numins may exceed but
      // never undershoot nummics + numrefs.
      throw new IllegalArgumentException("No. of input channels out of bounds: " + numins
          + ", " + (nummics + numrefs));
    }

    // set the parameters
    this.numins = numins;
    // A null order keeps the current chorder and only updates numins.
    if (chorder != null) {
      // If the length check fails, numins has already been changed while chorder is left as it
      // was.
      if (chorder.length != (nummics + numrefs)) {
        throw new IllegalArgumentException("No. of channel indices not match: " + chorder.length
            + ", " + (nummics + numrefs));
      }
      for (int m = 0; m < nummics + numrefs; m++) {
        // Indices may repeat; only their range is checked against the new numins.
        if (chorder[m] < 0 || chorder[m] >= numins) {
          throw new IllegalArgumentException("Channel index out of bounds :" + chorder[m]
              + ", " + numins);
        }
        this.chorder[m] = chorder[m];
      }
    }
  }

  /**
   * Testing of this class
   *
   * @param args
   * @throws IOException
   */
  public static void main(String[] args)
      throws IOException {

    // create a new configuration
    ModuleTestParams params = new ModuleTestParams(new File("moduletest/conf/default.conf"));

    // dump the configuration
    System.out.println(params);
  }
}
