/*
 * Keeps the latest frames of a multichannel signal in a ring, tags each with a VAD status, and
 * hands back the latest utterance from it. Frames come in through writeFrame and VAD results
 * through vadStatusChanged, which stores the latest endpoints and status and retags buffered
 * frames from the latest endpoint on. A frame pushed out of the ring goes to the sink mapped to
 * its tag, if any; dumpUtterance and utteranceSource read the span sized by
 * bufferedUtteranceLength.
 */
package cc.mellatro.vad;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * VAD语句缓存器
 * 
 *
 */
public class VADUtteranceBuffer extends SignalSink implements VADListener {

	private static final long serialVersionUID = 1652636254140162295L;

	/**
	 * Indexed [channel][slot]; slot bidx is the next to write and also the oldest, holding frame
	 * bufferStartIndex().
	 */
	private double[][] buffer;
	private VADStatus[] status;
	private int bidx = 0;
	/**
	 * Absolute index of the newest frame, -1 before any write, so the start index begins at 1 -
	 * buffersize.
	 */
	private long bend = -1;

	private long pvstart = -1, pvstop = -1;
	private VADStatus pstatus = VADStatus.NO_VOICE;

	/**
	 * Sink per status for frames evicted with that tag; clframe is the scratch frame reused for
	 * each eviction.
	 */
	private Map<VADStatus, SignalSink> clmap = new HashMap<VADStatus, SignalSink>();
	private double[] clframe;

	public VADUtteranceBuffer(int numchs, int buffersize) {
		buffer = new double[numchs][buffersize];
		clframe = new double[numchs];
		status = new VADStatus[buffersize];
		Arrays.fill(status, VADStatus.NO_VOICE);
	}

	/**
	 * Copies samples, tags, pointers and endpoints from a buffer of the same shape; the sink map
	 * is not copied.
	 */
	public void copy(VADUtteranceBuffer another) {
		BLAS.copy(another.buffer, buffer);
		System.arraycopy(another.status, 0, status, 0, status.length);
		bidx = another.bidx;
		bend = another.bend;
		pvstart = another.pvstart;
		pvstop = another.pvstop;
		pstatus = another.pstatus;
	}

	public SignalSink getVADStatusSink(VADStatus s) {
		return clmap.get(s);
	}

	public void setVADStatusSink(VADStatus s, SignalSink sink) {
		clmap.put(s, sink);
	}

	public SignalSink removeVADStatusSink(VADStatus s) {
		return clmap.remove(s);
	}

	public int maxNumBufferedFrames() {
		return buffer[0].length;
	}

	@Override
	public int numChannels() {
		return buffer.length;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		// The slot about to be overwritten holds the oldest frame, so it goes to its tag's sink
		// before being lost.
		SignalSink clsink = clmap.get(status[bidx]);
		if (clsink != null) {
			for (int m = 0; m < numChannels(); m++) {
				clframe[m] = buffer[m][bidx];
			}
			clsink.writeFrame(clframe);
		}
		for (int m = 0; m < numChannels(); m++) {
			buffer[m][bidx] = frame[m];
		}
		status[bidx] = pstatus;
		if (++bidx >= maxNumBufferedFrames()) {
			bidx = 0;
		}
		bend++;
	}

	@Override
	public void flush() throws IOException {
		// nothing to do
	}

	@Override
	public void close() throws IOException {
		// nothing to do
	}

	@Override
	public void vadStatusChanged(VADEvent e) {
		updateEndPoints(e);
	}

	@Override
	public void voiceStartDetected(VADEvent e) {
		// do nothing!
	}

	@Override
	public void voiceStopDetected(VADEvent e) {
		// do nothing!
	}

