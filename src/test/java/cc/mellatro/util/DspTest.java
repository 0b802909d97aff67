/*
 * Runs the main methods of two convolution block classes and compares the rows they print with
 * expected values of a filtered impulse train.
 */
package cc.mellatro.util;

import static cc.mellatro.TestAudio.stdout;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DspTest {

  @Test
  public void convolutionBlockMainsPrintTheFilteredImpulseTrain() throws Exception {
    String td = stdout(() -> TDConvBlock.main(null));
    assertTrue(td, td.startsWith("[0.0, 0.0]\n[1.0, 4.0]\n[4.0, 11.0]\n[10.0, 20.0]\n[20.0, 30.0]\n"));
    String lc = stdout(() -> LongConv.main(null));
    // sum of k * (n - k + 1) for k = 1..13 at n = 19
    assertTrue(lc, lc.endsWith("[1001.0, 1365.0]\n"));
  }
}
