package cc.mellatro.sio;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.playbackFile;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.mellatro.demo.flow.PlaybackService;

import java.io.File;

import org.junit.Test;

/** Capture and playback through the sound-device stand-in, which runs in real time. */
public class SoundDeviceTest {

  @Test
  public void captureSourceMainRecordsFiveSecondsOfTheCapturedFile() throws Exception {
    // 48000 samples at 8 kHz are 6 s, more than the 5 s recorded.
    File in = writeWav(work("capture/long.wav"), 8000, 16, tone(200, 8000, 48000, 0.2));
    System.setProperty("stubs.capture", in.getPath());
    long t0 = System.nanoTime();
    CaptureSource.main(null);
    // The 5 s capture is paced in real time; 0.2 s of slack.
    assertTrue("real time", System.nanoTime() - t0 > 4.8e9);
    // Two channels at 16 kHz, 80000 frames or 5 s, from the 8 kHz file.
    assertHeader(work("D:/1.wav"), 2, 16000, 80000);
    double[][] y = readWav(work("D:/1.wav"));
    assertEquals(y[0][40000], y[1][40000], 0);
    double peak = 0;
    for (double v : y[0]) peak = Math.max(peak, Math.abs(v));
    // The tone's 0.2 peak survives the rate change.
    assertEquals(0.2, peak, 0.01);
  }


  @Test
  public void playbackSourceMainPlaysTheFileInRealTime() throws Exception {
    writeWav(work("data/16k干净语音/f1.wav"), 16000, 16, tone(300, 16000, 8000, 0.25));
    File played = playbackFile("f1.pcm");
    long t0 = System.nanoTime();
    String out = stdout(() -> PlaybackSource.main(null));
    // 8000 samples at 16 kHz are 0.5 s; 0.05 s of slack.
    assertTrue(System.nanoTime() - t0 > 0.45e9);
    // Five reads of 1600 samples make the 8000.
    assertEquals("1600\n1600\n1600\n1600\n1600\n", out);
    assertArrayEquals(readWav(work("data/16k干净语音/f1.wav"))[0], readPcm16(played), 0);
  }

  @Test
  public void playbackServiceMainPlaysQueuesAndStops() throws Exception {
    writeWav(work("data/16k干净语音/f1.wav"), 16000, 16, tone(300, 16000, 16000, 0.25));
    writeWav(work("data/16k干净语音/m1.wav"), 16000, 16, tone(500, 16000, 80000, 0.25));
    File played = playbackFile("service.pcm");
    PlaybackService.main(null);
    // Time for the last buffers to reach the playback file after main returns.
    Thread.sleep(300);
    // f1 (1 s) plays at once, m1 (5 s) from 3 s on until the stop at 6 s, give or take the
    // buffers that the line and the sink hold ahead.
    double seconds = readPcm16(played).length / 16000.0;
    assertTrue("played " + seconds, seconds > 3.4 && seconds < 5.2);
  }

  @Test
  public void aPlaybackRequestedWhileOthersWaitPlaysToItsEndBeforeThem() throws Exception {
    File played = playbackFile("requested.pcm");
    PlaybackService ps = new PlaybackService();
    // Both queued sources stay below the 0.25 threshold, so only the requested one counts.
    ps.addPlayback(new ArraySignalSource(tone(300, 16000, 8000, 0.1)));
    ps.addPlayback(new ArraySignalSource(tone(300, 16000, 3200, 0.2)));
    Thread.sleep(200);
    // longer than the 0.5 s that a line holds ahead
    double[] requested = tone(300, 16000, 32000, 0.3);
    ps.playback(new ArraySignalSource(requested));
    while (ps.isPlaying()) Thread.sleep(50);
    // only the requested source reaches above 0.25, and all of it is played
    assertEquals(louder(requested, 0.25), louder(readPcm16(played), 0.25), 20);
  }

  /**
   * Counts the samples whose magnitude exceeds level.
   */
  static int louder(double[] x, double level) {
    int n = 0;
    for (double v : x) if (Math.abs(v) > level) n++;
    return n;
  }
}
