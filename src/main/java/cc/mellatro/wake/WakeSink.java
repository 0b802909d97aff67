/*
 * Abstract SignalSink that keeps wake listeners without duplicates, notifies them with a
 * WakeEvent, and leaves the wake word to subclasses.
 */
package cc.mellatro.wake;

import cc.mellatro.sio.SignalSink;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class WakeSink extends SignalSink {

    private Set<WakeListener> listeners = new LinkedHashSet<>();

    public abstract String wakeWord();

    public void addWakeListener(WakeListener listener) {
        listeners.add(listener);
    }

    public boolean removeWakeListener(WakeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Returns the live set itself, so changes made through it affect later fires.
     */
    public Set<WakeListener> wakeListeners() {
        return listeners;
    }

    public void fireProcessWaked(WakeEvent event) {
        // Runs in registration order; an exception from one listener skips the rest.
        for (WakeListener listener : listeners) {
            listener.processWaked(event);
        }
    }
}
