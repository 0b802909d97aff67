/*
 * Mixes a multichannel source through a matrix of convolution filters. Each input channel owns a
 * LongConv that spreads its sample to every output channel, and each output frame is the sum of
 * those contributions. The constructor installs a unit impulse on each path from input i to output
 * i.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;
import cc.mellatro.util.LongConv;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 带有卷积滤波器的信号混合器
 */
public class ConvMixer extends SignalSource {
	private SignalSource source;
	private LongConv[] conv;
	
	private double[] tempin;
	private double[] tempout;
	
	/**
	 * 信号卷积混合器
	 * @param source 信号源
	 * @param numchout 混合通道个数
	 * @param filterlen 滤波器长度
	 */
	public ConvMixer(SignalSource source, int numchout, int filterlen) {
		this.source = source;
		this.tempin = new double[source.numChannels()];
		this.tempout = new double[numchout];
		conv = new LongConv[source.numChannels()];
		for (int n=0; n<source.numChannels(); n++) {
			conv[n] = new LongConv(numchout, filterlen);
		}
		double[] initf = new double[filterlen];
		initf[0] = 1.0;
		// For 3 inputs and 2 outputs, only paths 0→0 and 1→1 are set here; input 2 gets no filter
		// from these calls.
		for (int i=0; i<Math.min(numChannels(), source.numChannels()); i++) {
			setFilter(i, i, initf);
		}
	}

	@Override
	public int numChannels() {
		return conv[0].numChannels();
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		source.readFrame(tempin);
		// Clearing comes first because each converter's output is added onto frame.
		Arrays.fill(frame, 0.0);
		for (int n=0; n<conv.length; n++) {
			conv[n].process(tempin[n], tempout);
			BLAS.add(frame, tempout, frame);
		}
	}
	
	/**
	 * 设置滤波器系数
	 * @param m 输出通道号
	 * @param n 输入通道号
	 * @param filter 滤波器系数
	 */
	public void setFilter(int m, int n, double[] filter) {
		// Filters are stored per input channel, so the input index selects the converter and the
		// output index selects the filter inside it.
		conv[n].setFilter(m, filter);
	}
	
	/**
	 * 测试方法
	 * @param args 参数
	 * @throws IOException IO异常
	 * @throws UnsupportedAudioFileException 不支持的文件类型
	 */
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
		double[][] data = null;
		
		SignalSource s1 = new WaveSource("data/16k干净语音/f1.wav");
		SignalSource s2 = new WaveSource("data/16k干净语音/m1.wav");
		SignalSource s = new SignalMixer(s1, s2);
		
		s = new ConvMixer(s, 2, 4096);
		
		data = s.toArray(data);
		s.close();
		
		SignalSink sink = new LightWaveSink(16000.0, 16, s.numChannels(), new File("D:/convmixer.wav"));
		sink.writeSamples(data);
		sink.flush();
		sink.close();
		
		System.out.println("Completed.");
	}

}
