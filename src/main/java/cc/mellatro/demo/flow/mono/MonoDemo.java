/*
 * Single-microphone demo flow that feeds live 16 kHz capture to a wake-word stage and a
 * speech-recognition stage, each wrapped in a saver under the flow's own directories.
 */
package cc.mellatro.demo.flow.mono;

import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.demo.flow.ASRWordSaver;
import cc.mellatro.demo.flow.WakeWordSaver;
import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.sio.CaptureSource;
import cc.mellatro.wake.IOAWakeSink;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 单麦克语音识别流程，适用于单麦克测试唤醒与命令词
 */
public class MonoDemo extends WorkFlow {
	private static final long serialVersionUID = 2231777596395444915L;

	/**
	 * 示例程序构造函数
	 */
	public MonoDemo() throws IOException {
		// The wake stage is built and installed before the recognition stage, and each saver gets
		// this flow as its global frame counter.
		WakeWordSaver wake = new WakeWordSaver(wakeWordDirectory(), new IOAWakeSink());
		wake.setGlobalFrameCounter(this);
		setWakeStatus(wake);
		
		ASRWordSaver asr = new ASRWordSaver(asrDirectory(), new IFlyASRSink());
		asr.setGlobalFrameCounter(this);
		setASRStatus(asr);
	}

	/**
	 * 示例程序入口
	 * @param args 参数
	 * @throws IOException 
	 * @throws LineUnavailableException 
	 * @throws UnsupportedAudioFileException 
	 */
	public static void main(String[] args) throws IOException, LineUnavailableException, UnsupportedAudioFileException {
		MonoDemo demo = new MonoDemo();
		// The AudioFormat arguments mean 16000 Hz, 16-bit samples, one channel, signed,
		// little-endian.
		demo.setSignalSource(new CaptureSource(new AudioFormat(16000, 16, 1, true, false)));
		demo.start();
	}


}
