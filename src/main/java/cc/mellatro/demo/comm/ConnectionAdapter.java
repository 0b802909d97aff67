/*
 * Keeps a set of ConnectionListener objects and forwards each connect or disconnect event to each
 * one, in the order they were added. The LinkedHashSet ignores a repeated add, so a listener gets
 * each event only once.
 */
package cc.mellatro.demo.comm;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectionAdapter implements Serializable {

	private static final long serialVersionUID = -5227923468526088619L;
	
	private Set<ConnectionListener> listeners = new LinkedHashSet<ConnectionListener>();
	
	public void addConnectionListener(ConnectionListener l) {
		listeners.add(l);
	}
	
	public boolean removeConnectionListener(ConnectionListener l) {
		return listeners.remove(l);
	}
	
	public Set<ConnectionListener> connectionListeners() {
		// Returns the live set, so changes made through it change who gets events.
		return listeners;
	}
	
	public void fireClientConnected(ConnectionEvent e) {
		// Listeners run one after another on the caller's thread; an exception from one stops the
		// rest.
		for (ConnectionListener l : listeners) {
			l.clientConnected(e);
		}
	}
	
	public void fireClientDisconnected(ConnectionEvent e) {
		for (ConnectionListener l : listeners) {
			l.clientDisconnected(e);
		}
	}
}
