package cc.mellatro.sio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * 按音频格式输出Wave文件
 */
public class WaveSink extends LightWaveSink {
	private static final long serialVersionUID = 1409592005624990599L;

	/**
	 * 创建Wave文件
	 * @param format 音频格式，取其采样率、采样位数与通道数
	 * @param path 文件路径
	 * @throws IOException IO异常
	 */
	public WaveSink(AudioFormat format, File path) throws IOException {
		// Only the sample rate, bit count and channel count pass on. The encoding and byte order
		// of format are not used here.
		super(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(), path);
	}
}
