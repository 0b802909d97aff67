/*
 * Halves the sample rate of a mono stream written into it. Written samples collect in a pipe; once
 * it is full, a short-time Fourier transform reads blocks from the pipe's other end. Each spectrum
 * up to Nyquist is multiplied by the low-pass filter's frequency response, an ISTFT sink turns the
 * result back into samples, and a decimator passes every second sample to the destination. Writes
 * drive the whole chain, and the iterator is created lazily on the first full pipe. flush pads
 * with zeros so that buffered samples come out, so it is called before close.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexVector;
import cc.mellatro.util.FourierTransformer;
import cc.mellatro.util.ShortTimeFourierTransformer;
import cc.mellatro.util.Util;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * An anti-aliasing half-sampling sink for single-channel signal sink.
 * <p>
 * The input sample rate must be 2X of the sample rate of the output sink.
 * FFT size is assumed to be 256 by default, then slide by 64 samples.
 *
 */
public class HalfSamplingSink extends SignalSink {
  
  /** default anti-aliasing lowpass filter */
  private static final double[] DEFAULT_LPF = { -4.3190011655e-05, 0.000190719470939, 0.000346790355895,
      0.000104791484319, -6.5670258514e-05, 0.000178932722737, 0.000358642222944, 0.000100889487572,
      -9.7826012747e-05, 0.000170000913175, 0.000384664738638, 9.6805449254e-05, -0.000144465876133,
      0.000159041414742, 0.000422055955229, 8.9408489094e-05, -0.00021133473801, 0.000140102587666,
      0.000467107601222, 7.4865128314e-05, -0.000304969276697, 0.000106317128464, 0.000515375063031,
      4.8823443003e-05, -0.000432509534302, 5.0099833875e-05, 0.000561895402074, 6.64164652e-06,
      -0.000601473903744, -3.6618097035e-05, 0.000601446809247, -5.6345943936e-05, -0.000819507068449,
      -0.000162128277768, 0.000628841325425, -0.000144534040289, -0.001094112407532, -0.000334669858427,
      0.00063924155115, -0.000261732040495, -0.001432382085976, -0.00056215341846, 0.000628491553562,
      -0.000410839952873, -0.001840739491948, -0.000851899098544, 0.000593452386357, -0.000593523891944,
      -0.002324709917758, -0.001210405268828, 0.000532333726862, -0.000809899085036, -0.002888736541753,
      -0.001643165232624, 0.000445015313134, -0.00105822580911, -0.003536060108986, -0.002154550933702,
      0.0003333554467, -0.001334619651543, -0.004268682669805, -0.002747784875349, 0.000201489321916,
      -0.001632771377228, -0.005087439070165, -0.003425025330757, 5.6128226434e-05, -0.00194366247812,
      -0.005992205891639, -0.004187596916952, -9.3116702697e-05, -0.002255248356603, -0.006982288502733,
      -0.005036411371867, -0.000233342583679, -0.002552058648695, -0.008057046996101, -0.005972646819863,
      -0.000347818463464, -0.002814626864779, -0.009216859040274, -0.006998797393523, -0.000415171743007,
      -0.003018596166943, -0.010464588042038, -0.008120287941438, -0.000408061402969, -0.003133227163212,
      -0.011807862136333, -0.009348011582947, -0.000290902666042, -0.003118796179326, -0.013262748583505,
      -0.010702483961251, -1.5796981298e-05, -0.002921875059984, -0.01486000921161, -0.012221043925116,
      0.000485087716948, -0.002466360916786, -0.016656513556015, -0.013971269043993, 0.00131463060655,
      -0.001635355026666, -0.01875791128305, -0.016078297870913, 0.002643161254055, -0.000231360586636,
      -0.021368700653707, -0.018787079435034, 0.004785835508504, 0.002122004512211, -0.024919174420865,
      -0.02262699239429, 0.008418251631983, 0.006267764056804, -0.030456453086365, -0.028951859449432,
      0.015337690808335, 0.014616856141788, -0.041285638882898, -0.042472577142562, 0.032547522977414,
      0.038124543043083, -0.075862406115155, -0.098100159837394, 0.141696271271466, 0.438146580600486,
      0.438146580600486, 0.141696271271466, -0.098100159837394, -0.075862406115155, 0.038124543043083,
      0.032547522977414, -0.042472577142562, -0.041285638882898, 0.014616856141788, 0.015337690808335,
      -0.028951859449432, -0.030456453086365, 0.006267764056804, 0.008418251631983, -0.02262699239429,
      -0.024919174420865, 0.002122004512211, 0.004785835508504, -0.018787079435034, -0.021368700653707,
      -0.000231360586636, 0.002643161254055, -0.016078297870913, -0.01875791128305, -0.001635355026666,
      0.00131463060655, -0.013971269043993, -0.016656513556015, -0.002466360916786, 0.000485087716948,
      -0.012221043925116, -0.01486000921161, -0.002921875059984, -1.5796981298e-05, -0.010702483961251,
      -0.013262748583505, -0.003118796179326, -0.000290902666042, -0.009348011582947, -0.011807862136333,
      -0.003133227163212, -0.000408061402969, -0.008120287941438, -0.010464588042038, -0.003018596166943,
      -0.000415171743007, -0.006998797393523, -0.009216859040274, -0.002814626864779, -0.000347818463464,
      -0.005972646819863, -0.008057046996101, -0.002552058648695, -0.000233342583679, -0.005036411371867,
      -0.006982288502733, -0.002255248356603, -9.3116702697e-05, -0.004187596916952, -0.005992205891639,
      -0.00194366247812, 5.6128226434e-05, -0.003425025330757, -0.005087439070165, -0.001632771377228,
      0.000201489321916, -0.002747784875349, -0.004268682669805, -0.001334619651543, 0.0003333554467,
      -0.002154550933702, -0.003536060108986, -0.00105822580911, 0.000445015313134, -0.001643165232624,
      -0.002888736541753, -0.000809899085036, 0.000532333726862, -0.001210405268828, -0.002324709917758,
      -0.000593523891944, 0.000593452386357, -0.000851899098544, -0.001840739491948, -0.000410839952873,
      0.000628491553562, -0.00056215341846, -0.001432382085976, -0.000261732040495, 0.00063924155115,
      -0.000334669858427, -0.001094112407532, -0.000144534040289, 0.000628841325425, -0.000162128277768,
      -0.000819507068449, -5.6345943936e-05, 0.000601446809247, -3.6618097035e-05, -0.000601473903744,
      6.64164652e-06, 0.000561895402074, 5.0099833875e-05, -0.000432509534302, 4.8823443003e-05,
      0.000515375063031, 0.000106317128464, -0.000304969276697, 7.4865128314e-05, 0.000467107601222,
      0.000140102587666, -0.00021133473801, 8.9408489094e-05, 0.000422055955229, 0.000159041414742,
      -0.000144465876133, 9.6805449254e-05, 0.000384664738638, 0.000170000913175, -9.7826012747e-05,
      0.000100889487572, 0.000358642222944, 0.000178932722737, -6.5670258514e-05, 0.000104791484319,
      0.000346790355895, 0.000190719470939, -4.3190011655e-05};
  
