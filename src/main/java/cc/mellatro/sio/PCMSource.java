/*
 * Reads one frame of bytes per call and decodes it into doubles; LightWaveSource uses it once it
 * has parsed the Wave header.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 无文件头PCM信号源，有符号整数，小端字节序，多通道按帧交织，采样归一化到[-1, 1)
 */
public class PCMSource extends SignalSource {
	private static final long serialVersionUID = 3165963216745101580L;

	private int nbits;
	private int numchs;
	private InputStream in;
	private byte[] buffer;

	/**
	 * 由输入流构造PCM信号源
	 * @param nbits 采样位数，8的倍数，最大32
	 * @param numchs 通道数
	 * @param in 输入流
	 */
	public PCMSource(int nbits, int numchs, InputStream in) {
		if (nbits <= 0 || nbits > 32 || nbits % 8 != 0)
			throw new IllegalArgumentException("Unsupported bits per sample: " + nbits);
		this.nbits = nbits;
		this.numchs = numchs;
		this.in = in;
		this.buffer = new byte[nbits / 8 * numchs];
	}

	/**
	 * 采样位数
	 * @return 采样位数
	 */
	public int sampleSizeInBits() {
		return nbits;
	}

	@Override
	public int numChannels() {
		return numchs;
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		checkFrameSize(frame.length);
		// 不完整的末帧视为信号结束
		LEIO.readFully(in, buffer);
		decode(buffer, nbits, frame);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/**
	 * 将一帧小端有符号整数解码为[-1, 1)的采样，整数q对应q/2^(nbits-1)
	 * @param buffer 字节
	 * @param nbits 采样位数
	 * @param frame 帧
	 */
	static void decode(byte[] buffer, int nbits, double[] frame) {
		int nbytes = nbits / 8;
		// Example: 16 bits give scale 1/32768, so samples run from -1 up to 32767/32768.
		double scale = 1.0 / (1L << (nbits - 1));
		for (int m = 0, i = 0; m < frame.length; m++) {
			int q = 0;
			// Bytes are combined lowest first, as unsigned values, into the low nbits of q.
			for (int b = 0; b < nbytes; b++) q |= (buffer[i++] & 0xff) << (8 * b);
			// 符号扩展
			q = q << (32 - nbits) >> (32 - nbits);
			// Example: 16-bit bytes ff ff give q = 0xffff, and shifting left 16 then right 16 with
			// sign turns it into -1, so the sample is -1/32768; at 32 bits both shifts are 0.
			frame[m] = q * scale;
		}
	}
}
