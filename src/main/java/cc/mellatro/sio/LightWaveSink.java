/*
 * Writes frames as PCM through PCMSink into a buffered file stream, with a 44-byte Wave header in
 * front when fs is positive. The header is first written with zero lengths, then rewritten at the
 * start of the file on each flush and on close, using the number of frames written so far.
 */
package cc.mellatro.sio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 轻量Wave文件输出，整数PCM（8位为无符号，其余为有符号），采样截断到[-1, 1]；采样率不大于0时输出无文件头有符号PCM
 */
public class LightWaveSink extends SignalSink {
	private static final long serialVersionUID = 6079286227391917449L;

	private static final int HEADER_SIZE = 44;

	private File path;
	private double fs;
	private int nbits;
	private long numframes = 0;
	private PCMSink pcm;

	/**
	 * 创建Wave文件
	 * @param fs 采样率，不大于0时不写文件头
	 * @param nbits 采样位数
	 * @param numchs 通道数
	 * @param path 文件路径
	 * @throws IOException IO异常
	 */
	public LightWaveSink(double fs, int nbits, int numchs, File path) throws IOException {
		this.path = path;
		this.fs = fs;
		this.nbits = nbits;
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		// 8位Wave采样为无符号整数：有符号编码的最高位取反
		pcm = new PCMSink(nbits, numchs, fs > 0 && nbits == 8 ? new FilterOutputStream(out) {
			@Override
			public void write(int b) throws IOException {
				out.write(b ^ 0x80);
			}
		} : out);
		if (fs > 0) out.write(header());
	}

	/**
	 * 按已写入帧数生成文件头
	 * @return 文件头
	 */
	private byte[] header() {
		int numchs = numChannels();
		int blockalign = nbits / 8 * numchs;
		// Example: 16-bit stereo gives blockalign 4, so 1000 frames give datasize 4000 and a RIFF
		// size of 4036, and at 16000 Hz a byte rate of 64000.
		long datasize = numframes * blockalign;
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x46464952).putInt((int) (datasize + HEADER_SIZE - 8)).putInt(0x45564157);
		b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) numchs);
		b.putInt((int) Math.round(fs)).putInt((int) Math.round(fs) * blockalign);
		b.putShort((short) blockalign).putShort((short) nbits);
		b.putInt(0x61746164).putInt((int) datasize);
		return b.array();
	}

	@Override
	public int numChannels() {
		return pcm.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		pcm.writeFrame(frame);
		numframes++;
	}

	/**
	 * 输出缓存的采样，并更新文件头中的长度
	 */
	@Override
	public void flush() throws IOException {
		// pcm.flush pushes the buffered samples into the file before the header is rewritten
		// through a separate handle, which "rw" mode opens without truncating.
		pcm.flush();
		if (fs > 0) {
			RandomAccessFile raf = new RandomAccessFile(path, "rw");
			try {
				raf.write(header());
			} finally {
				raf.close();
			}
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		pcm.close();
	}
}
