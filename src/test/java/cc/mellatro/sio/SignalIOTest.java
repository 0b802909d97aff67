package cc.mellatro.sio;

import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.mellatro.blas.ComplexMatrix;
import cc.mellatro.blas.ComplexVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignalIOTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void waveRoundTripIsExactClipsAndWritesAReadableHeader() throws Exception {
    File f = writeWav(tmp.newFile("a.wav"), 8000, 16,
        new double[] {0.0, 0.5, 1.0, -1.0, 1.5},
        new double[] {-3856 / 32768.0, 3855 / 32768.0, -0.25, 2.0, -2.0});

    AudioFileFormat aff = AudioSystem.getAudioFileFormat(f);
    assertEquals(2, aff.getFormat().getChannels());
    assertEquals(8000f, aff.getFormat().getSampleRate(), 0);
    assertEquals(16, aff.getFormat().getSampleSizeInBits());
    assertEquals(5, aff.getFrameLength());

    LightWaveSource light = new LightWaveSource(f);
    light.close();
    assertEquals(8000f, light.samplingRate(), 0);
    assertEquals(16, light.sampleSizeInBits());
    double top = 32767 / 32768.0;
    double[][] expected = {{0.0, 0.5, top, -1.0, top}, {-3856 / 32768.0, 3855 / 32768.0, -0.25, top, -1.0}};
    double[][] x = readWav(f);
    for (int m = 0; m < 2; m++) assertArrayEquals(expected[m], x[m], 0);

    WaveSource ws = new WaveSource(f);
    double[][] y = ws.toArray((double[][]) null);
    ws.close();
    assertEquals(8000.0, ws.audioFormat().getSampleRate(), 0);
    for (int m = 0; m < 2; m++) assertArrayEquals(expected[m], y[m], 0);
  }

  @Test
  public void zeroRateWritesHeaderlessPcmThatPcmSourceReads() throws Exception {
    File f = tmp.newFile("a.pcm");
    LightWaveSink sink = new LightWaveSink(0, 16, 1, f);
    sink.writeSamples(new double[] {0.25, 0.0, -0.5});
    sink.close();
    assertEquals(6, f.length());
    PCMSource pcm = new PCMSource(16, 1, new java.io.FileInputStream(f));
    assertArrayEquals(new double[] {0.25, 0.0, -0.5}, pcm.toArray((double[]) null), 0);
  }

  @Test
  public void readSamplesReturnsShortCountAtTheEndThenZero() throws Exception {
    // Three frames and a half: the partial frame ends the stream.
    byte[] raw = {1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7};
    PCMSource source = new PCMSource(16, 2, new ByteArrayInputStream(raw));
    double[][] buf = new double[2][2];
    assertEquals(2, source.readSamples(buf));
    assertEquals(1, source.readSamples(buf));
    assertEquals(5 / 32768.0, buf[0][0], 0);
    assertEquals(6 / 32768.0, buf[1][0], 0);
    assertEquals(0, source.readSamples(buf));
    try {
      source.readFrame(new double[2]);
      fail();
    } catch (EOFException e) {
      // expected
    }
  }

  @Test
  public void arraysRoundTripThroughSinksAndSources() throws Exception {
    double[][] data = {{1, 2, 3, 4}, {5, 6, 7, 8}};
    ArraySignalSink sink = new ArraySignalSink(2);
    sink.writeSamples(data);
    assertArrayEquals(new double[] {1, 5, 2, 6, 3, 7, 4, 8}, sink.toArray((double[]) null), 0);
    ComplexMatrix cm = sink.toArray((ComplexMatrix) null);
    assertEquals(2, cm.numRows());
    assertEquals(2, cm.numColumns());
    assertEquals(7.0, cm.getReal(1, 1), 0);
    assertEquals(8.0, cm.getImaginary(1, 1), 0);

    ComplexVector cv = new ArraySignalSource(new ComplexVector(data[0], data[1])).toArray((ComplexVector) null);
    assertArrayEquals(data[0], cv.real(), 0);
    assertArrayEquals(data[1], cv.imaginary(), 0);

    try {
      sink.writeFrame(new double[3]);
      fail();
    } catch (IllegalArgumentException e) {
      // expected
    }
  }

  @Test
  public void selectMixLimitAndMultiplexCombineSources() throws Exception {
    SignalSource a = new ArraySignalSource(new double[] {1, 2, 3}, new double[] {4, 5, 6});
    SignalSource b = new ArraySignalSource(new double[] {7, 8});
    SignalSource mix = new SignalMixer(new SelectedSource(a, 1, 0), b);
    assertEquals(3, mix.numChannels());
    double[][] y = new LimitedSource(mix, 5).toArray((double[][]) null);
    assertArrayEquals(new double[] {4, 5}, y[0], 0);
    assertArrayEquals(new double[] {1, 2}, y[1], 0);
    assertArrayEquals(new double[] {7, 8}, y[2], 0);

    assertEquals(1, new LimitedSource(new ArraySignalSource(new double[] {1, 2}), 1).toArray((double[]) null).length);

    ByteArrayOutputStream o1 = new ByteArrayOutputStream(), o2 = new ByteArrayOutputStream();
    SignalSink both = new MultiplexSink(new PCMSink(16, 1, o1), new PCMSink(8, 1, o2));
    both.writeSample(-1.0);
    assertArrayEquals(new byte[] {0, (byte) 0x80}, o1.toByteArray());
    assertArrayEquals(new byte[] {(byte) 0x80}, o2.toByteArray());
    try {
      new MultiplexSink(new ArraySignalSink(1), new ArraySignalSink(2));
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("2"));
    }
  }
}
