/*
 * Two walk-throughs of driving ModuleTest over a wave file with seven microphones and one
 * reference. Each builds params, creates the ModuleTest, binds the source with setSignalSource,
 * then loops on next and reads each block's per-microphone power in dB. withGUI pushes the powers
 * to a ModuleTestGUI window. withoutGUI checks them against the median and prints the pass flags
 * with a block counter.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SignalSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 本类演示如何在自己编写的程序中调用模块测试的功能。
 */

public class Demo implements Serializable {

	private static final long serialVersionUID = -658009148802322475L;

	public static void withGUI() throws IOException {
		double[] powdb = null;
		 
		ModuleTestParams params = new ModuleTestParams();
		params.nummics = 7;
		params.numrefs = 1;
		
		// 信号处理类
		ModuleTest test = new ModuleTest(params);
		// 模块测试界面
		ModuleTestGUI gui = new ModuleTestGUI(params);
		
		SignalSource source = new LightWaveSource("moduletest/data/example.wav");
		test.setSignalSource(source);
		
		while(test.next()) {
			// powdb starts as null, so the first call allocates it and later calls refill the same
			// array.
			powdb = test.micPowerDB(powdb);
			gui.setMicPowerDB(powdb);
		}
		source.close();
	}
	
	public static void withoutGUI() throws IOException {
		double[] powdb = null;
		boolean[] passflag = null;
		 
		ModuleTestParams params = new ModuleTestParams();
		params.nummics = 7;
		params.numrefs = 1;
		
		// 信号处理类
		ModuleTest test = new ModuleTest(params);
		
		SignalSource source = new LightWaveSource("moduletest/data/example.wav");
		test.setSignalSource(source);
		
		int blockidx = 0;
		while(test.next()) {
			powdb = test.micPowerDB(powdb);
			// passflag follows the same pattern: it is allocated on the first block and reused
			// afterwards.
			passflag = test.checkMicPowerDB(powdb, passflag);
			System.out.println("blockidx = " + blockidx + ", testing results: " + Arrays.toString(passflag));
			blockidx++;
		}
		source.close();
	}

	public static void main(String[] args) throws IOException {
		withGUI();
		withoutGUI();
	}

}
