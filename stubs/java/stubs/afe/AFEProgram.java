/*
 * STAND-IN for the AFE program that toolkit/AFEBatch runs (stubs/bin/AFE.exe):
 * AFE.exe <conf> <input> <output>. It reads a .wav, a .pcm (16-bit) or a .f32 (32-bit float)
 * input with the channels of the conf, runs it through the AFE engine stand-in of stubs/native
 * (afe/AFESink over libmellatro) and writes the output in the format of its extension. It logs
 * to stdout and stderr and exits with 0, or 1 on a bad conf or input.
 */
package stubs.afe;

import cc.mellatro.afe.AFESink;
import cc.mellatro.sio.ArraySignalSink;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSource;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The AFE program on files. */
public class AFEProgram {

  public static void main(String[] args) {
    try {
      File conf = new File(args[0]), in = new File(args[1]), out = new File(args[2]);
      System.out.println("AFE stand-in: " + conf + ", " + in + " -> " + out);
      AFESink probe = new AFESink(conf, null);
      int numins = probe.numChannels(), numouts = probe.numOuts();
      probe.close();

      String name = in.getName().toLowerCase();
      float fs = 16000;
      double[][] x;
      if (name.endsWith(".wav")) {
        LightWaveSource ws = new LightWaveSource(in);
        fs = ws.samplingRate();
        x = read(ws);
      } else if (name.endsWith(".pcm")) {
        x = read(new PCMSource(16, numins, new BufferedInputStream(new FileInputStream(in))));
      } else if (name.endsWith(".f32")) {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(in.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        x = new double[numins][b.remaining() / 4 / numins];
        for (int t = 0; t < x[0].length; t++) for (int m = 0; m < numins; m++) x[m][t] = b.getFloat();
      } else {
        throw new IllegalArgumentException("Unknown input format: " + in);
      }

      ArraySignalSink y = new ArraySignalSink(numouts);
      AFESink afe = new AFESink(conf, y);
      afe.process(new ArraySignalSource(x));
      String version = afe.version();
      afe.close();
      double[] data = y.toArray((double[]) null);
      String outname = out.getName().toLowerCase();
      if (outname.endsWith(".f32")) {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(out))) {
          for (double v : data) o.writeInt(Integer.reverseBytes(Float.floatToIntBits((float) v)));
        }
      } else {
        LightWaveSink sink = new LightWaveSink(outname.endsWith(".pcm") ? 0 : fs, 16, numouts, out);
        sink.writeSamples(data);
        sink.close();
      }
      System.out.println("Processed " + data.length / numouts + " frames.");
      System.err.println("AFE stand-in: " + version);
      System.exit(0);
    } catch (IOException | RuntimeException e) {
      System.err.println("AFE stand-in failed: " + e);
      System.exit(1);
    }
  }

  private static double[][] read(SignalSource source) throws IOException {
    double[][] x = source.toArray((double[][]) null);
    source.close();
    return x;
  }
}
