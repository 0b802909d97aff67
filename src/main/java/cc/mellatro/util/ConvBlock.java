package cc.mellatro.util;

import java.io.Serializable;

/**
 * A single-input multi-output FIR filter block that processes one sample at a time.
 */
public interface ConvBlock extends Serializable {

	/** Number of output channels. */
	int numChannels();

	/** Filter length in taps. */
	int size();

	/** Processing latency in samples. */
	int delay();

	/** The live taps of a channel. */
	double[] getFilter(int chidx);

	/**
	 * Copies filter[offset .. offset+size-1] into the taps of a channel, zeroing taps past the end
	 * of filter.
	 */
	void setFilter(int chidx, double[] filter, int offset);

	/**
	 * Pushes one input sample and writes one output per channel.
	 */
	void process(double sample, double[] frameout);
}
