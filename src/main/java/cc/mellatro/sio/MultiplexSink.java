/*
 * Writes, flushes and closes several sinks in their given order, passing each the same frame
 * array, and acts as one sink with their common channel count.
 */
package cc.mellatro.sio;

import java.io.IOException;

/**
 * 将每帧依次写入多个通道数相同的信号输出
 */
public class MultiplexSink extends SignalSink {
	private static final long serialVersionUID = 4800693587826806858L;

	private SignalSink[] sinks;

	/**
	 * 构造复用输出
	 * @param sinks 信号输出，通道数必须相同
	 */
	public MultiplexSink(SignalSink... sinks) {
		// Each sink is compared with the first; with no sinks the constructor passes, but
		// numChannels then throws ArrayIndexOutOfBoundsException.
		for (SignalSink s : sinks)
			if (s.numChannels() != sinks[0].numChannels())
				throw new IllegalArgumentException("Channel number not match: " + s.numChannels() + ", " + sinks[0].numChannels());
		this.sinks = sinks;
	}

	@Override
	public int numChannels() {
		return sinks[0].numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		// An exception from one sink stops the loop, so later sinks miss that frame.
		for (SignalSink s : sinks) s.writeFrame(frame);
	}

	@Override
	public void flush() throws IOException {
		for (SignalSink s : sinks) s.flush();
	}

	@Override
	public void close() throws IOException {
		for (SignalSink s : sinks) s.close();
	}
}
