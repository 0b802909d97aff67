package cc.mellatro.asr;

import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The cloud ASR sink with the speech SDK stand-in. */
public class IFlyASRSinkTest {

  static List<String> listen(ASRSink sink) {
    // Thread-safe list, since the listeners may be called from the recognizer's threads.
    List<String> events = new CopyOnWriteArrayList<>();
    sink.addASRListener(new ASRListener() {
      private static final long serialVersionUID = 1L;

      @Override
      public void asrStarted(ASREvent e) {
        events.add("started");
      }

      @Override
      public void asrStopped(ASREvent e) {
        events.add("stopped " + e.asrResult());
      }

      @Override
      public void asrCanceled(ASREvent e) {
        events.add("canceled");
      }

      @Override
      public void asrPieceReturned(ASREvent e) {
      }
    });
    return events;
  }

  static void waitFor(List<String> events, int n) throws InterruptedException {
    // Waits up to 5 s and returns silently; the assertions that follow catch a shortfall.
    for (int i = 0; i < 100 && events.size() < n; i++) Thread.sleep(50);
  }

  @Test
  public void mainRecognizesTheUtteranceFile() throws Exception {
    // The main reads this fixed path: 0.2 s of silence, a 1.2 s tone, then 0.2 s of silence.
    writeWav(work("D:/data/programming/eclipse-workspace/libsignal/data/16k干净语音/给妈妈打个电话.wav"), 16000, 16,
        bursts(16000, 0.2, 0, 1.2, 0.3, 0.2, 0));
    String out = stdout(() -> {
      IFlyASRSink.main(null);
      // Gives the result time to print before standard output is restored.
      Thread.sleep(500);
    });
    assertEquals("asr started\nasr stopped\n语音1.2秒\n", out);
  }

  @Test
  public void uploadsAreThrottledAndTrailingSilenceStopsTheSession() throws Exception {
    IFlyASRSink sink = new IFlyASRSink();
    sink.setEnglish();
    List<String> events = listen(sink);
    // Nothing is sent before a session starts: two full upload buffers are dropped.
    sink.writeSamples(bursts(16000, 0.3, 0.3));
    assertFalse(sink.isASRListening());
    sink.startASR();
    assertTrue(sink.isASRListening());
    long t0 = System.nanoTime();
    // Uploads of 2400 samples (150 ms), paced to one per 150 ms when written at once, until the
    // session ends 1 s after the speech, at about 1.9 s of audio.
    sink.writeSamples(bursts(16000, 0.2, 0, 0.7, 0.3, 1.5, 0));
    // 1.6e9 ns is 1.6 s, showing the uploads were paced and not sent at once.
    assertTrue("took " + (System.nanoTime() - t0), System.nanoTime() - t0 > 1.6e9);
    waitFor(events, 2);
    assertEquals(List.of("started", "stopped speech of 0.7 seconds"), events);
    assertFalse(sink.isASRListening());
  }

  @Test
  public void cancelDropsTheResultAndStopDeliversIt() throws Exception {
    IFlyASRSink sink = new IFlyASRSink();
    List<String> events = listen(sink);
    sink.startASR();
    sink.writeSamples(bursts(16000, 0.6, 0.3));
    // Cancelled before any result, so no stop event may follow.
    sink.cancelASR();
    Thread.sleep(300);
    assertEquals(List.of("started", "canceled"), events);

    sink.startASR();
    // A flushed part buffer is sent once: a second flush sends nothing more.
    sink.writeSamples(bursts(16000, 0.5, 0.3));
    sink.flush();
    sink.flush();
    sink.stopASR();
    assertFalse(sink.isASRListening());
    Thread.sleep(300);
    // stopASR reports once, with the text that the recognizer returns after it.
    assertEquals(List.of("started", "canceled", "started", "stopped 语音0.5秒"), events);
  }
}
