package cc.mellatro.sio;

import java.io.IOException;
import java.io.Serializable;

/**
 * 信号输出，逐帧写入多通道采样，所有写入方法最终调用writeFrame
 */
public abstract class SignalSink implements Serializable {
	private static final long serialVersionUID = 3357513867474370393L;

	/**
	 * 通道数
	 * @return 通道数
	 */
	public abstract int numChannels();

	/**
	 * 写入一帧
	 * @param frame 帧，长度为通道数
	 * @throws IOException IO异常
	 */
	public abstract void writeFrame(double[] frame) throws IOException;

	/**
	 * 输出缓存的数据
	 * @throws IOException IO异常
	 */
	public abstract void flush() throws IOException;

	/**
	 * 关闭
	 * @throws IOException IO异常
	 */
	public abstract void close() throws IOException;

	/**
	 * 检查帧长度是否等于通道数
	 * @param size 帧长度
	 */
	protected void checkFrameSize(int size) {
		if (size != numChannels())
			throw new IllegalArgumentException("Frame size not match: " + size + ", " + numChannels());
	}

	/**
	 * 写入单通道采样
	 * @param sample 采样
	 * @throws IOException IO异常
	 */
	public void writeSample(double sample) throws IOException {
		// Only fits a single-channel sink, because the frame always has length 1.
		writeFrame(new double[] {sample});
	}

	/**
	 * 写入一维采样，多通道按帧交织
	 * @param samples 采样
	 * @throws IOException IO异常
	 */
	public void writeSamples(double[] samples) throws IOException {
		writeSamples(samples, 0, samples.length);
	}

	/**
	 * 写入一维采样，多通道按帧交织
	 * @param samples 采样
	 * @param offset 偏移
	 * @param len 采样数
	 * @throws IOException IO异常
	 */
	public void writeSamples(double[] samples, int offset, int len) throws IOException {
		// One array is reused for every writeFrame, so a sink must not keep a reference to the
		// frame.
		double[] frame = new double[numChannels()];
		// Only whole frames are written. With len 5 and 2 channels, 2 frames are written and the
		// last sample is dropped.
		for (int i = offset; i + frame.length <= offset + len; i += frame.length) {
			System.arraycopy(samples, i, frame, 0, frame.length);
			writeFrame(frame);
		}
	}

	/**
	 * 写入多通道采样
	 * @param samples 采样，[通道][时间]
	 * @throws IOException IO异常
	 */
	public void writeSamples(double[][] samples) throws IOException {
		// The frame count is taken from channel 0, so every channel row must be at least that
		// long.
		writeSamples(samples, 0, samples[0].length);
	}

	/**
	 * 写入多通道采样
	 * @param samples 采样，[通道][时间]
	 * @param offset 偏移
	 * @param len 帧数
	 * @throws IOException IO异常
	 */
	public void writeSamples(double[][] samples, int offset, int len) throws IOException {
		double[] frame = new double[numChannels()];
		for (int t = offset; t < offset + len; t++) {
			// samples needs at least numChannels rows, and each row needs at least offset + len
			// entries.
			for (int m = 0; m < frame.length; m++) frame[m] = samples[m][t];
			writeFrame(frame);
		}
	}
}
