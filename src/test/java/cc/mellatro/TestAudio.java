package cc.mellatro;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/** Test helpers: wave files in and out, tones, captured console output. */
public final class TestAudio {

  private TestAudio() {
  }

  /** A file under the tests' working directory, with its parent folders made. */
  public static File work(String path) {
    File f = new File(path).getAbsoluteFile();
    // An existing folder is fine; mkdirs reports it as false and that is ignored.
    f.getParentFile().mkdirs();
    return f;
  }

  public static File writeWav(File f, double fs, int nbits, double[]... data) throws IOException {
    f.getAbsoluteFile().getParentFile().mkdirs();
    LightWaveSink sink = new LightWaveSink(fs, nbits, data.length, f);
    sink.writeSamples(data);
    sink.close();
    return f;
  }

  public static double[][] readWav(File f) throws IOException {
    LightWaveSource source = new LightWaveSource(f);
    try {
      return source.toArray((double[][]) null);
    } finally {
      source.close();
    }
  }

  /** Checks the header of a wave file as javax.sound reads it. */
  public static void assertHeader(File f, int numchs, float fs, long frames) throws Exception {
    javax.sound.sampled.AudioFileFormat aff = javax.sound.sampled.AudioSystem.getAudioFileFormat(f);
    org.junit.Assert.assertEquals(f + " channels", numchs, aff.getFormat().getChannels());
    org.junit.Assert.assertEquals(f + " rate", fs, aff.getFormat().getSampleRate(), 0);
    org.junit.Assert.assertEquals(f + " frames", frames, aff.getFrameLength());
  }

  /** 0, 1, 2, ... in 16-bit steps. */
  public static double[] ramp(int n) {
    double[] x = new double[n];
    // t / 32768 makes each 16-bit sample equal t, within range only while n <= 32768.
    for (int t = 0; t < n; t++) x[t] = t / 32768.0;
    return x;
  }

  public static double[] tone(double freq, double fs, int n, double amp) {
    double[] x = new double[n];
    for (int t = 0; t < n; t++) x[t] = amp * Math.sin(2 * Math.PI * freq * t / fs);
    return x;
  }

  /** Has the playback stand-in write what is played to a fresh file of that name. */
  public static File playbackFile(String name) {
    File f = work("played/" + name);
    // Deleted so that reads see only what this test plays.
    f.delete();
    // Set before the code under test starts playing.
    System.setProperty("stubs.playback", f.getPath());
    return f;
  }

  /** Reads headerless 16-bit little-endian PCM. */
  public static double[] readPcm16(File f) throws IOException {
    byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
    // An odd trailing byte is dropped.
    double[] x = new double[b.length / 2];
    // The low byte is masked to stop sign extension; the high byte carries the sign. Example:
    // bytes 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1.
    for (int i = 0; i < x.length; i++) x[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8)) / 32768.0;
    return x;
  }

  public static File writePcm16(File f, short[] s) throws IOException {
    // Little-endian, the layout readPcm16 reads back.
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(2 * s.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    for (short v : s) b.putShort(v);
    f.getAbsoluteFile().getParentFile().mkdirs();
    java.nio.file.Files.write(f.toPath(), b.array());
    return f;
  }

  /** The first component of a type inside a window or panel. */
  @SuppressWarnings("unchecked")
  public static <T extends java.awt.Component> T find(java.awt.Container c, Class<T> type) {
    for (java.awt.Component child : c.getComponents()) {
      // Depth first in component order; the first match wins and null means none.
      if (type.isInstance(child)) return (T) child;
      if (child instanceof java.awt.Container) {
        T t = find((java.awt.Container) child, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Pieces of a test recording: seconds of silence (amplitude 0) or of a tone. */
  public static double[] bursts(double fs, double... secondsAndAmplitudes) {
    int n = 0;
    // The same (int) truncation is used in both loops, so the pieces fill x exactly.
    for (int i = 0; i < secondsAndAmplitudes.length; i += 2) n += (int) (secondsAndAmplitudes[i] * fs);
    double[] x = new double[n];
    for (int i = 0, t0 = 0; i < secondsAndAmplitudes.length; i += 2) {
      int len = (int) (secondsAndAmplitudes[i] * fs);
      // Tones alternate by piece: even pieces at 300 Hz, odd ones at 400 Hz. Amplitude 0 gives
      // silence.
      double[] piece = tone(300 + 100 * (i / 2 % 2), fs, len, secondsAndAmplitudes[i + 1]);
      System.arraycopy(piece, 0, x, t0, len);
      t0 += len;
    }
    return x;
  }

  /** Flag words of the array device: FLAG1 0xF0F0 and FLAG2 0x0F0F. */
  public static final short F1 = (short) 0xF0F0, F2 = 0x0F0F;

  /** Raw 16-bit stream of the 12-channel device, in its default channel order, after junk. */
  public static short[] soundConnStream(int frames, int junk) {
    short[] s = new short[junk + frames * 12];
    // Junk words are 1, 8, 15, ... ahead of the first frame.
    for (int i = 0; i < junk; i++) s[i] = (short) (7 * i + 1);
    for (int t = 0; t < frames; t++) {
      int o = junk + 12 * t;
      // LINE_R, FLAG1, FLAG2, MIC8, LINE_L, MIC1..MIC7
      short[] f = {(short) 1000, F1, F2, (short) 800, (short) 900, 100, 200, 300, 400, 500, 600, 700};
      System.arraycopy(f, 0, s, o, 12);
      // MIC1, at index 5, grows by t so frames can be told apart. Example: frame 10 holds 110.
      s[o + 5] += t;
    }
    return s;
  }

  /** The device's stream as its capture line records it: 16-bit stereo at 96 kHz. */
  public static File writeSoundConnWav(File f, short[] s) throws IOException {
    double[][] raw = new double[2][s.length / 2];
    // Consecutive words pair up as left and right, so s is expected to have an even length.
    for (int i = 0; i < s.length; i++) raw[i % 2][i / 2] = s[i] / 32768.0;
    return writeWav(f, 96000, 16, raw);
  }

  /** Starts a main class in a JVM of its own, in the tests' working directory. */
  public static Process startJava(String mainClass, String... properties) throws IOException {
    return startJava(new String[] {mainClass}, properties);
  }

  /** Starts a main class, followed by its arguments, in a JVM of its own. */
  public static Process startJava(String[] mainAndArgs, String... properties) throws IOException {
    java.util.List<String> cmd = new java.util.ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
    // System properties must be passed this way; setProperty in the tests does not reach the
    // child.
    for (String p : properties) cmd.add("-D" + p);
    cmd.addAll(java.util.Arrays.asList(mainAndArgs));
    // Standard error is merged so that one stream holds all output.
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  public interface Body {
    void run() throws Exception;
  }

  /** Runs the body and returns what it printed on standard output. */
  public static String stdout(Body body) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Auto-flush, and UTF-8 so that Chinese output survives the round trip.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      body.run();
    } finally {
      // Restored even when the body throws.
      System.setOut(old);
    }
    try {
      return buf.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Unreachable in practice: every Java platform supports UTF-8.
      throw new IllegalStateException(e);
    }
  }
}
