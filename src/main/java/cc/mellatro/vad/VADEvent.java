/*
 * Holds one VAD result, a status with start and stop sample indices, and reports both indices
 * shifted by a settable offset.
 */
package cc.mellatro.vad;

import java.io.Serializable;

/**
 * VAD结果
 * 
 *
 */
public class VADEvent implements Serializable {

	private static final long serialVersionUID = 7035210975658937033L;
	private VADStatus status;
	private long startidx, stopidx;
	/**
	 * Added by both index accessors and toString: startidx 100 with offset 4000 reports 4100,
	 * while the stored fields stay as given.
	 */
	private long offset = 0;

	public VADEvent(VADStatus status, long startidx, long stopidx) {
		this.status = status;
		this.startidx = startidx;
		this.stopidx = stopidx;
	}

	public VADStatus vadStatus() {
		return status;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long voiceStartIndex() {
		return startidx + offset;
	}

	public long voiceStopIndex() {
		return stopidx + offset;
	}

	@Override
	public String toString() {
		return status + ": [" + voiceStartIndex() + ", " + voiceStopIndex() + "]";
	}

}
