package cc.mellatro.afe;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Parameters of the AFE (advanced front-end) for a microphone array: numbers of microphones and
 * references, the AFE configuration (path_array), the array configuration (path_float) and the
 * microphone coordinates in metres.
 */
public class AFEParams implements Serializable {

	/**
	 * Fixed so serialized parameter sets stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = -2718960523412356519L;

	private int nummics;
	private int numrefs;
	private File patharray;
	private File pathfloat;
	private double[][] miccoor;

	public AFEParams(int nummics, int numrefs, File patharray, File pathfloat, double[][] miccoor) {
		this.nummics = nummics;
		this.numrefs = numrefs;
		this.patharray = patharray;
		this.pathfloat = pathfloat;
		// The coordinate array is kept by reference, so later edits by the caller show up here.
		this.miccoor = miccoor;
	}

	/**
	 * The AFE configuration (path_array).
	 */
	public File arrayPath() {
		return patharray;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("nummics = ").append(nummics).append("\n");
		s.append("numrefs = ").append(numrefs).append("\n");
		s.append("path_array = ").append(patharray).append("\n");
		s.append("path_float = ").append(pathfloat).append("\n");
		s.append("miccoor =\n");
		// Prints one row per line; a null miccoor makes toString throw NullPointerException.
		for (double[] p : miccoor) s.append(Arrays.toString(p)).append("\n");
		return s.toString();
	}
}
