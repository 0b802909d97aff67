/*
 * Opens a Wave file by walking its RIFF chunks up to the data chunk, taking channels, rate and bit
 * depth from the fmt chunk on the way. The stream is then left at the first sample and handed to
 * PCMSource. readFrame stops after the computed frame count, so chunks after the data are never
 * read.
 */
package cc.mellatro.sio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 轻量Wave文件信号源，直接解析RIFF文件头，支持16、24、32位整数PCM
 */
public class LightWaveSource extends SignalSource {
	private static final long serialVersionUID = -1720883233342728416L;

	private float fs;
	private int nbits;
	private int numchs;
	private long numframes;
	private long frameidx = 0;
	private PCMSource pcm;

	/**
	 * 打开Wave文件
	 * @param path 文件路径
	 * @throws IOException 文件无法读取或格式不支持
	 */
	public LightWaveSource(File path) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			int riff = LEIO.readLEInt(in);
			LEIO.readLEInt(in);
			if (riff != 0x46464952 /* RIFF */ || LEIO.readLEInt(in) != 0x45564157 /* WAVE */)
				throw new IOException("Not a wave file: " + path);
			// pos counts the bytes consumed, 12 after the RIFF header, and later tells how much of
			// the file follows the data chunk header.
			long pos = 12;
			long datasize = -1;
			while (datasize < 0) {
				int id = LEIO.readLEInt(in);
				long size = LEIO.readLEInt(in) & 0xffffffffL;
				pos += 8;
				if (id == 0x61746164) { // "data"
					datasize = size;
					break;
				}
				// 块按偶数字节对齐
				size += size & 1;
				byte[] chunk = new byte[(int) size];
				LEIO.readFully(in, chunk);
				if (id == 0x20746d66) { // "fmt "
					ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
					// 1为PCM，0xFFFE为扩展格式
					int tag = fmt.getShort(0) & 0xffff;
					numchs = fmt.getShort(2);
					fs = fmt.getInt(4);
					nbits = fmt.getShort(14);
					if (tag != 1 && tag != 0xfffe || nbits < 16 || nbits > 32 || nbits % 8 != 0)
						throw new IOException("Unsupported wave format: " + tag + ", " + nbits + " bits, " + path);
				}
				pos += size;
			}
			// nbits stays 0 when the data chunk comes before any fmt chunk.
			if (nbits == 0) throw new IOException("Missing format chunk: " + path);
			// 流式写入的文件数据长度可能未填写，以文件实际长度为准
			if (datasize == 0 || datasize > path.length() - pos) datasize = path.length() - pos;
			// Bytes that do not fill a whole frame are ignored: 16-bit stereo with 4002 data bytes
			// gives 1000 frames.
			numframes = datasize / (nbits / 8 * numchs);
			pcm = new PCMSource(nbits, numchs, in);
		} catch (IOException e) {
			in.close();
			throw e;
		} catch (RuntimeException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * 打开Wave文件
	 * @param path 文件路径
	 * @throws IOException 文件无法读取或格式不支持
	 */
	public LightWaveSource(String path) throws IOException {
		this(new File(path));
	}

	/**
	 * 采样率
	 * @return 采样率
	 */
	public float samplingRate() {
		return fs;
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
		if (frameidx >= numframes) throw new EOFException();
		pcm.readFrame(frame);
		frameidx++;
	}

	@Override
	public void close() throws IOException {
		pcm.close();
	}
}
