/*
 * Reads one frame from each source into that source's own buffer and lays the buffers side by
 * side; sources of 2 and 1 channels give [a0, a1, b0].
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;

/**
 * 将多个信号源的通道依次并列成一个多通道信号源，任一信号源结束即结束
 */
public class SignalMixer extends SignalSource {
	private static final long serialVersionUID = -6986244112779993035L;

	private SignalSource[] sources;
	private double[][] frames;
	private int numchs = 0;

	/**
	 * 构造信号合并源
	 * @param sources 信号源
	 */
	public SignalMixer(SignalSource... sources) {
		this.sources = sources;
		frames = new double[sources.length][];
		for (int i = 0; i < sources.length; i++) {
			frames[i] = new double[sources[i].numChannels()];
			numchs += frames[i].length;
		}
	}

	@Override
	public int numChannels() {
		return numchs;
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		// m is the offset of source i's first channel. When a source throws EOFException, the
		// sources before it have already moved on one frame.
		for (int i = 0, m = 0; i < sources.length; m += frames[i].length, i++) {
			sources[i].readFrame(frames[i]);
			System.arraycopy(frames[i], 0, frame, m, frames[i].length);
		}
	}

	@Override
	public void close() throws IOException {
		for (SignalSource s : sources) s.close();
	}
}
