package cc.mellatro.demo.flow;

import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.startJava;
import static cc.mellatro.TestAudio.stdout;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** The AFE status mains with the AFE engine, sound-device and speech stand-ins. */
public class AFEStatusTest {

  @Test
  public void afeWakeStatusMainWakesOncePerBurstAndRecognizesTheReplayedWake() throws Exception {
    for (String d : new String[] {"wake", "afewake/wake", "afe/asr"}) {
      File dir = work("demoflow/rec/2_afewake/" + d + "/x").getParentFile();
      // Clears earlier runs, so the counts and names are this run's.
      for (File f : dir.listFiles()) f.delete();
    }
    // Samples: 8000 of silence, a 16000-sample burst, 32000 of silence, a second burst, then 40000
    // of silence.
    double[] input = bursts(16000, 0.5, 0, 1.0, 0.3, 2.0, 0, 1.0, 0.3, 2.5, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/afewake.wav"), 16000, 16, input).getPath());
    String out = stdout(() -> AFEWakeStatus.main(null));
    // each wake answers, then its replay (the blocks before, the blocks that woke, the rest of the
    // burst), uploaded in real time, is recognized as the 1 s burst
    assertEquals(out, 2, out.split("回答标准：ENERGY\\.").length - 1);
    assertEquals(out, 2, out.split("\\$语音1\\.0秒").length - 1);
    // the wake comes once 18 of the last 20 blocks of 160 samples are loud: two quiet, then 18
    // of the burst that starts at 8000
    File[] wakes = work("demoflow/rec/2_afewake/afewake/wake/x").getParentFile().listFiles();
    java.util.Arrays.sort(wakes);
    assertEquals(2, wakes.length);
    // begin 7680 = 8000 - 2 × 160; end 10879 = 7680 + 20 × 160 - 1.
    assertEquals("act_utt(0000)_begin(7680)_end(10879)_doa(-181).wav", wakes[0].getName());
    // the beam of the one-channel AFE is the rectified input
    double[] beam = readWav(work("demoflow/rec/2_afewake/afewake/afewake/array.wav"))[0];
    assertEquals(Math.abs(readWav(work("capture/afewake.wav"))[0][10000]), beam[10000], 1e-4);

    // a second wake within the second before the replay starts no second recognition
    input = bursts(16000, 0.5, 0, 0.5, 0.3, 0.3, 0, 0.5, 0.3, 3.0, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/afewake2.wav"), 16000, 16, input).getPath());
    out = stdout(() -> AFEWakeStatus.main(null));
    assertEquals(out, 2, out.split("回答标准：ENERGY\\.").length - 1);
    // Counts the "$" characters: a single recognition.
    assertEquals(out, 1, out.length() - out.replace("$", "").length());
  }

  @Test
  public void afeAsrStatusMainRecognizesTheBeamWhileItsTimerStartsAsr() throws Exception {
    work("demoflow/rec/2_afe/asr/x");
    File capture = writeWav(work("capture/afeasr.wav"), 16000, 16, bursts(16000, 2.5, 0, 1.0, 0.2, 2.0, 0));
    // Passed as a property, since the child JVM does not share this JVM's properties.
    Process p = startJava("cc.mellatro.demo.flow.AFEASRStatus", "stubs.capture=" + capture);
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
      assertEquals("Start asr: 0...", in.readLine());
      assertEquals("语音1.0秒", in.readLine());
      File beam = work("demoflow/rec/2_afe/afeasr/array.wav");
      // the capture goes on for 1 s after the result; the recording is closed at its end
      for (int i = 0; i < 50 && beam.length() < 44 + 2 * 88000; i++) Thread.sleep(100);
      assertArrayEquals(readWav(capture)[0], readWav(beam)[0], 1e-4);
      String log = new String(Files.readAllBytes(work("demoflow/rec/2_afe/asr/asrresult.txt").toPath()), "UTF-8");
      // ASR starts 2 s in, give or take the start of the program
      assertTrue(log, log.matches("asr_utt\\(0000\\)_begin\\(3\\d{4}\\)_doa\\(0\\)\\.wav 语音1\\.0秒\r\n"));
    } finally {
      // Its timer thread starts ASR for ever, so the program never ends by itself.
      p.destroyForcibly();
    }
  }
}
