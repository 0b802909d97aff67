package cc.mellatro.toolkit;

import static cc.mellatro.TestAudio.assertHeader;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AFEBatch with the AFE program stand-in (stubs/bin) and, for oss://, the OSS server stand-in. */
public class AFEBatchTest {

  static final String AFE = new File("../../stubs/bin/AFE.exe").getAbsolutePath();
  static final File CONF = new File("../../stubs/conf/afe.conf");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** 8 channels of 600 frames: the 7 mics carry the level, the reference is silent. */
  static File input(File f, double level) throws Exception {
    // Channels 0 to 6 are the mics; channel 7, the reference, stays 0.
    double[][] x = new double[8][600];
    for (int m = 0; m < 7; m++) java.util.Arrays.fill(x[m], level);
    return writeWav(f, 16000, 16, x);
  }

  /**
   * Runs the batch, whose workers go on after exec returns, until it has reported as many tasks
   * as given, DONE or FAILED; returns what it printed on stdout and stderr.
   */
  static String run(int tasks, String... args) throws Exception {
    // Kept so the finally block restores them even if exec throws.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush, so each line reaches the buffer being polled.
    PrintStream both = new PrintStream(buf, true, "UTF-8");
    System.setOut(both);
    System.setErr(both);
    try {
      new AFEBatch().exec(args);
      // Splitting on the markers gives tasks + 1 pieces once every task is reported; gives up
      // after 600 times 100 ms, 60 s.
      for (int i = 0; i < 600 && buf.toString("UTF-8").split("DONE: |FAILED: ").length <= tasks; i++)
        Thread.sleep(100);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // Returned also after a timeout; the callers check the counts.
    return buf.toString("UTF-8");
  }

  @Test
  public void usage1RunsEveryConfOfEachFolderOnItsAudio() throws Exception {
    File in = tmp.newFolder("in");
    Files.copy(CONF.toPath(), new File(in, "x.conf").toPath());
    new File(in, "sub").mkdir();
    Files.copy(CONF.toPath(), new File(in, "sub/y.conf").toPath());
    input(new File(in, "a.wav"), 0.25);
    input(new File(in, "sub/b.wav"), 0.5);
    // an output folder that is not there yet is made
    File out = new File(tmp.getRoot(), "out/new");
    // Outputs are named audio_conf; three runs are expected from two confs and two files.
    String log = run(3, AFE, in.getPath(), out.getPath());
    assertEquals(log, 3, log.split("DONE: ").length - 1);
    // two whole blocks of 256 frames, the mean of the mics
    assertHeader(new File(out, "b_y.wav"), 1, 16000, 512);
    // All seven mics at 0.25, so their mean is 0.25.
    assertEquals(0.25, readWav(new File(out, "a_x.wav"))[0][100], 1e-4);
    // Each run's stdout and stderr are saved beside its output.
    assertTrue(new String(Files.readAllBytes(new File(out, "a_x_stdout.txt").toPath())).contains("Processed 512 frames"));
    assertTrue(new String(Files.readAllBytes(new File(out, "a_x_stderr.txt").toPath())).contains("stand-in"));
  }

  @Test
  public void usage2MirrorsAFolderAndAListInTheOutputFormat() throws Exception {
    File in = tmp.newFolder("in2");
    new File(in, "s").mkdir();
    input(new File(in, "s/a.wav"), 0.5);
    File out = tmp.newFolder("out2");
    // pcm output has no header, so the 512 frames read as 512 samples.
    run(1, AFE, CONF.getPath(), in.getPath(), out.getPath(), "--outfmt", "pcm", "--numths", "2");
    assertEquals(512, readPcm16(new File(out, "s/a.pcm")).length);

    // The list holds a comment line and a line naming the input.
    File list = new File(in, "list.txt");
    Files.write(list.toPath(), ("# inputs\n" + new File(in, "s/a.wav") + " missing.wav\n").getBytes("UTF-8"));
    File out3 = tmp.newFolder("out3");
    // A list given as the input base places its inputs relative to its own folder.
    run(1, AFE, CONF.getPath(), list.getPath(), out3.getPath());
    assertHeader(new File(out3, "a.wav"), 1, 16000, 512);
  }

  @Test
  public void ossInputAndOutputGoThroughTheServer() throws Exception {
    File bucket = tmp.newFolder("bucket");
    new File(bucket, "in/s").mkdirs();
    input(new File(bucket, "in/a.wav"), 0.25);
    input(new File(bucket, "in/s/b.wav"), 0.5);
    new File(bucket, "in/t").mkdirs();
    input(new File(bucket, "in/t/b.wav"), 0.75);
    // a first listing page of 100 keys that holds no audio
    for (int i = 0; i < 100; i++) new File(bucket, String.format("in/%04d.txt", i)).createNewFile();
    int port;
    // Port 0 picks a free port, released for the server to bind.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    stubs.oss.OSSServer.main(new String[] {Integer.toString(port), bucket.getPath(), "audio"});
    // The %04d keys sort before in/a.wav, so the audio keys come only after the first listing page
    // of 100.
    String log = run(3, AFE, CONF.getPath(), "oss://audio/in", "oss://audio/out/", "--osshost",
        "127.0.0.1:" + port, "--ossid", "id", "--osskey", "key", "--numths", "2");
    assertTrue(log, log.contains("DONE: oss://audio/in/a.wav") && log.contains("DONE: oss://audio/in/s/b.wav"));
    // The output keys mirror the input keys relative to the input prefix.
    assertEquals(0.25, readWav(new File(bucket, "out/a.wav"))[0][300], 1e-4);
    assertEquals(0.5, readWav(new File(bucket, "out/s/b.wav"))[0][300], 1e-4);
    assertEquals(0.75, readWav(new File(bucket, "out/t/b.wav"))[0][300], 1e-4);
  }

  @Test
  public void aFailingProgramRunIsReported() throws Exception {
    File in = tmp.newFolder("in4");
    input(new File(in, "a.wav"), 0.25);
    File bad = new File(in, "bad.conf");
    Files.copy(CONF.toPath(), bad.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // With beams = 2 appended the run fails: the batch reports retcode 1 and the run's stderr file
    // holds return code -3.
    Files.write(bad.toPath(), "beams = 2\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
    File out = tmp.newFolder("out4");
    String log = run(1, AFE, bad.getPath(), in.getPath(), out.getPath());
    assertTrue(log, log.contains("Failed to perform AFE, retcode=1") && log.contains("FAILED: " + new File(in, "a.wav").getAbsolutePath()));
    // With one conf given the stderr file is named after the audio alone.
    assertTrue(new String(Files.readAllBytes(new File(out, "a_stderr.txt").toPath())).contains("return code: -3"));
  }
}
