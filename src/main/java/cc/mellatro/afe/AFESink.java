/*
 * Adapts the native front end to the sink interface. Frames written one at a time are packed into
 * an interleaved input block. Each time a full block is gathered, it is processed and the output
 * block is unpacked into frames for an optional downstream sink. Without a downstream sink, blocks
 * are still processed, and their results can be queried through the delegating methods. Closing
 * releases the native slot first, then the downstream sink.
 */
package cc.mellatro.afe;

import cc.mellatro.sio.SelectedSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Use the AFE algorithm as a sink, so it can be inserted into the pipeline and connected to an (optional) sink. 
 */
public class AFESink extends SignalSink {
	private SignalSink afesink;
	private double[] afeframe;
	private AFE afe;
	/**
	 * datain holds one input block, frame by frame. afeout stays null when there is no downstream
	 * sink, which makes AFE.process skip its output copy.
	 */
	private double[] datain, afeout;
	/**
	 * frameidxin counts the frames gathered for the current block, from 0 up to blocksizein.
	 */
	private int frameidxin, blocksizein, blocksizeout;

	private AFESink(AFE afe, SignalSink afesink) {
		afeout = null;
		frameidxin = 0;

		this.afe = afe;
		this.afesink = afesink;

		// The AFE is closed before throwing because the caller never receives it, and its native
		// slot would otherwise stay taken.
		if (afesink != null && afesink.numChannels() != afe.numOuts()) {
			String msg = "No. of AFE channels not match: "+afesink.numChannels()+", "+afe.numOuts();
			afe.close();
			throw new IllegalArgumentException(msg);
		}

		blocksizein = afe.blockSizeIn();
		blocksizeout = afe.blockSizeOut();

		datain = new double[afe.numIns() * blocksizein];
		if (afesink != null) {
			afeout = new double[afe.numOuts() * blocksizeout];
			afeframe = new double[afe.numOuts()];
		}		
	}
	public AFESink(File confpath, SignalSink afesink) throws IOException {
		this(new AFE(confpath), afesink);
	}
	/**
	 * Builds the AFE from the configuration that the parameters name (path_array); that
	 * configuration decides the number of beams, the AFE outputs, and the sink takes the first of
	 * them, as many as it has channels.
	 */
	public AFESink(SignalSink afesink, AFEParams params, int numbeams) throws IOException {
		this(new AFE(params.arrayPath()), afesink, afesink.numChannels());
	}
	private AFESink(AFE afe, SignalSink afesink, int numbeams) {
		// Wraps the downstream sink in a SelectedSink over all AFE outputs, using beam indices 0
		// to numbeams-1; the main constructor then checks this wrapper's channel count against
		// numOuts().
		this(afe, new SelectedSink(afe.numOuts(), afesink, firstBeams(numbeams)));
	}
	/**
	 * For example, 3 gives {0, 1, 2}.
	 */
	private static int[] firstBeams(int numbeams) {
		int[] beams = new int[numbeams];
		for (int b = 0; b < numbeams; b ++) beams[b] = b;
		return beams;
	}

	public int numChannels() {
		return afe.numIns();
	}
	public int numOuts() {
		return afe.numOuts();
	}

	/**
	 * Sample m of a frame goes to datain[numChannels*frameidxin+m]. With 2 inputs and a block of
	 * 3, frames 0, 1 and 2 fill indices 0-1, 2-3 and 4-5, and the third frame triggers processing.
	 * Output is read back the same way: numOuts values per frame, blocksizeout frames per block.
	 * Fewer frames than a full block stay buffered, and neither flush nor close processes them.
	 */
	public void writeFrame(double[] frame) throws IOException {
		for (int m = 0; m < numChannels(); m ++) datain[numChannels()*frameidxin+m] = frame[m];
		frameidxin ++;
		if (frameidxin >= blocksizein) {
			afe.process(datain, afeout);
			if (afesink != null) {
				for (int t = 0; t < blocksizeout; t ++) {
					for (int m = 0; m < afe.numOuts(); m ++) {
						afeframe[m] = afeout[afe.numOuts()*t+m];
					}
					afesink.writeFrame(afeframe);
				}
			}
			frameidxin = 0;
		}
	}
	public void flush() throws IOException {
		if (afesink != null) afesink.flush();
	}
	/**
	 * The AFE is released first; after that, the delegating getters return its closed defaults.
	 */
	public void close() throws IOException {
		afe.close();
		if (afesink != null) afesink.close();
	}

	public String version() {
		return afe.version();
	}
	public String licenceInfo() {
		return afe.licenceInfo();
	}
	public double getLook(int idx) {
		return afe.getLook(idx);
	}
	public void setLook(int idx, double look) {
		afe.setLook(idx, look);
	}
	public double estimateDOA(int srcidx) {
		return afe.estimateDOA(srcidx);
	}
	public void clearSSL() {
		afe.clearSSL();
	}
	public int delay() {
		return afe.delay();
	}
	public double volume(int mode) {
		return afe.volume(mode);
	}
	public double targetProb(int mode) {
		return afe.targetProb(mode);
	}
	public void lockBeam(int idx, double look) {
		afe.lockBeam(idx, look);
	}
	public void unlockBeam(int idx) {
		afe.unlockBeam(idx);
	}
	public boolean isBeamLocked(int idx) {
		return afe.isBeamLocked(idx);
	}

	/**
	 * Reads at most one input block per channel at a time and hands it to writeSamples; the loop
	 * stops when readSamples returns 0 or less.
	 */
	public void process(SignalSource source) throws IOException {
		if (source.numChannels() != numChannels()) {
			throw new IllegalArgumentException("No. of channels not match: "+source.numChannels()+", "+numChannels());
		}

		double[][] buffer = new double[source.numChannels()][afe.blockSizeIn()];
		int count = 0;
		while ((count = source.readSamples(buffer)) > 0) {
			writeSamples(buffer, 0, count);
		}
	}
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
		throw new Error("Unresolved compilation problems: \n\tparams cannot be resolved to a variable\n\tAFEParams cannot be resolved to a type\n\tparams cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tAFE_MODE cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\tsink cannot be resolved to a variable\n\tparams cannot be resolved to a variable\n\taecy cannot be resolved to a variable\n\tbuffer cannot be resolved to a variable\n\tbuffer cannot be resolved to a variable\n\tsink cannot be resolved\n\tbuffer cannot be resolved to a variable\n\tsink cannot be resolved\n\tsink cannot be resolved\n");
	}
}
