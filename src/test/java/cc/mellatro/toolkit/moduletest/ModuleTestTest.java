/*
 * Runs the mic module test programs on made-up noise and checks their printed pass/fail lists and
 * the bar colours of the ModuleTestGUI window. micNoise gives every mic the same Gaussian noise,
 * except one mic at a tenth of the power, so that mic alone is expected to fail. lastGUI and
 * barColours read the newest window's chart bars as a string of G and R. The mains read files that
 * the tests first write under work(...) paths.
 */
package cc.mellatro.toolkit.moduletest;

import static cc.mellatro.TestAudio.find;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeSoundConnWav;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.Random;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.junit.Test;

/** The module test; its windows need a display (Xvfb in CI). */
public class ModuleTestTest {

  /** Noise on every mic, one mic 10 dB lower, silent reference channels. */
  static double[][] micNoise(int nummics, int numrefs, int weak, int n) {
    // The fixed seed 4 makes the noise the same on every run.
    Random r = new Random(4);
    double[][] x = new double[nummics + numrefs][n];
    for (int t = 0; t < n; t++) {
      double s = r.nextGaussian() * 0.05;
      // Dividing the amplitude by sqrt(10) cuts the power tenfold, that is 10 dB. Reference
      // channels keep the zeros they got when the array was created.
      for (int m = 0; m < nummics; m++) x[m][t] = m == weak ? s / Math.sqrt(10) : s;
    }
    return x;
  }

  static ModuleTestGUI lastGUI() {
    Frame[] frames = Frame.getFrames();
    // Goes backwards from the last entry of Frame.getFrames and returns the first ModuleTestGUI it
    // finds, or null if there is none.
    for (int i = frames.length - 1; i >= 0; i--)
      if (frames[i] instanceof ModuleTestGUI) return (ModuleTestGUI) frames[i];
    return null;
  }

  static String barColours(ModuleTestGUI gui, int nummics) {
    CategoryPlot plot = find(gui, ChartPanel.class).getChart().getCategoryPlot();
    StringBuilder s = new StringBuilder();
    for (int m = 0; m < nummics; m++)
      s.append(plot.getRenderer().getItemPaint(0, m).equals(org.jfree.chart.ChartColor.createDefaultPaintArray()[2]) ? 'G' : 'R');
    return s.toString();
  }

  @Test
  public void moduleTestMainFailsTheMicTenDecibelsDown() throws Exception {
    writeWav(work("data/7mic1ref.wav"), 16000, 16, micNoise(7, 1, 3, 16384));
    String out = stdout(() -> ModuleTest.main(null));
    // The weak mic is index 3, so false is expected at position 3 of the list.
    assertTrue(out, out.startsWith("[true, true, true, false, true, true, true]\n"));
    assertTrue(out, out.endsWith("Completed.\n"));
  }

  @Test
  public void simpleModuleTestAndParamsMainsRun() throws Exception {
    String simple = stdout(() -> SimpleModuleTest.main(null));
    assertTrue(simple.endsWith("blockidx = 9999, testing results: [true, true]\n"));
    String conf = stdout(() -> ModuleTestParams.main(null));
    // The printed configuration uses \r\n line ends.
    assertTrue(conf, conf.contains("nummics = 7\r\nnumrefs = 1\r\nnumins = 8\r\nchorder = 0,1,2,3,4,5,6,7\r\n"));
  }

  @Test
  public void guiColoursBarsByThresholdAndTakesANewOne() throws Exception {
    ModuleTestGUI.main(null);
    ModuleTestGUI gui = lastGUI();
    assertEquals("GGGGRGG", barColours(gui, 7));
    JTextField tf = find(gui, JTextField.class);
    SwingUtilities.invokeAndWait(() -> {
      tf.setText("80");
      // A typed Enter character is dispatched to the field, and the field is then expected to show
      // the value reformatted as 80.00.
      tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
    });
    assertEquals("80.00", tf.getText());
    // With the new threshold, these powers are expected to turn every bar green.
    gui.setMicPowerDB(new double[] {10.95, 10.77, 11.43, 10.0, 83.34, 10.0, 12.43});
    assertEquals("GGGGGGG", barColours(gui, 7));
  }

  @Test
  public void demosFeedFilesIntoTheWindowAndTheConsole() throws Exception {
    // Here the weak mic is index 6, the last of seven.
    writeWav(work("moduletest/data/example.wav"), 16000, 16, micNoise(7, 1, 6, 12288));
    String out = stdout(() -> Demo.main(null));
    assertTrue(out, out.contains("blockidx = 0, testing results: [true, true, true, true, true, true, false]"));
    assertEquals("GGGGGGR", barColours(lastGUI(), 7));

    // Six-channel device stream: mics 0 and 2 in a window of four data and two flag channels.
    double[][] mics = micNoise(2, 0, 1, 12288);
    short[] raw = new short[6 * 12288];
    for (int t = 0; t < 12288; t++) {
      // Frame layout: mic 0 in slot 0, mic 1 in slot 2, zeros in slots 1 and 3, and two fixed flag
      // words in slots 4 and 5. Samples are scaled by 32768 to 16-bit.
      short[] f = {(short) (mics[0][t] * 32768), 0, (short) (mics[1][t] * 32768), 0, (short) 0xF0F0, 0x0F0F};
      System.arraycopy(f, 0, raw, 6 * t, 6);
    }
    cc.mellatro.TestAudio.writePcm16(work("moduletest/data/raw.pcm"), raw);
    String hw = stdout(() -> DemoHardware6ch.main(null));
    // The second mic is the weak one, so the results are [true, false] and the bars read GR.
    assertTrue(hw, hw.contains("blockidx = 0, testing results: [true, false]"));
    assertEquals("GR", barColours(lastGUI(), 2));
  }

  @Test
  public void diskArrayTestShowsTheLiveArrayInTheWindow() throws Exception {
    // 12-channel device frames in the default order LINE_R FLAG1 FLAG2 MIC8 LINE_L MIC1..MIC7,
    // with MIC6, the window's second mic, 10 dB down.
    double[][] mics = micNoise(8, 0, 5, 12288);
    short[] raw = new short[12 * 12288];
    for (int t = 0; t < 12288; t++) {
      // Slot 3 carries MIC8 (mics[7]) and slots 1 and 2 carry the flag words; the loop below fills
      // slots 5 to 11 with MIC1 to MIC7.
      short[] f = {0, (short) 0xF0F0, 0x0F0F, (short) (mics[7][t] * 32768), 0, 0, 0, 0, 0, 0, 0, 0};
      for (int m = 0; m < 7; m++) f[5 + m] = (short) (mics[m][t] * 32768);
      System.arraycopy(f, 0, raw, 12 * t, 12);
    }
    // The stubs.capture system property points the capture at this WAV file.
    System.setProperty("stubs.capture", writeSoundConnWav(work("capture/disk.wav"), raw).getPath());
    DiskArrayTest.main(null);
    ModuleTestGUI gui = lastGUI();
    String colours = "";
    // Checks every 100 ms, up to 50 times (about 5 s), because the window updates on its own
    // schedule; the loop stops as soon as the expected colours appear.
    for (int i = 0; i < 50 && !colours.equals("GRGGGGG"); i++) {
      Thread.sleep(100);
      colours = barColours(gui, 7);
    }
    assertEquals("GRGGGGG", colours);
  }
}
