package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Demo runner that calls each demo's main in turn with the same arguments.
 */
public class AFEDemo {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		// This main always throws an Error, so none of the later demos in this list run.
		u57fau672cu6ce2u675fu5f62u6210.main(args);
		u589eu5f3au4e3bu58f0u6e90.main(args);
		u8ddfu8e2au5b9au4f4d.main(args);
		u5206u6bb5u5b9au4f4d.main(args);
		u8ddfu8e2au52a0u589eu5f3a.main(args);
		u901au4fe1u6a21u5f0f.main(args);
		u4e24u901au9053u76f2u6e90u5206u79bb.main(args);
		u5bf9u5176u5b83PCMu683cu5f0fu7684u652fu6301.main(args);
		u901au9053u9009u62e9u4e0eu76f4u901au6a21u5f0f.main(args);
		u5382u6d4bu6a21u5f0f.main(args);
	}
}
