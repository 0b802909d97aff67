/*
 * Constructing this class always throws java.lang.Error with a fixed message, so no instance is
 * ever produced. main only constructs one and therefore ends with that Error.
 */
package cc.mellatro.demo;

import java.io.IOException;
import java.io.Serializable;

import javax.sound.sampled.LineUnavailableException;

public class 圆盘阵两通道波束形成 implements Serializable{

	private static final long serialVersionUID = 3048143233329337337L;

	public 圆盘阵两通道波束形成() throws IOException, LineUnavailableException {
		
		throw new Error("Unresolved compilation problems: \n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a type\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tAFEParams cannot be resolved to a variable\n"
				+ "\tThe method setLook(int, double) in the type AFESink is not applicable for the arguments (double)\n");
	}
	
	public static void main(String[] args) throws IOException, LineUnavailableException {
		
		// The new object is never assigned; the Error from the constructor passes straight out of
		// main.
		new 圆盘阵两通道波束形成();
	}
}
