/*
 * Wraps a live audio input line as a signal source. The constructor opens a TargetDataLine for the
 * requested format, wraps its stream in a WaveSource and starts capturing. Frames are then read
 * through the WaveSource, and the channel count comes from the format.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * 将音频采集器封装成声音采集信号源
 */
public class CaptureSource extends SignalSource {
	private AudioFormat format;
	private TargetDataLine line;
	private WaveSource source;
	
	/**
	 * 由采集格式构造信号源
	 * @param format 采样格式
	 * @throws LineUnavailableException 采集器异常
	 */
	public CaptureSource(AudioFormat format) throws LineUnavailableException {
		this.format = format;
		line = AudioSystem.getTargetDataLine(format);
		line.open(format);
		source = new WaveSource(new AudioInputStream(line), true);
		line.start();
	}
	
	/**
	 * 获取信号采样格式
	 * @return 采样参数
	 */
	public AudioFormat audioFormat() {
		return format;
	}
	

	@Override
	public int numChannels() {
		return format.getChannels();
	}

	@Override
	public void close() throws IOException {
		// The line is stopped, its buffered data discarded and the line closed before the wrapping
		// WaveSource is closed.
		line.stop();
		line.flush();
		line.close();
		source.close();
	}


	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		source.readFrame(frame);
	}

	/**
	 * 测试方法
	 * @param args 参数
	 * @throws IOException IO异常
	 * @throws LineUnavailableException 采集异常
	 */
	public static void main(String[] args) throws IOException, LineUnavailableException {
		// The format is 16000 Hz, 16-bit, two channels, signed, little-endian. The copy loop below
		// ends once readSamples returns zero or less.
		AudioFormat format = new AudioFormat(16000, 16, 2, true, false);
		SignalSource source = new CaptureSource(format);
		source = new LimitedSource(source, 5*16000);
		WaveSink sink = new WaveSink(format, new File("D:/1.wav"));
		double[][] buffer = new double[source.numChannels()][1024];
		int count = 0;
		while ((count=source.readSamples(buffer))>0)
			sink.writeSamples(buffer, 0, count);
		source.close();
		sink.flush();
		sink.close();
	}

}
