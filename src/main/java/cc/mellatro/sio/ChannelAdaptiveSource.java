/*
 * Re-frames a source to a different channel count by treating its frames as one sample stream and
 * dealing consecutive samples out to the output channels.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;

import java.io.EOFException;
import java.io.IOException;

/**
 * 信号源通道数转换，按顺序将输入采样重新分配到各输出通道
 */
public class ChannelAdaptiveSource extends SignalSource {
	private SignalSource source;
	private int numchs;
	private double[] framein;
	private int fidx;
	
	/**
	 * 输入可变通道数音频源
	 * @param source 信号源
	 * @param numchs 通道数
	 */
	public ChannelAdaptiveSource(SignalSource source, int numchs) {
		this.source = source;
		this.numchs = numchs;
		this.framein = new double[source.numChannels()];
		// Starting at the end of the buffer makes the first read1 call fetch a frame.
		this.fidx = framein.length;
	}
	
	@Override
	public int numChannels() {
		return numchs;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
	
	private double read1() throws EOFException, IOException {
		if (fidx>=framein.length) {
			source.readFrame(framein);
			fidx = 0;
		}
		return framein[fidx++];
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		// In main, two-channel frames [1,2],[3,4]… come out as [1,2,3],[4,5,6],[7,8,9]. The fourth
		// call writes 10 into slot 0, then the input's EOF escapes, so leftover samples that
		// cannot fill a frame are never returned.
		for (int m=0; m<numchs; m++) {
			frame[m] = read1();
		}
	}
	
	/**
	 * 测试方法
	 * @param args 参数
	 * @throws EOFException 信号结束
	 * @throws IOException IO异常
	 */
	public static void main(String[] args) throws EOFException, IOException {
		double[][] data = {
				{1, 3, 5, 7, 9},
				{2, 4, 6, 8, 10}
		};
		SignalSource s1 = new ArraySignalSource(data);
		SignalSource s2 = new ChannelAdaptiveSource(s1, 3);
		double[] frame = new double[s2.numChannels()];
		try {
			while (true) {
				s2.readFrame(frame);
				BLAS.println(frame);
			}
		} catch (EOFException e) {
			// 信号结束
		}
	}

}
