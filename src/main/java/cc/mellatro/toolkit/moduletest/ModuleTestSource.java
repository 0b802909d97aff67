/*
 * Supplies an endless constant signal on two channels, where every sample read is 1.0, so reading
 * never reaches end of data.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class ModuleTestSource extends SignalSource {

  @Override
  public int numChannels() {
    return 2;
  }

  @Override
  public void close() throws IOException {

  }

  @Override
  public void readFrame(double[] frame) throws IOException,EOFException {
    // Fills the whole array, whatever its length.
    Arrays.fill(frame, 1.0);
  }
}
