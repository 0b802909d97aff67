/*
 * Passes frames through from another source and throws EOFException once maxframes frames have
 * been read, even if the source has more.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;

/**
 * 限制帧数的信号源，读满指定帧数后结束
 */
public class LimitedSource extends SignalSource {
	private static final long serialVersionUID = 8316602540963187406L;

	private SignalSource source;
	private long maxframes;
	private long frameidx = 0;

	/**
	 * 构造限长信号源
	 * @param source 信号源
	 * @param maxframes 最大帧数
	 */
	public LimitedSource(SignalSource source, long maxframes) {
		this.source = source;
		this.maxframes = maxframes;
	}

	@Override
	public int numChannels() {
		return source.numChannels();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		if (frameidx >= maxframes) throw new EOFException();
		source.readFrame(frame);
		// The count rises only after a successful read, so an EOFException from a shorter source
		// passes through unchanged; a maxframes of 0 or less ends at once.
		frameidx++;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
