/*
 * Produces frames of independent Gaussian samples, one per channel, with each sample scaled by
 * that channel's standard deviation (1.0 unless changed). With a seed the sequence repeats from
 * run to run; without one it does not.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Gaussian noise with mean 0, standard deviation 1 by default.
 *
 */
public class GaussianNoiseSource extends SignalSource {
  
  private double[] sigma;
  private Random random;
  
  public GaussianNoiseSource(int numchs, long seed) {
    sigma = new double[numchs];
    Arrays.fill(sigma, 1.0);
    random = new Random(seed);
  }
  
  public GaussianNoiseSource(int numchs) {
    this.sigma = new double[numchs];
    Arrays.fill(this.sigma, 1.0);
    this.random = new Random();
  }

  @Override
  public int numChannels() {
    return sigma.length;
  }
  
  @Override
  public void readFrame(double[] frame) throws IOException, EOFException {
    // Never signals end of stream; each call draws numChannels values in channel order from the
    // single shared generator.
    for (int m = 0; m < this.numChannels(); m++) 
      frame[m] = random.nextGaussian() * sigma[m];
  }
  
  @Override
  public void close() throws IOException { 
    // nothing to do here
  }

  public double getSigma(int m) {
    return sigma[m];
  }
  
  public void setSigma(int m, double sigma) {
    // A negative value only flips signs, which gives the same spread as its magnitude; 0 silences
    // the channel.
    this.sigma[m] = sigma;
  }
  
  /** for testing. */
  public static void main(String[] args) throws IOException {
    SignalSource source = new GaussianNoiseSource(1);
    for (int i = 0; i < 10; i++)
      System.out.println(source.readSample());
    source.close();
  }

}
