/*
 * STAND-IN for the external wake-word engine lib/wake/ActiveStream.exe, which wake/IOABatchWakeSink
 * starts with its folder and a padding count. Frames of 160 16-bit samples at 8 kHz come in on
 * stdin and are buffered; a frame of 160 x 0xF0F0 asks for a decision on the buffered utterance:
 * int32 decision and float32 score go out on stderr and the buffer is cleared. The utterance
 * wakes when its active part (20 ms frames above -40 dBFS) lasts 0.5 to 1.5 s; the score is the
 * active share of the utterance.
 */
package stubs.wake;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import stubs.Pcm;

/** Duration-based wake decision on stdin/stderr. */
public class ActiveStream {

  private static final short FLAG_END = (short) 0xf0f0;

  public static void main(String[] args) throws IOException {
    InputStream in = new BufferedInputStream(System.in);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.err));
    short[] frame = new short[160];
    int frames = 0, active = 0;
    while (Pcm.readFrame(in, frame)) {
      boolean end = true;
      for (short s : frame) end &= s == FLAG_END;
      if (!end) {
        frames++;
        if (Pcm.dbfs(frame, 0, frame.length) > -40) active++;
        continue;
      }
      double seconds = active * 0.02;
      Pcm.writeInt(out, seconds >= 0.5 && seconds <= 1.5 ? 1 : 0, 4);
      Pcm.writeInt(out, Float.floatToIntBits(frames == 0 ? 0f : (float) active / frames), 4);
      out.flush();
      frames = 0;
      active = 0;
    }
  }
}
