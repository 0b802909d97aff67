package cc.mellatro.demo.flow.afe;

import static cc.mellatro.TestAudio.bursts;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.startJava;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AFE flow launchers as a user starts them, with a recording to play back, each in a flow
 * folder of its own; they run at once, in real time.
 */
public class LaunchersTest {

  /** A 1 s wake burst, a 2 s command, then silence for the end of the ASR and the answer. */
  private static final double[] INPUT = bursts(16000, 0.5, 0, 1.0, 0.3, 1.5, 0, 2.0, 0.3, 3.0, 0);

  /**
   * Keyed by flow folder name, the launcher plus "-w" for the wake-only run, so round() and the
   * tests find each process under the same name as its folder.
   */
  private static final Map<String, Process> RUNS = new HashMap<>();

  private static File base(String name) {
    return work("launchers/" + name);
  }

  /**
   * Each run gets a folder of its own, so the parallel launchers never share recordings or
   * played.pcm.
   */
  private static void start(String launcher, String conf, File recording, boolean wakeonly) throws Exception {
    String name = launcher + (wakeonly ? "-w" : "");
    File base = base(name);
    // The stage folders and the audio folder are made before the launcher starts.
    for (String d : new String[] {"rec/1_wake", "rec/2_asr", "rec/3_tts", "rec/2_afewake/wake", "rec/2_afe/asr", "audio"})
      new File(base, d).mkdirs();
    for (String a : new String[] {"beep16k.wav", "xiangnisuoxiang_L.wav"})
      Files.copy(work("demoflow/audio/" + a).toPath(), new File(base, "audio/" + a).toPath(), StandardCopyOption.REPLACE_EXISTING);
    // A played.pcm left from an earlier run is removed, so the length checks see only this run's
    // playback.
    File played = new File(base, "played.pcm");
    played.delete();
    List<String> cmd = new ArrayList<>();
    cmd.add("cc.mellatro.demo.flow.afe." + launcher);
    if (wakeonly) cmd.add("-w");
    cmd.add(base.getPath());
    cmd.add("demoflow/conf/" + conf);
    cmd.add(recording.getPath());
    // The launcher's playback goes to played.pcm, named by the stubs.playback setting.
    RUNS.put(name, startJava(cmd.toArray(new String[0]), "stubs.playback=" + played));
  }

  @BeforeClass
  public static void startAll() throws Exception {
    File mono = writeWav(work("capture/launchers1.wav"), 16000, 16, INPUT);
    // two mics and the reference
    File stereo = writeWav(work("capture/launchers3.wav"), 16000, 16, INPUT, INPUT, new double[INPUT.length]);
    // Every launcher starts here, before any test, so they all run at once; each test only waits
    // on its own.
    for (String l : new String[] {"AFEFlowDemo", "LinuxBasicDemo", "SnowBoyDemo", "DominantWake"})
      start(l, "defaultflow.conf", mono, false);
    for (String l : new String[] {"AFEStereoDemo", "SnowBoy2ch", "BSSFlowDemo"})
      start(l, "stereoflow.conf", stereo, false);
    start("AFEFlowDemo", "defaultflow.conf", mono, true);
  }

  @AfterClass
  public static void stopAll() {
    // Stops any launcher still running after a failed or timed-out wait.
    for (Process p : RUNS.values()) p.destroyForcibly();
  }

