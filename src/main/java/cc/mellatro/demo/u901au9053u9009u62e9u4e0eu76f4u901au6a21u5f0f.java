package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Demo entry point whose main does nothing but fail.
 */
public class u901au9053u9009u62e9u4e0eu76f4u901au6a21u5f0f {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		// Always throws an Error; nothing after it executes.
		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n");
	}
}
