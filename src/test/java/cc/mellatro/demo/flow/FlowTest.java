/*
 * Runs the voice-flow programs end to end. MonoDemo and ASRWordSaver run in child JVMs started by
 * startJava, with capture and playback files passed as properties. WakeWordSaver, IFlyTTS, Config
 * and a WorkFlow run in the test JVM. Inputs come from bursts as spans of given length and level
 * at 16 kHz, so the sample positions in file names and logs follow from the span lengths. The
 * checks read back recordings, names and logs under the demoflow folder; names gives a folder's
 * visible files sorted so they can be indexed.
 */
package cc.mellatro.demo.flow;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.soundConnStream;
import static cc.mellatro.TestAudio.startJava;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeSoundConnWav;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.mellatro.sio.SignalSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The voice flow with the VAD, wake, ASR, TTS and sound-device stand-ins. */
public class FlowTest {

  private static String[] names(String dir) {
    // Skips names starting with a dot, such as hidden files.
    String[] n = work(dir).list((d, f) -> !f.startsWith("."));
    // File.list gives no set order; sorting makes the indexes used below stable.
    Arrays.sort(n);
    return n;
  }

  @Test
  public void monoDemoWakesRecognizesAndAnswers() throws Exception {
    // silence, a 1 s wake burst, silence, a 2 s command, silence for the ASR end and the answer
    double[] input = bursts(16000, 0.5, 0, 1.0, 0.3, 1.5, 0, 2.0, 0.3, 4.0, 0);
    File capture = writeWav(work("capture/flow.wav"), 16000, 16, input);
    File played = work("played/flow.pcm");
    // Deleted first so the length checked later covers only this run's playback.
    played.delete();
    Process p = startJava("cc.mellatro.demo.flow.mono.MonoDemo", "stubs.capture=" + capture,
        "stubs.playback=" + played);
    // waitFor returns false if the child is still running after 60 s.
    assertTrue("MonoDemo ends with its input", p.waitFor(60, TimeUnit.SECONDS));
    String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(log, 0, p.exitValue());

    assertArrayEquals(input, readWav(work("demoflow/rec/original_audio.wav"))[0], 1e-4);
    String[] wake = names("demoflow/rec/1_wake");
    assertEquals(1, wake.length);
    // begin 8000 and end 24000 are 0.5 s and 1.5 s at 16 kHz, the bounds of the 1 s wake burst.
    assertEquals("act_utt(0000)_begin(8000)_end(24000)_doa(-181).wav", wake[0]);
    String[] asr = names("demoflow/rec/2_asr");
    assertEquals(2, asr.length);
    String result = new String(Files.readAllBytes(work("demoflow/rec/2_asr/asrresult.txt").toPath()), "UTF-8");
    // asr[0] must be the recorded utterance, the folder's other file, for this log line to match.
    assertEquals(asr[0] + " 语音2.0秒\r\n", result);
    String[] tts = names("demoflow/rec/3_tts");
    assertEquals(1, tts.length);
    double[] answer = readPcm16(work("demoflow/rec/3_tts/" + tts[0]));
    // 6 × 3200 samples, six 0.2 s pieces at 16 kHz.
    assertEquals(6 * 3200, answer.length);
    // beep, answer, then the demo music
    double[] beep = readWav(work("demoflow/audio/beep16k.wav"))[0];
    double[] music = readWav(work("demoflow/audio/xiangnisuoxiang_L.wav"))[0];
    double[] y = readPcm16(played);
    // Nothing else is played: the output is exactly the beep, the answer and the music, end to
    // end.
    assertEquals(beep.length + answer.length + music.length, y.length);
    assertArrayEquals(answer, Arrays.copyOfRange(y, beep.length, beep.length + answer.length), 0);
  }

