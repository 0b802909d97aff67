/*
 * Encodes each frame into a reused byte buffer as little-endian signed integers and writes it to
 * the stream; LightWaveSink and PlaybackSink rely on it for their sample encoding.
 */
package cc.mellatro.sio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 无文件头PCM信号输出，有符号整数，小端字节序，多通道按帧交织，每帧直接写入输出流
 */
public class PCMSink extends SignalSink {
	private static final long serialVersionUID = -8206616283000983153L;

	private int nbits;
	private int numchs;
	private OutputStream out;
	private byte[] buffer;

	/**
	 * 由输出流构造PCM信号输出
	 * @param nbits 采样位数，8的倍数，最大32
	 * @param numchs 通道数
	 * @param out 输出流
	 */
	public PCMSink(int nbits, int numchs, OutputStream out) {
		if (nbits <= 0 || nbits > 32 || nbits % 8 != 0)
			throw new IllegalArgumentException("Unsupported bits per sample: " + nbits);
		this.nbits = nbits;
		this.numchs = numchs;
		this.out = out;
		// One frame holds nbits/8 bytes per channel, laid out channel after channel.
		this.buffer = new byte[nbits / 8 * numchs];
	}

	@Override
	public int numChannels() {
		return numchs;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		checkFrameSize(frame.length);
		encode(frame, nbits, buffer);
		out.write(buffer);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	/**
	 * 将一帧采样编码为小端有符号整数，x对应round(x*2^(nbits-1))，超出范围时截断
	 * @param frame 帧
	 * @param nbits 采样位数
	 * @param buffer 字节
	 */
	static void encode(double[] frame, int nbits, byte[] buffer) {
		int nbytes = nbits / 8;
		long max = (1L << (nbits - 1)) - 1;
		for (int m = 0, i = 0; m < frame.length; m++) {
			// Example at 16 bits: max is 32767, so 0.5 gives 16384, 1.0 rounds to 32768 and is
			// clipped to 32767, and -1.0 gives -32768.
			long q = Math.max(-max - 1, Math.min(max, Math.round(frame[m] * (max + 1))));
			// Shifting right keeps the sign, so the low nbytes of a negative q hold its two's
			// complement form.
			for (int b = 0; b < nbytes; b++) buffer[i++] = (byte) (q >> (8 * b));
		}
	}
}
