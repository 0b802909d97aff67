package cc.mellatro.util;

import cc.mellatro.blas.BLAS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Long finite-impulse response digital filter based on frequency domain
 * 
 * <p>FIR digital filter is easy implemented in time domain by direct time-discrete convolution. 
 * The computation complexity grows with the length of the filter. 
 * To achieve better efficiency, the long filter is split into multiple partitions 
 * for multichannel realtime processing: the first partition is convolved in time domain 
 * with a TDConvBlock, the following partitions in frequency domain with FDConvBlocks 
 * of growing length, each delayed to its position within the filter.</p>
 * 
 */
public class LongConv implements ConvBlock {

	private static final long serialVersionUID = -3504693597683403530L;
	
	/** Default base convolution block length */
	private static final int N = 64;
	
	private double[][] tdf;
	
	private DelayBlock[] blocks;
	
	private double[] tempframe;

	/**
	 * 
	 * @param numchs number of channels
	 * @param maxflen filter length
	 */
	public LongConv(int numchs, int maxflen) {
		int len = 0;
		int npow = N;
		int delay = 0;
		tdf = new double[numchs][maxflen];
		tempframe = new double[numchs];
		List<Integer> blenl = new ArrayList<Integer>();
		// The first block is time domain and twice the base length; the rest come in equal pairs
		// that double, e.g. maxflen 1000 gives 128, 64, 64, 128, 128, 256, 256, a total of 1024.
		len = N * 2;
		blenl.add(len);
		while (len < maxflen) {
			blenl.add(npow);
			len += npow;
			// The list stops as soon as the total covers maxflen, so it can end on a single block
			// of a pair; with maxflen at most 128 only the time-domain block exists.
			if (len >= maxflen) break;
			blenl.add(npow);
			len += npow;
			npow *= 2;
		}	
		blocks = new DelayBlock[blenl.size()];
		TDConvBlock tdb = new TDConvBlock(numchs, blenl.get(0));
		blocks[0] = new DelayBlock(0, tdb);
		delay += tdb.size();
		for (int i = 1; i < blocks.length; i++) {
			FDConvBlock fdb = new FDConvBlock(numchs, blenl.get(i));
			// Each frequency-domain block after the first is linked to the one before it.
			if (i > 1) fdb.setPrevious((FDConvBlock)blocks[i-1].next());
			// A block's own latency is subtracted so that its output starts exactly at its offset
			// within the filter.
			blocks[i] = new DelayBlock(delay-fdb.delay(), fdb);
			delay += fdb.size();
		}
	}
	
	@Override
	public int numChannels() {
		return tempframe.length;
	}
	
	@Override
	public int size() {
		return tdf[0].length;
	}
	
	@Override
	public int delay() {
		// Block 0 has no added delay, so the whole filter responds to the current sample.
		return 0;
	}
	
	@Override
	public double[] getFilter(int chidx) {
		return tdf[chidx];
	}
	
	@Override
	public void setFilter(int chidx, double[] filter, int offset) {
		// Taps past the end of the given filter are cleared so an older, longer filter leaves
		// nothing behind.
		for (int i = filter.length-offset; i < size(); i++) tdf[chidx][i] = 0.0;
		System.arraycopy(filter, offset, tdf[chidx], 0, Math.min(size(), filter.length-offset));
		offset = 0;
		// Each block receives the full tap array and an offset equal to the sum of the sizes of
		// the blocks before it, so together they cover the filter in order.
		for (int i = 0; i < blocks.length; i++) {
			blocks[i].next().setFilter(chidx, tdf[chidx], offset);
			offset += blocks[i].next().size();
		}		
	}
	
	public void setFilter(int chidx, double[] filter) {
		setFilter(chidx, filter, 0);
	}
	
	@Override
	public void process(double sample, double[] frameout) {
		// frameout is cleared before use and then holds the sum of every block's output; tempframe
		// is scratch space that each block overwrites.
		Arrays.fill(frameout, 0.0);
		for (int i = blocks.length-1; i >= 0; i--) {
			blocks[i].process(sample, tempframe);
			BLAS.add(tempframe, frameout, frameout);
		}
	}

	public static void main(String[] args) throws IOException {
		// With length 13 only the time-domain block is built.
		LongConv conv = new LongConv(2, 13);
		conv.setFilter(0, new double[] {1,2,3,4,5,6,7,8,9,10,11,12,13}, 0);
		conv.setFilter(1, new double[] {13,12,11,10,9,8,7,6,5,4,3,2,1}, 0);
		double[] frameout = new double[conv.numChannels()];
		for (int i = 0; i < 20; i++) {
			conv.process(i, frameout);
			BLAS.println(frameout);
		}
	}

}
