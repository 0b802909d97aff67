/*
 * Helper of the stand-ins in stubs/: 16-bit little-endian PCM frames and their level.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes little-endian PCM and measures frame levels. */
public final class Pcm {

  private Pcm() {
  }

  /** Fills the frame of 16-bit samples; false at the end of the stream. */
  public static boolean readFrame(InputStream in, short[] frame) throws IOException {
    byte[] b = in.readNBytes(2 * frame.length);
    if (b.length < 2 * frame.length) return false;
    for (int i = 0; i < frame.length; i++) frame[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    return true;
  }

  /** Level of samples [off, off+n) in dB of full scale. */
  public static double dbfs(short[] x, int off, int n) {
    double p = 0;
    for (int i = off; i < off + n; i++) p += (double) x[i] * x[i];
    return 10 * Math.log10(p / n / (32768.0 * 32768.0) + 1e-20);
  }

  public static void writeInt(OutputStream out, long v, int nbytes) throws IOException {
    for (int i = 0; i < nbytes; i++) out.write((int) (v >> (8 * i)) & 0xff);
  }
}
