/*
 * Drives the VAD sink through its main and through writeSamples with a listener attached, and
 * tests VADUtteranceBuffer on its own. The expected event strings show the status going from VOICE
 * to VOICE_PAUSE to NO_VOICE, with start and stop sample indices.
 */
package cc.mellatro.vad;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cc.mellatro.sio.ArraySignalSink;
import cc.mellatro.sio.SignalSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The VAD sink with the energy-based VAD stand-in of lib/vad. */
public class VQEVADSinkTest {

  @Test
  public void mainCutsTheUtterancesOfTheTestRecording() throws Exception {
    // Creates the parent folder of a work("D:/...") path so that main can write its utterance
    // files there.
    work("D:/x").getParentFile().mkdirs();
    String out = stdout(() -> VQEVADSink.main(null));
    assertEquals("VOICE: [3200, -1]\nVOICE_PAUSE: [3200, 9600]\nNO_VOICE: [3200, 9600]\n"
        + "VOICE: [17600, 9600]\nVOICE_PAUSE: [17600, 25600]\nNO_VOICE: [17600, 25600]\n"
        + "utterance_0000.wav\nutterance_0001.wav\n", out);
    // The endpoints are inclusive, so the utterance holds 25600 − 17600 + 1 = 8001 frames.
    assertHeader(work("D:/utterance_0001.wav"), 1, 16000, 25600 - 17600 + 1);
  }

  @Test
  public void eventsFollowTheStatusRules() throws Exception {
    VQEVADSink vad = new VQEVADSink();
    List<String> events = new ArrayList<>();
    vad.addVADListener(new VADListener() {
      private static final long serialVersionUID = 1L;

      @Override
      public void vadStatusChanged(VADEvent e) {
        events.add("status " + e);
      }

      @Override
      public void voiceStartDetected(VADEvent e) {
        events.add("start " + e.voiceStartIndex());
      }

      @Override
      public void voiceStopDetected(VADEvent e) {
        events.add("stop " + e.voiceStopIndex());
      }
    });
    // A 50 ms blip is too short for voice; the next burst starts in a partial block.
    vad.writeSamples(bursts(16000, 0.1, 0, 0.05, 0.3, 0.205, 0, 0.5, 0.3, 0.6, 0));
    vad.flush();
    vad.close();
    // The burst covers samples 5680 to 13679, so 10 ms frames 35 to 85.
    assertEquals(List.of("status VOICE: [5600, -1]", "start 5600", "status VOICE_PAUSE: [5600, 13760]",
        "stop 13760", "status NO_VOICE: [5600, 13760]"), events);
    assertEquals(VADStatus.NO_VOICE, vad.lastVADStatus());
  }

  @Test
  public void anUtteranceLongerThanTheBufferGivesItsNewestFrames() throws Exception {
    // The expected newest-four result shows a one-channel buffer that holds 4 frames.
    VADUtteranceBuffer buffer = new VADUtteranceBuffer(1, 4);
    // A stop index of -1 leaves the utterance open.
    buffer.updateEndPoints(new VADEvent(VADStatus.VOICE, 2, -1));
    for (int t = 0; t < 10; t++) buffer.writeFrame(new double[] {t});
    ArraySignalSink dumped = new ArraySignalSink(1);
    buffer.dumpUtterance(dumped);
    // Of the 10 frames written, only the last four (6 to 9) are kept.
    assertArrayEquals(new double[] {6, 7, 8, 9}, dumped.toArray((double[]) null), 0);
    SignalSource source = buffer.utteranceSource();
    double[] frame = new double[1];
    source.readFrame(frame);
    // The source starts from the same oldest kept frame, 6.
    assertEquals(6, frame[0], 0);
  }
}
