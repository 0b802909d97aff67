/*
 * Runs VolumeAGC.main on its own thread and waits for its Volume Control window. It checks the
 * peak of the played samples at the default gain and again after the slider moves to -20. Last, it
 * checks that the reset button sets the slider back to 0.
 */
package cc.mellatro.agc;

import static cc.mellatro.TestAudio.find;
import static cc.mellatro.TestAudio.playbackFile;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Volume Control window needs a display (Xvfb in CI); its main loops for ever. */
public class VolumeAGCTest {

  private static double peak(double[] x, int from, int to) {
    double p = 0;
    for (int t = from; t < to; t++) p = Math.max(p, Math.abs(x[t]));
    return p;
  }

  @Test
  public void mainLoopsTheFileThroughTheAgcAndTheGainSlider() throws Exception {
    writeWav(work("data/16k干净语音/a1.wav"), 16000, 16,
        tone(250, 16000, 4000, 0.25));
    File played = playbackFile("agc.pcm");
    Thread t = new Thread(() -> {
      try {
        VolumeAGC.main(null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon thread, so the endless main cannot keep the JVM alive after the tests end.
    t.setDaemon(true);
    t.start();
    JFrame frame = null;
    // Polls for up to 50 × 100 ms = 5 s until the window is showing.
    for (int i = 0; i < 50 && frame == null; i++) {
      Thread.sleep(100);
      for (Frame f : Frame.getFrames())
        if (f.isShowing() && "Volume Control".equals(f.getTitle())) frame = (JFrame) f;
    }
    assertNotNull(frame);
    Thread.sleep(600);
    double[] y = readPcm16(played);
    assertTrue(y.length > 8000);
    // Below the full-scale threshold the AGC passes the tone at 0 dB gain.
    assertEquals(0.25, peak(y, 4000, 8000), 0.01);

    JSlider slider = find(frame, JSlider.class);
    // -20 dB is an amplitude factor of 0.1, so the 0.25 tone should peak at 0.025 below.
    SwingUtilities.invokeAndWait(() -> slider.setValue(-20));
    // The window checked below starts 12000 samples after this mark, well clear of the slider
    // change.
    int mark = readPcm16(played).length;
    Thread.sleep(1200);
    y = readPcm16(played);
    assertEquals(0.025, peak(y, mark + 12000, mark + 16000), 0.002);

    JButton reset = find(frame, JButton.class);
    SwingUtilities.invokeAndWait(reset::doClick);
    assertEquals(0, slider.getValue());
  }
}
