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

  public static double[] tone(double freq, double fs, int n, double amp) {
    double[] x = new double[n];
    for (int t = 0; t < n; t++) x[t] = amp * Math.sin(2 * Math.PI * freq * t / fs);
    return x;
  }

  public interface Body {
    void run() throws Exception;
  }

  /** Runs the body and returns what it printed on standard output. */
  public static String stdout(Body body) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      body.run();
    } finally {
      System.setOut(old);
    }
    try {
      return buf.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