  @Test
  public void aFlowOnAFreshBaseMakesItsRecordingFolders() throws Exception {
    // The base is the fresh folder two levels above the placeholder, holding only the beep copied
    // in below.
    File base = work("freshflow/audio/x").getParentFile().getParentFile();
    Files.copy(work("demoflow/audio/beep16k.wav").toPath(), new File(base, "audio/beep16k.wav").toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    new WorkFlow(base, work("demoflow/conf/defaultflow.conf"));
    for (String d : new String[] {"1_wake", "2_asr", "3_tts"}) assertTrue(d, new File(base, "rec/" + d).isDirectory());
    // Disposes the WorkFlowGUI frames so no window outlives the test.
    for (java.awt.Frame f : java.awt.Frame.getFrames()) if (f instanceof WorkFlowGUI) f.dispose();
  }

  @Test
  public void wakeWordSaverMainSavesEachWake() throws Exception {
    double[] input = bursts(16000, 0.3, 0, 1.0, 0.3, 0.5, 0, 0.2, 0.3, 0.5, 0, 0.8, 0.3, 0.5, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/wake.wav"), 16000, 16, input).getPath());
    for (File f : work("demoflow/rec/1_wake").listFiles()) f.delete();
    String out = stdout(() -> WakeWordSaver.main(null));
    // Two lines, one per wake, from the three loud bursts.
    assertEquals(2, out.split("\n").length);
    // start 4800 is the 0.3 s of leading silence at 16 kHz; stop 20800 is 1.3 s, the end of the
    // 1.0 s burst.
    assertTrue(out, out.startsWith("Waked! chidx=0, start=4800, stop=20800"));
    String[] saved = names("demoflow/rec/1_wake");
    assertEquals(2, saved.length);
    // 16001 samples is stop − start + 1 for the first wake: 20800 − 4800 + 1.
    assertHeader(work("demoflow/rec/1_wake/" + saved[0]), 1, 16000, 16001);
  }

  @Test
  public void asrWordSaverMainRecognizesWhatTheTimerStarts() throws Exception {
    // ASR starts 2 s in and listens until the trailing silence after the burst.
    File capture = writeWav(work("capture/asr.wav"), 16000, 16, bursts(16000, 2.5, 0, 1.5, 0.3, 2.0, 0));
    // A child JVM, so it can be killed once the result line has been read.
    Process p = startJava("cc.mellatro.demo.flow.ASRWordSaver", "stubs.capture=" + capture);
    try {
      String line = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8"))
          .lines().filter(l -> !l.startsWith("Start asr")).findFirst().orElse(null);
      assertEquals("语音1.5秒", line);
    } finally {
      // Its timer thread starts ASR for ever, so the program never ends by itself.
      p.destroyForcibly();
    }
    // ASR starts 2 s in, give or take the start of the program
    assertTrue(new String(Files.readAllBytes(work("demoflow/rec/2_asr/asrresult.txt").toPath()), "UTF-8")
        .matches("asr_utt\\(0000\\)_begin\\(3\\d{4}\\)_doa\\(0\\)\\.wav 语音1\\.5秒\r\n"));
  }

  @Test
  public void ttsMainWritesSpeechComputedFromTheText() throws Exception {
    work("D:/x").getParentFile().mkdirs();
    File pcm = work("D:/tts_begin(0).pcm");
    pcm.delete();
    IFlyTTS.main(null);
    // Polls for up to 5 s until the file reaches 56 × 6400 bytes, the 56 × 3200 16-bit samples
    // expected.
    for (int i = 0; i < 50 && pcm.length() < 56 * 6400; i++) Thread.sleep(100);
    // A short pause so the last write has finished before the file is read.
    Thread.sleep(100);
    // one 0.2 s tone per character
    assertEquals(56 * 3200, readPcm16(pcm).length);
  }

  @Test
  public void configMainAndTheArraySourceFollowTheFlowSettings() throws Exception {
    String out = stdout(() -> Config.main(null));
    assertTrue(out, out.contains("NUM_MICS = 1\n"));
    assertTrue(out, out.contains("nummics = 1\nnumrefs = 0\npath_array = demoflow/conf/array.conf\n"));
    assertTrue(out, out.contains("[-0.0425, 0.0, 0.0]"));

    // The source below reads this 50-frame capture.
    System.setProperty("stubs.capture", writeSoundConnWav(work("capture/array.wav"), soundConnStream(50, 0)).getPath());
    SignalSource source = Config.instance().soundConnSource();
    double[][] y = source.toArray((double[][]) null);
    source.close();
    // MIC1, the one valid channel
    assertEquals(1, y.length);
    assertEquals(50, y[0].length);
    assertEquals(110 / 32768.0, y[0][10], 1e-12);
  }
}