  /**  FFT size */
  private static final int FFT_SIZE = 256;
  /** STFT shift */
  private static final int STFT_SHIFT = 64;
  
  /**
   * The destination as given by the caller; samples reach it only through the decimator.
   */
  private SignalSink dest;
  /**
   * Filter response at bins 0 to FFT_SIZE/2, which is 129 complex values for an FFT size of 256.
   */
  private ComplexVector fdlpf;
  private ShortTimeFourierTransformer stft;
  /**
   * Stays null until the pipe first fills; once created, it reads from the pipe's source side.
   */
  private ShortTimeFourierTransformer.STFTIterator stftit = null;
  /**
   * Reused buffer for the 129 bins of the current block, overwritten on every block.
   */
  private ComplexVector x;
  /**
   * Holds up to FFT_SIZE frames of one channel between this sink's writes and the STFT.
   */
  private PipedSink pipe;
  private ISTFTSink istft;
  
  /**
   * Constructor of half-sampling sink
   * @param dest target sink
   */
  public HalfSamplingSink(SignalSink dest) {
    // Checked first because the pipe, filter and decimator all assume a single channel.
    if (dest.numChannels() != 1) // check channel number
      throw new IllegalArgumentException("Only single channel signal sink is supported."); 
    this.dest = dest;
    // create STFT/ISTFT-related components
    this.stft = new ShortTimeFourierTransformer(STFT_SHIFT, FFT_SIZE);
    // Reuses the analysis transformer so that resynthesis uses the same shift and FFT size; its
    // output goes through the decimator into dest.
    this.istft = new ISTFTSink(this.stft, new DecimateSink(dest));
    this.pipe = new PipedSink(1, FFT_SIZE); 
    setLowpassFilter(DEFAULT_LPF);
    this.x = new ComplexVector(FFT_SIZE / 2 + 1);
  }
  
  public SignalSink signalSink() {
    // Returns the original destination, not the internal decimator wrapped around it.
    return dest;
  }

