/*
 * Carries the Connection that a connect or disconnect notice is about.
 */
package cc.mellatro.demo.comm;

import java.io.Serializable;

public class ConnectionEvent implements Serializable {

	private static final long serialVersionUID = -6264565788296766619L;
	
	private Connection conn;

	public ConnectionEvent(Connection conn) {
		this.conn = conn;
	}
	
	public Connection connection() {
		return conn;
	}
	
}
