/*
 * main always throws java.lang.Error with a fixed message; it is the last call AFEDemo makes.
 */
package cc.mellatro.demo;

import java.io.IOException;

public class 厂测模式 {

	public static void main(String[] args) throws IOException {

		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tThe method testMicAmplitudeConsistency() is undefined for the type AFESink\n");
	}
}
