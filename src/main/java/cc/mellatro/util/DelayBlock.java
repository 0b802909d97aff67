package cc.mellatro.util;

import java.io.Serializable;

/**
 * A pure delay in front of a convolution block.
 */
public class DelayBlock implements Serializable {
	private static final long serialVersionUID = 2484016738071451346L;

	private double[] ring;
	private int idx = 0;
	private ConvBlock next;

	/**
	 * @param delay delay in samples, 0 for none
	 * @param next the delayed block
	 */
	public DelayBlock(int delay, ConvBlock next) {
		// A delay of 0 gives an empty ring, and process then passes each sample straight through.
		this.ring = new double[delay];
		this.next = next;
	}

	public ConvBlock next() {
		return next;
	}

	/**
	 * Feeds the sample delayed by the given number of samples to the next block.
	 */
	public void process(double sample, double[] frameout) {
		if (ring.length > 0) {
			// The oldest slot is read before it is overwritten. The ring starts at zero, so the
			// first delay outputs are 0.
			double delayed = ring[idx];
			ring[idx] = sample;
			if (++idx >= ring.length) idx = 0;
			sample = delayed;
		}
		next.process(sample, frameout);
	}
}
