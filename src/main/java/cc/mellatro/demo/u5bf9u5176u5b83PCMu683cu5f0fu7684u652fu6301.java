package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Demo entry point whose main does nothing but fail.
 */
public class u5bf9u5176u5b83PCMu683cu5f0fu7684u652fu6301 {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		// Always throws an Error; nothing after it executes.
		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n");
	}
}