	public void updateEndPoints(VADEvent e) {
		pvstart = e.voiceStartIndex();
		pvstop = e.voiceStopIndex();
		pstatus = e.vadStatus();

		// voice pause
		if (lastVADStatus() == VADStatus.VOICE_PAUSE && lastVoiceStopIndex() < lastVoiceStartIndex()) {
			// A pause whose stop is not after its start is treated as stopping at the newest
			// buffered frame.
			pvstop = bufferEndIndex();
		}

		// update status of the buffered frames from the latest end point on
		long fistart = Math.max(lastVoiceStartIndex(), lastVoiceStopIndex());
		// Example: ring of 10, bend 24, so bidx 5 and start index 15; with fistart 20, len is 5
		// and lbidx is (5 + 5) % 10 = 0, so slots 0 to 4, frames 20 to 24, are retagged. A fistart
		// past bend retags nothing.
		int len = (int) (bufferEndIndex() - fistart) + 1;
		int lbidx = (bidx + (int) (fistart - bufferStartIndex())) % maxNumBufferedFrames();
		for (int i = 0; i < len; i++) {
			status[lbidx] = e.vadStatus();
			lbidx++;
			if (lbidx >= maxNumBufferedFrames()) {
				lbidx = 0;
			}
		}

	}

	public long bufferStartIndex() {
		return bend - maxNumBufferedFrames() + 1;
	}

	public long bufferEndIndex() {
		return bend;
	}

	public long lastVoiceStartIndex() {
		return pvstart;
	}

	public long lastVoiceStopIndex() {
		return pvstop;
	}

	public VADStatus lastVADStatus() {
		return pstatus;
	}

	public boolean isBufferedUtteranceComplete() {
		if (lastVoiceStartIndex() >= bufferStartIndex() && lastVoiceStopIndex() <= bufferEndIndex()
				&& lastVoiceStopIndex() >= lastVoiceStartIndex()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without a stop after the start the span runs to the newest frame, else to the stop
	 * inclusive; with the ring at 15 to 24 and start 18, stop 22 gives 5 and stop -1 gives 7.
	 */
	public int bufferedUtteranceLength() {
		if (lastVoiceStartIndex() >= lastVoiceStopIndex()) {
			return (int) (bufferEndIndex() - Math.max(lastVoiceStartIndex(), bufferStartIndex())) + 1;
		} else {
			return (int) (lastVoiceStopIndex() - Math.max(lastVoiceStartIndex(), bufferStartIndex())) + 1;
		}
	}

	public long utteranceDelay() {
		return bufferEndIndex() - Math.max(lastVoiceStartIndex(), lastVoiceStopIndex());
	}

	public void dumpUtterance(SignalSink sink) throws IOException {
		double[] dumpframe = new double[numChannels()];
		// Maps the absolute start index, clamped to the oldest buffered frame like the length, to a
		// ring slot: slot bidx holds bufferStartIndex().
		int idx = (bidx + (int) (Math.max(lastVoiceStartIndex(), bufferStartIndex()) - bufferStartIndex())) % maxNumBufferedFrames();
		for (int i = 0; i < bufferedUtteranceLength(); i++) {
			for (int m = 0; m < numChannels(); m++) {
				dumpframe[m] = buffer[m][idx];
			}
			idx++;
			if (idx >= maxNumBufferedFrames()) {
				idx = 0;
			}
			sink.writeFrame(dumpframe);
		}
	}

	public SignalSource utteranceSource() throws IOException {
		return new UtteranceSource();
	}

	private class UtteranceSource extends SignalSource {

		private int idx, count = 0;
		private int uttlen;

		/**
		 * Start slot and length are fixed here, yet frames are read from the live ring, so later
		 * writes can replace unread frames.
		 */
		public UtteranceSource() {
			idx = (bidx + (int) (Math.max(lastVoiceStartIndex(), bufferStartIndex()) - bufferStartIndex())) % maxNumBufferedFrames();
			uttlen = bufferedUtteranceLength();
		}

		@Override
		public int numChannels() {
			return VADUtteranceBuffer.this.numChannels();
		}

		@Override
		public void close() throws IOException {
			// nothing to do
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			if (count >= uttlen) {
				throw new EOFException();
			}

			for (int m = 0; m < numChannels(); m++) {
				frame[m] = VADUtteranceBuffer.this.buffer[m][idx];
			}

			idx++;
			if (idx >= maxNumBufferedFrames()) {
				idx = 0;
			}
			count++;
		}
	}

}
