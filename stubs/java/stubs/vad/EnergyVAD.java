/*
 * STAND-IN for the external voice activity detector lib/vad/vad.exe, which vad/VQEVADSink starts
 * with its conf file. Energy-based: frames of 160 16-bit samples come in on stdin; after each
 * frame 20 bytes go out on stderr: int32 status (0 no voice, 1 voice, 2 voice pause), int64 voice
 * start and int64 voice stop in ms, -1 where unchanged. Voice starts after min_voice_ms of frames
 * above threshold_db and pauses after max_pause_ms below it (keys of the conf file).
 */
package stubs.vad;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import stubs.Pcm;

/** Energy-based voice activity detector on stdin/stderr. */
public class EnergyVAD {

  public static void main(String[] args) throws IOException {
    Properties conf = new Properties();
    try (InputStream cin = new FileInputStream(args[0])) {
      conf.load(cin);
    }
    double framems = 160 * 1000.0 / Double.parseDouble(conf.getProperty("sample_rate", "16000"));
    double threshold = Double.parseDouble(conf.getProperty("threshold_db", "-40"));
    long minvoice = Math.round(Double.parseDouble(conf.getProperty("min_voice_ms", "100")) / framems);
    long maxpause = Math.round(Double.parseDouble(conf.getProperty("max_pause_ms", "300")) / framems);

    InputStream in = new BufferedInputStream(System.in);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.err));
    short[] frame = new short[160];
    boolean voice = false;
    long loud = 0, quiet = 0;
    for (long idx = 0; Pcm.readFrame(in, frame); idx++) {
      boolean isloud = Pcm.dbfs(frame, 0, frame.length) > threshold;
      loud = isloud ? loud + 1 : 0;
      quiet = isloud ? 0 : quiet + 1;
      long status = voice ? 1 : 0, start = -1, stop = -1;
      if (!voice && loud >= minvoice) {
        voice = true;
        status = 1;
        start = Math.round((idx - loud + 1) * framems);
      } else if (voice && quiet >= maxpause) {
        voice = false;
        status = 2;
        stop = Math.round((idx - quiet + 1) * framems);
      }
      Pcm.writeInt(out, status, 4);
      Pcm.writeInt(out, start, 8);
      Pcm.writeInt(out, stop, 8);
      out.flush();
    }
  }
}
