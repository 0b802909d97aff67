/*
 * main always throws java.lang.Error with a fixed message; AFEDemo calls it ninth, just before
 * 厂测模式.
 */
package cc.mellatro.demo;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

public class 通道选择与直通模式 {

	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {

		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n");
	}
}
