/*
 * Sends frames to a sound line, applying the optional per-sample gain control first and then
 * PCMSink encoding into a buffer that writes to the line in blocks. The line is opened and started
 * in the constructor, and close drains it before closing it.
 */
package cc.mellatro.sio;

import cc.mellatro.agc.AutomaticGainControl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * 回放信号输出，将写入的采样通过扬声器播放（有符号小端整数PCM），可对每个样本做自动增益控制
 */
public class PlaybackSink extends SignalSink {
	private static final long serialVersionUID = -7283413826093565474L;

	private SourceDataLine line;
	private PCMSink pcm;
	private AutomaticGainControl agc = null;
	private double[] agcframe;

	/**
	 * 按音频格式打开并启动回放设备
	 * @param format 音频格式
	 * @throws LineUnavailableException 回放设备不可用
	 */
	public PlaybackSink(AudioFormat format) throws LineUnavailableException {
		line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		line.start();
		// Adapts the line to an OutputStream; SourceDataLine.write blocks until all requested
		// bytes are written, so a full device buffer holds up the caller.
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
				line.write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				line.write(b, off, len);
			}
		};
		// 缓存约0.1秒的数据后写入设备
		pcm = new PCMSink(format.getSampleSizeInBits(), format.getChannels(),
				new BufferedOutputStream(out, Math.max(1, (int) format.getFrameRate() / 10) * format.getFrameSize()));
		agcframe = new double[format.getChannels()];
	}

	/**
	 * 设置自动增益控制，之后每个样本经其调整后播放
	 * @param agc 自动增益控制，null为不调整
	 */
	public void setAGC(AutomaticGainControl agc) {
		this.agc = agc;
	}

	@Override
	public int numChannels() {
		return pcm.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		if (agc != null) {
			// The frame is checked first because agcframe has one slot per channel; the caller's
			// array is left unchanged.
			checkFrameSize(frame.length);
			for (int m = 0; m < frame.length; m++) agcframe[m] = agc.normalize(frame[m]);
			frame = agcframe;
		}
		pcm.writeFrame(frame);
	}

	/**
	 * 写出缓存并等待播放完毕
	 */
	@Override
	public void flush() throws IOException {
		pcm.flush();
		// drain blocks until the line has played everything queued.
		line.drain();
	}

	/**
	 * 播放剩余数据后关闭回放设备
	 */
	@Override
	public void close() throws IOException {
		flush();
		line.close();
	}
}
