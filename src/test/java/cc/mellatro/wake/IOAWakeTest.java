package cc.mellatro.wake;

import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wake sinks with the VAD and wake-engine stand-ins of lib/. */
public class IOAWakeTest {

  @Test
  public void batchWakeMainAcceptsThePositiveClipsAtBothRates() throws Exception {
    String[] lines = stdout(() -> IOABatchWakeSink.main(null)).split("\n");
    // One line per clip, alternating between accepted and rejected.
    assertEquals(4, lines.length);
    assertTrue(lines[0], lines[0].startsWith("true, score="));
    assertTrue(lines[1], lines[1].startsWith("false, score="));
    assertTrue(lines[2], lines[2].startsWith("true, score="));
    assertTrue(lines[3], lines[3].startsWith("false, score="));
  }

  @Test
  public void liveWakeMainReportsTheWakeUtterance() throws Exception {
    double[] input = bursts(16000, 0.2, 0, 2.0, 0.3, 0.5, 0, 0.9, 0.3, 0.5, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/ioa.wav"), 16000, 16, input).getPath());
    String out = stdout(() -> IOAWakeSink.main(null));
    // The 2 s burst is too long for the wake word; the 0.9 s one wakes.
    assertTrue(out, out.matches("Waked! chidx=0, start=43200, stop=57600, score=0\\.\\d+, doa=-181\\.0\n"));
  }
}
