/*
 * Wraps an accepted socket as a mono 16-bit PCM signal source and sink over its streams, so the
 * call code reads and writes samples instead of bytes. close shuts the source, then the sink, then
 * the socket.
 */
package cc.mellatro.demo.comm;

import cc.mellatro.sio.PCMSink;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Connection implements Serializable {
	
	private static final long serialVersionUID = -5872225924796941920L;
	
	private static final int NBITS = 16;
	
	private java.net.Socket socket;
	private InputStream sin;
	private OutputStream sout;
	private SignalSource ssource;
	private SignalSink ssink;
	
	public Connection(java.net.Socket socket) throws IOException {
		this.socket = socket;
		sin = socket.getInputStream();
		sout = socket.getOutputStream();
		// One channel, NBITS bits per sample, the same format in both directions.
		ssource = new PCMSource(NBITS, 1, sin);
		ssink = new PCMSink(NBITS, 1, sout);
	}

	public void close() throws IOException {
		ssource.close();
		ssink.close();
		socket.close();
	}

	public java.net.Socket socket() {
		return socket;
	}
	
	public SignalSource signalSource() {
		return ssource;
	}
	
	public SignalSink signalSink() {
		return ssink;
	}
	
	/**
	 * Gives the count of bytes the socket's input stream reports as readable without blocking.
	 */
	public int availableFrames() throws IOException {
		return sin.available();
	}
	
	/**
	 * Shows the socket's address and ports; the server's participant list displays this text.
	 */
	public String toString() {
		return socket.toString();
	}
}
