/*
 * main always throws java.lang.Error with a fixed message; it is the fourth demo AFEDemo calls,
 * right after 跟踪定位.
 */
package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

public class 分段定位 {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tThe method estimateDOA(int) in the type AFESink is not applicable for the arguments ()\n");
	}
}
