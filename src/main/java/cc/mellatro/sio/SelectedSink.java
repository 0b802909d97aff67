package cc.mellatro.sio;

import java.io.IOException;

/**
 * A sink that forwards selected channels of the written data to another sink.<br>
 * 
 * <p>It is also a conversion class which forwards data from one sink that has various channels to another sink.  
 * 
 */
public class SelectedSink extends SignalSink {

	private int numchs;
	private SignalSink dest;
	private int[] chidx;
	private double[] destframe;
	
	/** 
	 * Constructs a selected sink with output.
	 * @param numchs Number of channels
	 * @param dest   Output sink
	 * @param chidx  Selected channel index
	 */
	public SelectedSink(int numchs, SignalSink dest, int... chidx) {
	    // Sets chidx before setSignalSink, which checks dest against chidx.length.
	    this(numchs, chidx);
	    setSignalSink(dest); 
	}
	
	/**
	 * Constructs a selected sink.
	 * @param numchs Number of channels
	 * @param chidx  Selected channel index
	 */
	public SelectedSink(int numchs, int... chidx) {
	    // numchs is the input width. The entries of chidx are not checked against it; an index out
	    // of range fails only when a frame is written.
	    this.numchs = numchs;
        this.chidx = chidx;
        // One reused output frame, sized by the number of selected channels, so the same index may
        // appear twice.
        destframe = new double[chidx.length];
	}
	
	/**
	 * Returns the linked signal sink. 
	 * @return the linked signal sink, null if not exists
	 */
	public SignalSink getSignalSink() { return dest; }
	
	/**
	 * Sets the signal sink for writing selected channels.
	 * @param dest Destination sink
	 */
	public void setSignalSink(SignalSink dest) {
		// The destination width must equal the number of selected indices, e.g. chidx {0,2} needs
		// a 2-channel sink.
		if (dest.numChannels()!=chidx.length) 
			throw new IllegalArgumentException("Output channel number not match: "+dest.numChannels()+", "+chidx.length);
		this.dest = dest;
	}
	
	/**
	 * Returns the number of channels. 
	 */
	public int numChannels() { return numchs; }
	
	/**
	 * Writes selected channels of the sample frame data.
	 * @param frame Sample frame
	 * @exception IOException Error raised by the output signal sink
	 */
	public void writeFrame(double[] frame) throws IOException { 
		// Needs a destination already set; dest starts out null, so this throws when only the
		// two-argument constructor was used.
		for (int m=0; m<dest.numChannels(); m++) destframe[m] = frame[chidx[m]];
		dest.writeFrame(destframe);
	}

	/**
	 * Flushes the output sink.
	 */
	public void flush() throws IOException { dest.flush(); }

	/**
	 * Closes the output sink.
	 */
	public void close() throws IOException { dest.close(); }

}
