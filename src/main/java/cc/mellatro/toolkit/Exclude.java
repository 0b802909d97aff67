/*
 * Copies a wave file to a new file while leaving out the given frame ranges, writing every frame
 * outside them in one forward pass.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.EOFException;
import java.io.File;

public class Exclude extends ExperimentalStep {

  private static final long serialVersionUID = -7643788697126781925L;

  private static long parseTime(String s, double fs) {
    long n;
    n = Long.parseLong(s);
    return n;
  }

  private void usage(){
    System.err.println("Exclude wave segments from a long file.");
    System.err.println("Usage:");
    System.err.println("exclude <input file> <output file> [start1 end1] [start2 end2]...");
  }

  @Override
  public void exec(String ... args){
    try{
      File wavin = new File(args[0]);
      File wavout = new File(args[1]);
      LightWaveSource source = new LightWaveSource(wavin);
      LightWaveSink sink = new LightWaveSink(source.samplingRate(),
          source.sampleSizeInBits(), source.numChannels(), wavout);
      // Pairs begin at the third argument. Each pair drops frames start through end - 1, so "100
      // 200" removes 100 frames, whereas Cut keeps its end frame.
      long[] start = new long[(args.length - 2) / 2];
      long[] end = new long[start.length];
      for(int i=0;i<start.length;i++){
        start[i] = parseTime(args[2+i*2], source.samplingRate());
        end[i] = parseTime(args[2+i*2+1], source.samplingRate());
      }
      double[] frame = new double[source.numChannels()];
      long frameidx = 0;
      try{
        for(int bidx=0;bidx<start.length;bidx++){
          // Ranges take effect only when they are ascending and non-overlapping, because a start
          // or end below frameidx makes its loop do nothing.
          for(;frameidx < start[bidx];frameidx++){
            source.readFrame(frame);
            sink.writeFrame(frame);
          }
          for(;frameidx < end[bidx];frameidx++){
            source.readFrame(frame);
          }
        }
        // Everything after the last range is copied until readFrame throws EOFException, which is
        // the normal way out of this loop.
        while(true){
          source.readFrame(frame);
          sink.writeFrame(frame);
        }
      }catch(EOFException ee){
      }
      source.close();
      sink.flush();
      sink.close();
    }catch(Exception e){
      e.printStackTrace();
      usage();
    }
  }

  public static void main(String[] args){
    new Exclude().exec(args);
  }

}
