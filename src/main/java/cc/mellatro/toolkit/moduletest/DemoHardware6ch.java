/*
 * Follows the same flow as Demo, but reads a raw PCM file through PCMSource with arguments 16 and
 * 2, wrapped in SoundConnSource6ch, with two microphones and no reference. withGUI shows each
 * block's powers in a window. withoutGUI prints the pass flags per block. Both set the channel
 * order on params before binding the source.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.SoundConnSource6ch;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.sound.sampled.LineUnavailableException;

/**
 * 本类演示如何在自己编写的程序中调用模块测试的功能。
 */
public class DemoHardware6ch implements Serializable {

	private static final long serialVersionUID = -5234951593093597008L;

	public static void withGUI() throws IOException, LineUnavailableException {
		double[] powdb = null;
		 
		ModuleTestParams params = new ModuleTestParams();
		params.nummics = 2;
		params.numrefs = 0;
		// setSignalSource reads params.chorder and params.numins when the source is bound, so the
		// order has to be set before that call.
		params.setChannelOrder(6, 0, 2);
		
		// 信号处理类
		ModuleTest test = new ModuleTest(params);
		// 模块测试界面
		ModuleTestGUI gui = new ModuleTestGUI(params);

		// 从文件读入
		SignalSource source = new PCMSource(16, 2, new BufferedInputStream(new FileInputStream("moduletest/data/raw.pcm")));
		// The wrapper replaces the raw source, so the channel count that setSignalSource checks is
		// the wrapper's, and close at the end is called on the wrapper.
		source = new SoundConnSource6ch(source);
		
		test.setSignalSource(source);
		
		while(test.next()) {
			powdb = test.micPowerDB(powdb);
			gui.setMicPowerDB(powdb);
		}
		source.close();
	}
	
	@SuppressWarnings("resource")
	public static void withoutGUI() throws IOException, LineUnavailableException {
		double[] powdb = null;
		boolean[] passflag = null;
		 
		ModuleTestParams params = new ModuleTestParams();
		params.nummics = 2;
		params.numrefs = 0;
		params.setChannelOrder(6, 0, 2);
		
		// 信号处理类
		ModuleTest test = new ModuleTest(params);
		
		// The stream is closed with the source after the loop.
		SignalSource source = new PCMSource(16, 2, new BufferedInputStream(new FileInputStream("moduletest/data/raw.pcm")));
		source = new SoundConnSource6ch(source);
		
		test.setSignalSource(source);
		
		int blockidx = 0;
		// The loop runs until next reports that the STFT iterator has no further block.
		while(test.next()) {
			powdb = test.micPowerDB(powdb);
			passflag = test.checkMicPowerDB(powdb, passflag);
			System.out.println("blockidx = " + blockidx + ", testing results: " + Arrays.toString(passflag));
			blockidx++;
		}
		source.close();
	}

	public static void main(String[] args) throws IOException, LineUnavailableException {
		withGUI();
		withoutGUI();
	}

}
