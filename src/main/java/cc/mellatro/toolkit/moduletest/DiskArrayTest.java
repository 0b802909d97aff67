/*
 * Runs a live test. It captures from a sound input through SoundConnSource in its ten-channel
 * output mode, keeps eight channels in the listed order through SelectedSource, and hands them to
 * a ModuleTestApplication thread that updates the window block by block.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.SoundConnSource;

import java.io.IOException;
import java.io.Serializable;

import javax.sound.sampled.LineUnavailableException;

/**
 * 从硬件读取多通道麦克风信号，选择通道后进行模块测试并显示结果。
 */
public class DiskArrayTest implements Serializable {
	
	private static final long serialVersionUID = -639633929900436121L;

	public static void main(String[] args) throws LineUnavailableException, IOException {
		ModuleTestParams params = new ModuleTestParams();
		
		// 图形化界面
		ModuleTestApplication app = new ModuleTestApplication(params);
		
		// 输入设备选择
		SignalSource source = new SoundConnSource(SoundConnSource.OutputMode.OUTPUT10CH);
		
		// 同步抽取，选择感兴趣的通道
		SelectedSource ssource = new SelectedSource(source, 0, 5, 4, 3, 2, 1, 6, 9);
		
		// The source must be bound before start, because run loops on next, which returns false at
		// once when no source is bound.
		app.setSignalSource(ssource);
		
		// Start
		app.start();
	}

}