  /**
   * Waits for the launcher's end, checks its round: the wake saved, the recognition logged and
   * answered, and what was played: the recording, the beep, the answer and then the demo music.
   * Returns the flow folder.
   */
  private static File round(String name, String wakes) throws Exception {
    Process p = RUNS.get(name);
    // If the wait times out the assertion fails before the exit value is read.
    assertTrue(name + " ends with its recording", p.waitFor(90, TimeUnit.SECONDS));
    String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
    // The launcher's whole output is the message when the exit value is not 0.
    assertEquals(log, 0, p.exitValue());
    File base = base(name);
    // begin(8000) and end(24000) are the wake burst from 0.5 s to 1.5 s at 16 kHz; a wake cut at
    // 12599..25599 is accepted too.
    assertTrue(new File(base, "rec/" + wakes + "/act_utt(0000)_begin(8000)_end(24000)_doa(-181).wav").isFile()
        || new File(base, "rec/" + wakes + "/act_utt(0000)_begin(12599)_end(25599)_doa(-181).wav").isFile());
    // Flows that wake under 1_wake log the ASR under 2_asr; the AFE wake flows log it under
    // 2_afe/asr.
    String asrlog = wakes.equals("1_wake") ? "rec/2_asr/asrresult.txt" : "rec/2_afe/asr/asrresult.txt";
    // The recognition line ends with the 2.0 s length of the command and a CRLF.
    assertTrue(new String(Files.readAllBytes(new File(base, asrlog).toPath()), "UTF-8").endsWith(" 语音2.0秒\r\n"));
    // the flow ends with the recording, when the demo music has begun
    int answer = 6 * 3200;
    // The answer is six blocks of 3200, 19200 samples or 1.2 s at 16 kHz; playback longer than
    // recording, beep and answer means the music has started.
    int played = INPUT.length + readWav(new File(base, "audio/beep16k.wav"))[0].length + answer;
    assertTrue(readPcm16(new File(base, "played.pcm")).length > played);
    return base;
  }

  @Test
  public void afeFlowDemoRunsWakeAndAsrThroughTheAfe() throws Exception {
    File base = round("AFEFlowDemo", "2_afewake/wake");
    // the AFE outputs of both stages are recorded
    assertEquals(INPUT.length, readWav(new File(base, "rec/2_afe/afeasr/array.wav"))[0].length);
  }

  @Test
  public void afeFlowDemoWakeOnlyBeeps() throws Exception {
    Process p = RUNS.get("AFEFlowDemo-w");
    assertTrue(p.waitFor(90, TimeUnit.SECONDS));
    File base = base("AFEFlowDemo-w");
    assertEquals(1, new File(base, "rec/2_afewake/wake").list((d, f) -> f.startsWith("act_utt")).length);
    // Dot files are not counted; the wake-only run leaves no ASR output.
    assertEquals(0, new File(base, "rec/2_afe/asr").list((d, f) -> !f.startsWith(".")).length);
    // The recording plus 3200 samples, 0.2 s at 16 kHz, and nothing after it.
    assertEquals(INPUT.length + 3200, readPcm16(new File(base, "played.pcm")).length);
  }

  @Test
  public void linuxBasicDemoRunsARound() throws Exception {
    round("LinuxBasicDemo", "2_afewake/wake");
  }

  @Test
  public void snowBoyDemoWakesOnTheHotword() throws Exception {
    round("SnowBoyDemo", "2_afewake/wake");
  }

  @Test
  public void dominantWakeRecordsTheAfeOutputItTakes() throws Exception {
    // Sample 12000 is 0.75 s in, inside the wake burst, so the compared value is not silence.
    File base = round("DominantWake", "1_wake");
    // the one-mic AFE passes the recording, which is kept as the original audio
    assertEquals(INPUT[12000], readWav(new File(base, "afe_out.wav"))[0][12000], 1e-4);
    assertEquals(INPUT[12000], readWav(new File(base, "rec/original_audio.wav"))[0][12000], 1e-4);
  }

  @Test
  public void afeStereoDemoWakesOnBothChannels() throws Exception {
    File base = round("AFEStereoDemo", "2_afewake/wake");
    // One wake file for each channel.
    assertEquals(2, new File(base, "rec/2_afewake/wake").list((d, f) -> f.startsWith("act_utt")).length);
    // both beams are recorded with the wake
    assertEquals(2, readWav(new File(base, "rec/2_afewake/afewake/array.wav")).length);
  }

  @Test
  public void snowBoy2chRunsARound() throws Exception {
    round("SnowBoy2ch", "2_afewake/wake");
  }

  @Test
  public void bssFlowDemoTakesTheTwoBeams() throws Exception {
    File base = round("BSSFlowDemo", "1_wake");
    double[][] beams = readWav(new File(base, "afe_out.wav"));
    assertEquals(2, beams.length);
    // each beam is the mean of the two mics
    assertEquals(INPUT[12000], beams[1][12000], 1e-4);
    // Two mics and the reference.
    assertEquals(3, readWav(new File(base, "rec/original_audio.wav")).length);
  }
}
