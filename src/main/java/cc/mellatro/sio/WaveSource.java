/*
 * Reads audio through javax.sound, from a file or an existing AudioInputStream. The constructor
 * first turns any stream that is not little-endian signed PCM into that form, then hands the
 * stream to a PCMSource that decodes frames. readFrame takes each frame from that decoder and,
 * when normalization is off, rescales it to integer sample values.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 基于javax.sound的音频信号源，可读取音频文件或音频输入流（如采集器）
 */
public class WaveSource extends SignalSource {
	private static final long serialVersionUID = -2919326155728728495L;

	private AudioFormat format;
	private boolean normalize;
	private PCMSource pcm;

	/**
	 * 打开音频文件，采样归一化到[-1, 1)
	 * @param path 文件路径
	 * @throws IOException IO异常
	 * @throws UnsupportedAudioFileException 格式不支持
	 */
	public WaveSource(File path) throws IOException, UnsupportedAudioFileException {
		this(path, true);
	}

	/**
	 * 打开音频文件，采样归一化到[-1, 1)
	 * @param path 文件路径
	 * @throws IOException IO异常
	 * @throws UnsupportedAudioFileException 格式不支持
	 */
	public WaveSource(String path) throws IOException, UnsupportedAudioFileException {
		this(new File(path));
	}

	/**
	 * 打开音频文件
	 * @param path 文件路径
	 * @param normalize 是否将采样归一化到[-1, 1)，否则为整数值
	 * @throws IOException IO异常
	 * @throws UnsupportedAudioFileException 格式不支持
	 */
	public WaveSource(File path, boolean normalize) throws IOException, UnsupportedAudioFileException {
		this(AudioSystem.getAudioInputStream(path), normalize);
	}

	/**
	 * 由音频输入流构造信号源，非小端有符号整数PCM的流先行转换
	 * @param in 音频输入流
	 * @param normalize 是否将采样归一化到[-1, 1)，否则为整数值
	 */
	public WaveSource(AudioInputStream in, boolean normalize) {
		AudioFormat f = in.getFormat();
		// Streams are converted when they are not signed PCM, or when they are big-endian with
		// more than 8 bits, since an 8-bit sample has no byte order.
		if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || f.isBigEndian() && f.getSampleSizeInBits() > 8) {
			// An unknown sample size is reported as a non-positive value
			// (AudioSystem.NOT_SPECIFIED), so 16 bits is used instead.
			int nbits = f.getSampleSizeInBits() > 0 ? f.getSampleSizeInBits() : 16;
			in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), nbits, f.getChannels(), true, false), in);
		}
		// The format is read from the stream after any conversion, so PCMSource and the scaling in
		// readFrame use the converted bit depth.
		this.format = in.getFormat();
		this.normalize = normalize;
		this.pcm = new PCMSource(format.getSampleSizeInBits(), format.getChannels(), in);
	}

	/**
	 * 音频格式
	 * @return 音频格式
	 */
	public AudioFormat audioFormat() {
		return format;
	}

	public double sampleRate() {
		return format.getSampleRate();
	}

	public int bitsPerSample() {
		return format.getSampleSizeInBits();
	}

	@Override
	public int numChannels() {
		return format.getChannels();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		pcm.readFrame(frame);
		// Scales by 2^(bits-1); for 16 bits, -1.0 becomes -32768. The long shift keeps the 32-bit
		// factor 2^31 positive.
		if (!normalize) for (int m = 0; m < frame.length; m++) frame[m] *= 1L << (format.getSampleSizeInBits() - 1);
	}

	@Override
	public void close() throws IOException {
		pcm.close();
	}
}
