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

import org.junit.Test;

/** The AFE status mains with the AFE engine, sound-device and speech stand-ins. */
public class AFEStatusTest {

  @Test
  public void afeWakeStatusMainWakesOnEnergyAndRecordsTheBeam() throws Exception {
    for (String d : new String[] {"wake", "afewake/wake", "afe/asr"}) work("demoflow/rec/2_afewake/" + d + "/x");
    double[] input = bursts(16000, 0.5, 0, 1.0, 0.3, 1.0, 0);
    System.setProperty("stubs.capture", writeWav(work("capture/afewake.wav"), 16000, 16, input).getPath());
    String out = stdout(() -> AFEWakeStatus.main(null));
    assertTrue(out, out.startsWith("回答标准：ENERGY.\n"));
    // the wake comes once 18 of the last 20 blocks of 160 samples are loud: two quiet, then 18
    // of the burst that starts at 8000
    File[] wakes = work("demoflow/rec/2_afewake/afewake/wake").listFiles();
    assertEquals(1, wakes.length);
    assertEquals("act_utt(0000)_begin(7680)_end(10879)_doa(-181).wav", wakes[0].getName());
    // the beam of the one-channel AFE is the rectified input
    double[] beam = readWav(work("demoflow/rec/2_afewake/afewake/afewake/array.wav"))[0];
    assertEquals(Math.abs(readWav(work("capture/afewake.wav"))[0][10000]), beam[10000], 1e-4);
  }

  @Test
  public void afeAsrStatusMainRecordsTheBeamWhileItsTimerStartsAsr() throws Exception {
    work("demoflow/rec/2_afe/asr/x");
    File capture = writeWav(work("capture/afeasr.wav"), 16000, 16, bursts(16000, 0.5, 0.2, 0.5, 0));
    Process p = startJava("cc.mellatro.demo.flow.AFEASRStatus", "stubs.capture=" + capture);
    try {
      assertEquals("Start asr: 0...",
          new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine());
      File beam = work("demoflow/rec/2_afe/afeasr/array.wav");
      assertArrayEquals(readWav(capture)[0], readWav(beam)[0], 1e-4);
    } finally {
      // Its timer thread starts ASR for ever, so the program never ends by itself.
      p.destroyForcibly();
    }
  }
}