  /** decimate sink, discard every other sample */
  private class DecimateSink extends SignalSink {
    private SignalSink sink;
    /**
     * Starts false, so the first frame is dropped and the second kept: of frames 0 to 5, only 1, 3
     * and 5 reach the wrapped sink.
     */
    private boolean decimate = false;
    
    public DecimateSink(SignalSink sink) {
      this.sink = sink;
    }
    
    @Override
    public int numChannels() {
      return sink.numChannels();
    }

    @Override
    public void writeFrame(double[] frame) throws IOException {
      if (decimate)
        sink.writeFrame(frame);
      // Toggled after every frame, whether or not that frame was forwarded, which gives one output
      // frame per two inputs.
      decimate = !decimate;
    }

    @Override
    public void flush() throws IOException {
      sink.flush();
    }

    @Override
    public void close() throws IOException {
      sink.close();
    }
  }
  
  /**
   * Can be called at any time; blocks filtered afterwards use the new response.
   */
  public void setLowpassFilter(double[] tdlpf) {
    // A longer filter would not fit in one FFT block.
    if (tdlpf.length > FFT_SIZE) // check filter length
      throw new IllegalArgumentException("Filter length too long: " + 
          tdlpf.length + ", " + FFT_SIZE);
    // transform time-domain filter to frequency domain
    ComplexVector temp = new ComplexVector(FFT_SIZE);
    // Taps are copied into the real part only, starting at index 0, and the block is then
    // transformed in place.
    System.arraycopy(tdlpf, 0, temp.real(), 0, tdlpf.length);
    FourierTransformer.fft(temp);
    // frequency-domain low-pass filter
    fdlpf = new ComplexVector(FFT_SIZE / 2 + 1);
    // A real filter has a conjugate-symmetric spectrum, so bins 0 to N/2 carry all its information
    // and match the half spectrum kept from each STFT frame.
    System.arraycopy(temp.real(), 0, fdlpf.real(), 0, fdlpf.size());
    System.arraycopy(temp.imaginary(), 0, fdlpf.imaginary(), 0, fdlpf.size());
  }

  @Override
  public int numChannels() {
    return 1;
  }
  
  @Override
  public void writeFrame(double[] frame) throws IOException {
    pipe.writeFrame(frame);
    // The else below belongs to the inner null check: the first write that finds the pipe full
    // only creates the iterator, and each later such write advances it by one block. If next
    // returns false, nothing is filtered for that write.
    if (pipe.numBufferedFrames() >= pipe.maxNumBufferedFrames())
      if (stftit == null) // create stft iterator
        stftit = stft.stftIterator(pipe.pipedSource());
      else if (stftit.next()) { // read one full FFT block
        // Channel 0 is the only channel.
        ComplexVector fullx = stftit.stftFrame(0); // full FFT frame
        // copy relevant part up to Nyquist
        System.arraycopy(fullx.real(), 0, x.real(), 0, x.size());
        System.arraycopy(fullx.imaginary(), 0, x.imaginary(), 0, x.size());
        // filtering
        BLAS.entryMultiply(x, fdlpf, x);
        // write to ISTFT sink
        istft.writeFrame(x);
      }
  }

  @Override
  public void flush() throws IOException {
    // write some more samples to push out all data from STFT/ISTFT processing: fill the pipe, then
    // one more block, since the STFT reads the pipe's block only as later frames come in, and one shift
    int numpad = 2 * pipe.maxNumBufferedFrames() - pipe.numBufferedFrames() + stft.stftShift();
    // With a pipe capacity of 256 holding 100 frames, numpad = 2·256 − 100 + 64 = 476 zero
    // samples.
    for (int i = 0; i < numpad; i++)
      this.writeSample(0.0);
    // Flushed in the order data flows: the pipe first, then the ISTFT sink that feeds the
    // decimator and destination.
    pipe.flush();
    istft.flush();
  }

  @Override
  public void close() throws IOException {
    // Closes the pipe and the ISTFT chain. flush must come first, as in main below, or the zero
    // padding that pushes out buffered samples is never written.
    pipe.close();
    istft.close();
  }
  
  /**
   * For testing only.
   */
  public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
    double[] xdata = Util.loadAudio(new File("data/16k干净语音/f1.wav"));
    // Opened at 8000 Hz mono, which is half the input rate the class expects.
    SignalSink y = new LightWaveSink(8000, 16, 1, new File("D:/y.wav"));
    y = new HalfSamplingSink(y);
    y.writeSamples(xdata);
    // Flushed before closing so that the padded tail pushes the last samples out.
    y.flush();
    y.close();
    System.out.println("Completed.");
  }

}
