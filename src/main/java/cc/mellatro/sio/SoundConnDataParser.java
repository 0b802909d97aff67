/*
 * Rebuilds 12-channel frames from a 2-channel signal source by reading six consecutive 2-sample
 * frames into a 12-sample window. The window slides by one underlying frame until both flag
 * channels match the configured flag values. The aligned window is then passed to rearrange to
 * fill the caller's frame. A counter of mismatched windows resets on success, or raises an
 * IOException once it reaches the limit.
 */
package cc.mellatro.sio;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 声联数据识别解析，依据F1、F2两个标志通道对齐帧
 * 
 */
public class SoundConnDataParser extends SoundConnSource {
	/**用于获取帧数据的基础编码通道数*/
	private static final int NUM_CHS_UNDERLYING = 2;
	/**用于指定声联采集声波时硬件基础通道数目*/
	private static final int NUM_CHS_IN = 12;
	/**声联标志通道F2默认标志值*/
	private static final int DEFAULT_FLAG2 = 0x0F0F;
	/**声联标志通道F1默认标志值*/
	private static final int DEFAULT_FLAG1 = (short) 0xF0F0;
	
	/**用于确认声联数据开始的标志值阈值（按16位采样值计）*/
	private static final int FLAG_TH = 500;
	/**
	 * Upper bound on |f1+f2|, so readFrame accepts only windows whose two scaled flags nearly
	 * cancel.
	 */
	private static final int FLAG_DIFF_TH = 10;
	/**错误帧连续计数上限值，超过则报出IOException*/
	private static final int MAX_ERROR_FRAMES = 50;
	/**判定为0常量阈值*/
	private static final double EPS = 1E-06;

	private double[] frame2 = new double[NUM_CHS_UNDERLYING];
	private double[] frame12 = new double[NUM_CHS_IN];
	
	/**
	 * Reset to 0 only after a successful alignment.
	 */
	private int errframes = 0;
	private int flag1 = DEFAULT_FLAG1, flag2 = DEFAULT_FLAG2;
	
	public SoundConnDataParser(SignalSource source) {
		super(source);
	}
	
	public Point getFlags() {
		return new Point(flag1, flag2);
	}

	public void setFlags(int flag1, int flag2) {
		this.flag1 = flag1;
		this.flag2 = flag2;
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		SignalSource source = previousSource();
		
		// 12 / 2 gives six reads to fill the initial window.
		for (int i = 0; i < frame12.length / frame2.length; i++) {
			source.readFrame(frame2);
			System.arraycopy(frame2, 0, frame12, i * frame2.length, frame2.length);
		}
		do {
			// Scaling back to the 16-bit range lets the samples be compared directly with the
			// integer flags and FLAG_TH.
			double f1 = frame12[channelIndex(ChannelOrder.FLAG1)] * 32767;
			double f2 = frame12[channelIndex(ChannelOrder.FLAG2)] * 32767;
			
			if (Math.abs(f1 - flag1) <= FLAG_TH && Math.abs(f2 - flag2) <= FLAG_TH && Math.abs(f1 + f2) <= FLAG_DIFF_TH) break;
			// 滑动窗口：移出最早的基础帧，读入新的基础帧
			System.arraycopy(frame12, frame2.length, frame12, 0, frame12.length - frame2.length);
			source.readFrame(frame2);
			System.arraycopy(frame2, 0, frame12, frame12.length - frame2.length, frame2.length);
			
			double sum = 0;
			for (double v : frame12) sum += v;
			// 全零（静音）帧不计入错误帧
			if (Math.abs(sum) < EPS) continue;
			
			if (++errframes >= MAX_ERROR_FRAMES)
				throw new IOException("Error frame format, flags mismatched for " + MAX_ERROR_FRAMES + " frames.");
		} while (true);
		rearrange(frame12, frame);
		errframes = 0;
	}
	
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
		SignalSource source = new PCMSource(16, 2, new BufferedInputStream(new FileInputStream("E:/data/research/dataset/示例客户/2017-11-01_示例厂电视场景录音/4元/5.pcm")));
		SoundConnDataParser sc = new SoundConnDataParser(source);
		sc.setOutputMode(OutputMode.OUTPUT12CH);
		source = sc;
		LightWaveSink sink = new LightWaveSink(sc.sampleRate(), sc.bitsPerSample(), sc.numChannels(), new File("D:/sc.wav"));
		
		double[][] buffer = new double[source.numChannels()][8000];
		// c is the number of samples per channel read; the loop stops once readSamples returns 0
		// or less.
		for (int c = 0; (c = source.readSamples(buffer)) > 0;) {
			sink.writeSamples(buffer, 0, c);
		}
		source.close();
		sink.flush();
		sink.close();
		System.out.println("Completed.");
	}
}
