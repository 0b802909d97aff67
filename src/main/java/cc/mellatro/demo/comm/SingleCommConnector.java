/*
 * Runs one audio call over a Connection with two threads. InputThread reads samples from the
 * network and plays them; OutputThread reads captured samples and sends them. The capture and
 * playback lines come from CommConnector, chosen by the capture type. close only clears the
 * running flags: each thread finishes its current block and closes its own line, and the input
 * thread then fires clientDisconnected, where listeners close the socket. An error or end of
 * stream in either thread calls close, so both directions stop together.
 */
package cc.mellatro.demo.comm;

import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public class SingleCommConnector extends CommConnector {

	private static final long serialVersionUID = -8437622825673411715L;
	
	/**
	 * Each pass of either thread moves up to this many samples.
	 */
	private static final int VQE_BLOCK_SIZE = 160;
	
	private Connection conn;
	
	private InputThread inth;
	private OutputThread outth;
	
	public SingleCommConnector(boolean isserver, CaptureType ctype, 
			Connection conn) throws LineUnavailableException, IOException {
		super(isserver, ctype);
		this.conn = conn;
		
		inth = new InputThread();
		outth = new OutputThread();
		
		inth.start();
		outth.start();
	}

	public void close() throws IOException {
		if (inth != null) inth.close();
		if (outth != null) outth.close();
	}
	
	private class InputThread extends Thread {
		
		private SignalSource network;
		private SignalSink playback;
		/**
		 * volatile so the loop sees the flag when close clears it from another thread.
		 */
		private volatile boolean running = true;
		
		public InputThread() throws LineUnavailableException {
			network = conn.signalSource();
			playback = playbackSink();
		}
		
		public void run() {
			double[] buffer = new double[VQE_BLOCK_SIZE];
			while (running) {
				try {
					int count = network.readSamples(buffer);
					// A count of zero or less counts as end of stream and takes the same path as
					// an error.
					if (count <= 0) throw new EOFException();
					playback.writeSamples(buffer, 0, count);
				} catch (Exception e) {
					try {
						// Closes the whole connector, so the output thread stops as well; this
						// loop ends on its next check.
						SingleCommConnector.this.close();
					} catch (IOException e1) {
					}
				}
			}
			
			try {
				playback.close();
			} catch (IOException e) {
			}
			
			// Only the input thread fires this, so each call sends its listeners one disconnect
			// event.
			fireClientDisconnected(new ConnectionEvent(conn));
		}
		
		public void close() throws IOException {
			running = false;
		}
	}
	
	private class OutputThread extends Thread {
		
		private SignalSource capture;
		private SignalSink network;
		private volatile boolean running = true;
		
		public OutputThread() throws LineUnavailableException, IOException {
			capture = captureSource();
			network = conn.signalSink();
		}
		
		public void run() {
			double[] buffer = new double[VQE_BLOCK_SIZE];
			while (running) {
				try {
					int count = capture.readSamples(buffer);
					if (count <= 0) throw new EOFException();
					network.writeSamples(buffer, 0, count);
				} catch (Exception e) {
					try {
						SingleCommConnector.this.close();
					} catch (IOException e1) {
					}
				}
			}
			
			try {
				// Only the capture line is closed here; the network sink closes with the
				// Connection.
				capture.close();
			} catch (IOException e) {
			}
		}
		
		public void close() throws IOException {
			running = false;
		}
	}

}
