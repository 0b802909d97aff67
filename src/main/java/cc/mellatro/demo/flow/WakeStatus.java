/*
 * Abstract workflow stage that takes wake listeners and reports its wake word; WakeWordSaver
 * forwards these calls to a wake sink.
 */
package cc.mellatro.demo.flow;

import cc.mellatro.wake.WakeListener;

import java.util.Set;

public abstract class WakeStatus extends WorkFlowStatus {

	public abstract void addWakeListener(WakeListener l);

	public abstract boolean removeWakeListener(WakeListener l);

	public abstract Set<WakeListener> wakeListeners();

	public abstract String wakeWord();

}
