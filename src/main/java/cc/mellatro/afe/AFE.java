/*
 * Wraps a native acoustic front-end library in which each instance holds a slot number taken from
 * a shared static pool. That slot is passed to every native call and returned to the pool on close
 * or on a failed init. The constructor initializes the native slot from a configuration file, then
 * sizes float staging buffers from the slot's channel counts and block sizes. The process method
 * converts the caller's doubles through those buffers. Once the slot is returned, afeid is -1 and
 * every public method does nothing or returns null, 0 or false.
 */
package cc.mellatro.afe;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The AFE (Advanced Front-End) tool.
 */
public class AFE {
	private static final String LIB_AFE_NAME = "mellatro";

	/**
	 * Shared by all instances; allocate and recycle are synchronized on it, so constructors
	 * running at the same time draw distinct slot ids.
	 */
	private static IDAllocator ID_ALLOC;
	/**
	 * Native slot id, between 0 and maxNumInstances()-1 while open; recycle sets it to -1, which
	 * is the value every public method checks first.
	 */
	private int afeid;
	private float[] bufin, bufout;

	private static native int maxNumInstances();
	private native int init(int afeid, String confpath);
	private native void free(int afeid);
	private native String version(int afeid);
	private native String licenceInfo(int afeid);
	private native int numIns(int afeid);
	private native int numOuts(int afeid);
	private native int blockSizeIn(int afeid);
	private native int blockSizeOut(int afeid);
	private native int delay(int afeid);
	private native void lockBeam(int afeid, int idx, float look);
	private native void unlockBeam(int afeid, int idx);
	private native boolean isBeamLocked(int afeid, int idx);
	private native float getLook(int afeid, int idx);
	private native void setLook(int afeid, int idx, float look);
	private native void process(int afeid, float[] datain, float[] dataout);
	private native float estimateDOA(int afeid, int srcidx);
	private native void clearSSL(int afeid);
	private native float volume(int afeid, int mode);
	private native float targetProb(int afeid, int mode);

	static {
		// The library has to be loaded before the allocator is built, because the allocator's
		// constructor calls the native maxNumInstances.
		System.loadLibrary(LIB_AFE_NAME);
		ID_ALLOC = new IDAllocator();
	}

	public AFE(File confpath) throws IOException {
		// The slot is taken before init, so a failing init returns it before it throws.
		afeid = ID_ALLOC.allocate();
		int retcode = init(afeid, confpath.getAbsolutePath());
		if (retcode != 0) {
			ID_ALLOC.recycle(this);
			throw new IOException("Failed to initialize AFE, return code: " + retcode);
		}
		// Buffers hold one block across all channels, so 4 inputs with a block of 160 give 640
		// floats; process fills bufin and copies out bufout by exactly these lengths.
		bufin = new float[numIns() * blockSizeIn()];
		bufout = new float[numOuts() * blockSizeOut()];
	}
	/**
	 * A second call returns early, since recycle has already left afeid at -1.
	 */
	public void close() {
		if (afeid < 0) return;
		free(afeid);
		ID_ALLOC.recycle(this);
	}
	public String version() {
		if (afeid < 0) return null;
		return version(afeid);
	}
	public String licenceInfo() {
		if (afeid < 0) return null;
		return licenceInfo(afeid);
	}
	public int numIns() {
		if (afeid < 0) return 0;
		return numIns(afeid);
	}
	public int numOuts() {
		if (afeid < 0) return 0;
		return numOuts(afeid);
	}
	public int blockSizeIn() {
		if (afeid < 0) return 0;
		return blockSizeIn(afeid);
	}
	public int blockSizeOut() {
		if (afeid < 0) return 0;
		return blockSizeOut(afeid);
	}
	public int delay() {
		if (afeid < 0) return 0;
		return delay(afeid);
	}
	public void lockBeam(int idx, double look) {
		if (afeid < 0) return;
		lockBeam(afeid, idx, (float)look);
	}
	public void unlockBeam(int idx) {
		if (afeid < 0) return;
		unlockBeam(afeid, idx);
	}
	public boolean isBeamLocked(int idx) {
		if (afeid < 0) return false;
		return isBeamLocked(afeid, idx);
	}
	public double getLook(int idx) {
		if (afeid < 0) return 0;
		return getLook(afeid, idx);
	}
	public void setLook(int idx, double look) {
		if (afeid < 0) return;
		setLook(afeid, idx, (float)look);
	}
	/**
	 * datain needs at least numIns()*blockSizeIn() values, and dataout, when given, at least
	 * numOuts()*blockSizeOut(); values are narrowed to float on the way in. A null dataout passes
	 * null to the native side and skips the copy back.
	 */
	public void process(double[] datain, double[] dataout) {
		if (afeid < 0) return;
		for (int i = 0; i < bufin.length; i ++) bufin[i] = (float)datain[i];
		float[] fout = null;
		if (dataout != null) fout = bufout;

		process(afeid, bufin, fout);

		if (dataout != null) {
			for (int i = 0; i < fout.length; i ++) dataout[i] = fout[i];
		}
	}
	public double estimateDOA(int srcidx) {
		if (afeid < 0) return 0;
		return estimateDOA(afeid, srcidx);
	}
	public void clearSSL() {
		if (afeid < 0) return;
		clearSSL(afeid);
	}
	public double volume(int mode) {
		if (afeid < 0) return 0;
		return volume(afeid, mode);
	}
	public double targetProb(int mode) {
		if (afeid < 0) return 0;
		return targetProb(afeid, mode);
	}
	/**
	 * After close, version and licence come back null, so those lines read "null".
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("The AFE (Advanced Front-End) tool. Example Acoustics Inc.\n");
		s.append("Version: "+version()+"\n");
		s.append("Licence: "+licenceInfo()+"\n");
		return s.toString();
	}

	/**
	 * Pool of free native slot ids, filled with 0 to maxNumInstances()-1 when the class loads.
	 */
	private static class IDAllocator implements Serializable {
		private static final long serialVersionUID = -1672150292945822557L;
		private Set<Integer> avaids;

		public IDAllocator() {
			avaids = new HashSet<Integer>();
			for (int i = 0; i < maxNumInstances(); i ++) {
				avaids.add(new Integer(i));
			}
		}
		/**
		 * Takes whichever id the HashSet iterator yields first; when the pool is empty it throws
		 * rather than waiting for a slot to be freed.
		 */
		public synchronized int allocate() {
			if (avaids.isEmpty()) {
				throw new RuntimeException("Maximum no. of AFE instances reached: "+maxNumInstances());
			}
			Iterator<Integer> it = avaids.iterator();
			Integer id = it.next();
			it.remove();
			return id;
		}
		/**
		 * Puts the instance's id back in the pool and marks the instance closed by setting its id
		 * to -1.
		 */
		public synchronized void recycle(AFE afe) {
			avaids.add(new Integer(afe.afeid));
			afe.afeid = -1;
		}
	}
	public static void main(String[] args) throws IOException {
		AFE afe = new AFE(new File("D:/data/conf/example_store_mode.conf"));
		System.out.println(afe);
		afe.close();
	}
}
