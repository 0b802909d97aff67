/*
 * Runs a ModuleTest and a ModuleTestGUI built from the same params on its own thread. The caller
 * binds a source with setSignalSource and then calls start. run reads each block's microphone
 * powers and hands them to the window until next returns false. An IOException ends the loop and
 * is shown in an error dialog on the window.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.sio.SignalSource;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * 模块测试程序。
 */


public class ModuleTestApplication extends Thread {
	
	private ModuleTest test;
	private ModuleTestGUI gui;
	private double[] powdb;
	
	public ModuleTestApplication(ModuleTestParams params) {
		this.test = new ModuleTest(params);
		this.gui = new ModuleTestGUI(params);
		
		// Preallocated to nummics so each micPowerDB call refills it instead of allocating.
		powdb = new double[params.nummics];
	}
	
	public void setSignalSource(SignalSource source) throws IOException {
		test.setSignalSource(source);
	}

	@Override
	public void run() {
		try {
			while(test.next()) {
				powdb = test.micPowerDB(powdb);
				gui.setMicPowerDB(powdb);
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(gui, e, "Error", JOptionPane.ERROR_MESSAGE);
				
		}
	}

	
}
