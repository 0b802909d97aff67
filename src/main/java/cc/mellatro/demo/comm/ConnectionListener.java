/*
 * Callbacks for a client connection opening and closing, fired through ConnectionAdapter.
 */
package cc.mellatro.demo.comm;

public interface ConnectionListener {
	
	public void clientConnected(ConnectionEvent e);
	
	public void clientDisconnected(ConnectionEvent e);
	
}
