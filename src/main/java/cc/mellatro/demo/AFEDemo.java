/*
 * Runs each listed demo's main in turn with the same arguments. Nothing here catches their
 * exceptions, so the first one thrown ends the run.
 */
package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

public class AFEDemo {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		基本波束形成.main(args);
		增强主声源.main(args);
		跟踪定位.main(args);
		分段定位.main(args);
		跟踪加增强.main(args);
		通信模式.main(args);
		两通道盲源分离.main(args);
		对其它PCM格式的支持.main(args);
		通道选择与直通模式.main(args);
		厂测模式.main(args);
	}
}
