package cc.mellatro.demo.flow;

import cc.mellatro.sio.SignalSink;

public abstract class WorkFlowStatus extends SignalSink
{
	/**
	 * The value stays null until a setter supplies a counter; callers must handle the unset case.
	 */
	private GlobalFrameCounter counter = null;

	public GlobalFrameCounter getGlobalFrameCounter() { return counter; }

	public void setGlobalFrameCounter(GlobalFrameCounter counter) { this.counter = counter; }

	/**
	 * Returns the index of the current frame.
	 * @return  The index of the current frame.
	 */
	public abstract long frameIndex();
}
