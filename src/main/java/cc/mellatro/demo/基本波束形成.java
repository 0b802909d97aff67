/*
 * main always throws java.lang.Error with a fixed message and does no other work. AFEDemo calls it
 * first and catches nothing, so the Error ends AFEDemo.main at that call.
 */
package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

public class 基本波束形成 {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tThe method setLook(int, double) in the type AFESink is not applicable for the arguments (int)\n"
				+ "\tThe method setLook(int, double) in the type AFESink is not applicable for the arguments (int)\n"
				+ "\tThe method setLook(int, double) in the type AFESink is not applicable for the arguments (int)\n");
	}
}
