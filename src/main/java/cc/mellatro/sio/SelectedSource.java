/*
 * Reads a full frame from the wrapped source into its own buffer and copies out the chosen
 * channels; indices may repeat or be reordered, so chidx {2, 0} gives [x2, x0].
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;

/**
 * 选择信号源的指定通道，按给定顺序输出
 */
public class SelectedSource extends SignalSource {
	private static final long serialVersionUID = -4394569787640131807L;

	private SignalSource source;
	private int[] chidx;
	private double[] inner;

	/**
	 * 构造通道选择信号源
	 * @param source 信号源
	 * @param chidx 选择的通道序号
	 */
	public SelectedSource(SignalSource source, int... chidx) {
		this.source = source;
		this.chidx = chidx;
		this.inner = new double[source.numChannels()];
	}

	@Override
	public int numChannels() {
		return chidx.length;
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		source.readFrame(inner);
		// An index outside the source's channels throws ArrayIndexOutOfBoundsException here, not
		// in the constructor.
		for (int i = 0; i < chidx.length; i++) frame[i] = inner[chidx[i]];
	}

	/**
	 * 关闭被选择的信号源
	 */
	@Override
	public void close() throws IOException {
		source.close();
	}
}
