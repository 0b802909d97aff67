/*
 * Direct time-domain FIR convolution: each process call stores one input sample in a circular
 * history shared by all channels, then writes one output per channel, the dot product of that
 * history (newest first) with that channel's coefficients. Filters are loaded with setFilter,
 * zero-padded to the block size, and delay reports no latency.
 */
package cc.mellatro.util;

import cc.mellatro.blas.BLAS;

/**
 * An ordinary time-domain block for FIR filter.
 *
 */
public class TDConvBlock implements ConvBlock {
    private static final long serialVersionUID = 6674817491302417650L;
    
    private double[][] tdf;
    private double[] tds;
    private int bufidx = 0;

    public TDConvBlock(int numchs, int size) {
        tdf = new double[numchs][size];
        tds = new double[size];
    }

    @Override
    public int numChannels() {
        return tdf.length;
    }
    
    @Override
    public int size() {
        return tds.length;
    }

    @Override
    public int delay() {
        return 0;
    }

    @Override
    public double[] getFilter(int chidx) {
        return tdf[chidx];
    }

    @Override
    public void setFilter(int chidx, double[] filter, int offset) {
        // Zeros the tail when fewer than size coefficients follow offset, e.g. two coefficients in
        // a size-4 block clear indices 2 and 3.
        for (int i = filter.length-offset; i < size(); i++)
            tdf[chidx][i] = 0;
        System.arraycopy(filter, 
                offset, 
                tdf[chidx], 
                0, 
                Math.min(size(), filter.length-offset));
    }

    @Override
    public void process(double sample, double[] frameout) {
        tds[bufidx] = sample;
        // Process each channel
        for (int chidx = 0; chidx < numChannels(); chidx++) {
            double val = 0;
            // Walks backwards from the newest sample, so coefficient count multiplies the sample
            // from count steps ago.
            int ii = bufidx;
            for (int count = 0; count < size(); count++) {
                val += tds[ii]*tdf[chidx][count];
                if (--ii < 0) ii = size()-1;
            }
            frameout[chidx] = val;
        }
        // Advanced only after every channel has used the same history.
        if (++bufidx >= size()) bufidx = 0;
    }
    
    public static void main(String[] args) {
        TDConvBlock block = new TDConvBlock(2, 4);
        block.setFilter(0, new double[]{1,2,3,4}, 0);
        block.setFilter(1, new double[]{4,3,2,1}, 0);
        double[] frameout = new double[block.numChannels()];
        // At i=3 channel 0 gives 3*1+2*2+1*3+0*4=10.
        for (int i = 0; i < 10; i++) {
            block.process(i, frameout);
            BLAS.println(frameout);
        }
    }
}
