package cc.mellatro.util;

import static cc.mellatro.TestAudio.stdout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.mellatro.blas.ComplexVector;
import cc.mellatro.sio.ArraySignalSink;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.ISTFTSink;

import java.util.Random;

import org.junit.Test;

public class DspTest {

  private static double[] noise(int n, long seed) {
    Random r = new Random(seed);
    double[] x = new double[n];
    for (int i = 0; i < n; i++) x[i] = r.nextGaussian();
    return x;
  }

  private static double[] directConvolve(double[] x, double[] h, int len) {
    double[] y = new double[len];
    for (int n = 0; n < len; n++)
      for (int k = 0; k < h.length; k++)
        if (n - k >= 0 && n - k < x.length) y[n] += h[k] * x[n - k];
    return y;
  }

  @Test
  public void fftMatchesADirectDftAndIfftInvertsIt() {
    double[] re = noise(16, 1), im = noise(16, 2);
    ComplexVector x = new ComplexVector(re.clone(), im.clone());
    FourierTransformer.fft(x);
    for (int k = 0; k < 16; k++) {
      double sr = 0, si = 0;
      for (int n = 0; n < 16; n++) {
        double a = -2 * Math.PI * k * n / 16;
        sr += re[n] * Math.cos(a) - im[n] * Math.sin(a);
        si += re[n] * Math.sin(a) + im[n] * Math.cos(a);
      }
      assertEquals(sr, x.getReal(k), 1e-9);
      assertEquals(si, x.getImaginary(k), 1e-9);
    }
    FourierTransformer.ifft(x);
    assertArrayEquals(re, x.real(), 1e-12);
    assertArrayEquals(im, x.imaginary(), 1e-12);
  }

  @Test
  public void stftThenIstftGivesTheInputBack() throws Exception {
    double[] x = noise(1024, 3);
    ShortTimeFourierTransformer stft = new ShortTimeFourierTransformer(64, 256);
    ShortTimeFourierTransformer.STFTIterator it = stft.stftIterator(new ArraySignalSource(x));
    ArraySignalSink sink = new ArraySignalSink(1);
    ISTFTSink istft = new ISTFTSink(stft, sink);
    ComplexVector half = new ComplexVector(129);
    int frames = 0;
    while (it.next()) {
      System.arraycopy(it.stftFrame(0).real(), 0, half.real(), 0, 129);
      System.arraycopy(it.stftFrame(0).imaginary(), 0, half.imaginary(), 0, 129);
      istft.writeFrame(half);
      frames++;
    }
    // 192 samples read ahead, then 64 per frame
    assertEquals((1024 - 192) / 64, frames);
    double[] y = sink.toArray((double[]) null);
    assertEquals(frames * 64, y.length);
    // Every sample covered by all four overlapping frames comes back exactly.
    for (int t = 192; t < y.length; t++) assertEquals("sample " + t, x[t], y[t], 1e-12);
  }

  @Test
  public void convolutionIsFullLengthAndCorrelationFindsALag() {
    double[] x = noise(300, 4), h = noise(40, 5);
    double[] y = Filter.convolve(x, h, null, Filter.Padding.zero);
    assertArrayEquals(directConvolve(x, h, 339), y, 1e-9);

    double[] late = new double[300];
    System.arraycopy(x, 0, late, 7, 293);
    double[] r = Filter.correlation(late, x, -20, 20);
    assertEquals(41, r.length);
    assertEquals(27, cc.mellatro.blas.BLAS.maxIndex(r));
    double direct = 0;
    for (int n = 0; n + 7 < 300; n++) direct += late[n + 7] * x[n];
    assertEquals(direct, r[27], 1e-9);
  }

  @Test
  public void longConvolutionEqualsDirectConvolution() {
    double[] h0 = noise(1000, 6), h1 = noise(1000, 7), x = noise(3000, 8);
    LongConv conv = new LongConv(2, 1000);
    conv.setFilter(0, h0);
    conv.setFilter(1, h1);
    double[] out = new double[2];
    double[] y0 = directConvolve(x, h0, 3000), y1 = directConvolve(x, h1, 3000);
    for (int n = 0; n < 3000; n++) {
      conv.process(x[n], out);
      assertEquals("sample " + n, y0[n], out[0], 1e-9);
      assertEquals("sample " + n, y1[n], out[1], 1e-9);
    }
  }

  @Test
  public void convolutionBlockMainsPrintTheFilteredImpulseTrain() throws Exception {
    String td = stdout(() -> TDConvBlock.main(null));
    assertTrue(td, td.startsWith("[0.0, 0.0]\n[1.0, 4.0]\n[4.0, 11.0]\n[10.0, 20.0]\n[20.0, 30.0]\n"));
    String lc = stdout(() -> LongConv.main(null));
    // sum of k * (n - k + 1) for k = 1..13 at n = 19
    assertTrue(lc, lc.endsWith("[1001.0, 1365.0]\n"));
  }
}
