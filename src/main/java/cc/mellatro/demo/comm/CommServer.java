/*
 * A Swing window that listens on a TCP port, accepts one client at a time and runs an audio call
 * with it, capturing sound the way the selected radio button says. A background ListeningThread
 * accepts a socket, wraps it in a Connection and fires clientConnected through the
 * ConnectionAdapter, and that handler builds a SingleCommConnector into comm. The comm field is
 * the shared state: while it is non-null the listening thread waits on this window's monitor.
 * clientDisconnected and disconnect clear comm and notify, so the thread accepts again or ends.
 * startListening must run before any client can connect.
 */
package cc.mellatro.demo.comm;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The server is responsible for listening for coming connections.
 * After accepting a connection, it finds a capturing method and
 * creates {@link SingleCommConnector} to start a audio call.
 */
public class CommServer extends JFrame implements ConnectionListener {

	private static final long serialVersionUID = 8511188354087013728L;
	
	/**
	 * Non-null only while a server socket is open; startListening returns early on it, so a second
	 * press opens no second socket.
	 */
	private ListeningThread lth = null;
	private JButton blis;
	private JRadioButton bsystem;
	private JRadioButton b1mic0ref;
	private JRadioButton b1mic1ref;
	private JRadioButton b2mic1ref;
	private JRadioButton b7mic1ref;
	private JList<Connection> tl;
	private ConnectionAdapter connada;
	
	/**
	 * The current call; non-null means a call is running and the listening thread accepts no one
	 * else.
	 */
	private SingleCommConnector comm;
	
	public CommServer() {
		super("蓝桥科技通话演示程序 - 服务器端");
		initGUI();
		
		connada = new ConnectionAdapter();
		// This window is the only listener, so accept events go to clientConnected and the failure
		// path in clientConnected comes back to clientDisconnected.
		connada.addConnectionListener(this);
	}
	
	private void initGUI() {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Exits the whole JVM, which also ends the listening and call threads.
				System.exit(0);
			}
		});
		
		getContentPane().setLayout(new BorderLayout(5, 5));
		
		JPanel pctall = new JPanel();
		pctall.setLayout(new BorderLayout(5, 5));
		getContentPane().add(pctall, BorderLayout.NORTH);
		JPanel pctrl = new JPanel();
		pctrl.setLayout(new BoxLayout(pctrl, BoxLayout.X_AXIS));
		pctall.add(pctrl, BorderLayout.CENTER);
		JLabel pport = new JLabel(" Port: ");
		pctrl.add(pport);
		final JTextField tfport = new JTextField(20);
		tfport.setText("4499");
		pctrl.add(tfport);
		blis = new JButton("Listen");
		blis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					startListening(tfport.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(CommServer.this, ex, null, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pctrl.add(blis);
		JButton bdconn = new JButton("Disconnect");
		bdconn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					disconnect();
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(CommServer.this, e1, null, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pctrl.add(bdconn);
		
		JPanel psel = new JPanel();
		psel.setLayout(new BoxLayout(psel, BoxLayout.X_AXIS));
		pctall.add(psel, BorderLayout.SOUTH);
		bsystem = new JRadioButton("Without Array");
		bsystem.setToolTipText("Use system mic to capture sound.");
		psel.add(bsystem);
		b1mic0ref = new JRadioButton("Array (AEC Off)");
		b1mic0ref.setToolTipText("Use the disk array, but without AEC.");
		psel.add(b1mic0ref);
		b1mic1ref = new JRadioButton("Array (Mono)");
		b1mic1ref.setToolTipText("Use the disk array, 1 mic channel and 1 reference channel.");
		psel.add(b1mic1ref);
		b2mic1ref = new JRadioButton("Array (Stereo)");
		b2mic1ref.setToolTipText("Use the disk array, 2 mic channels and 1 reference channel.");
		psel.add(b2mic1ref);
		b7mic1ref = new JRadioButton("Array (All)");
		b7mic1ref.setToolTipText("Use the disk array, all mic channels and 1 reference channel.");
		psel.add(b7mic1ref);
		// Matches the fallback capture type in clientConnected.
		b7mic1ref.setSelected(true);
		
		// The group lets only one capture mode be selected at a time.
		ButtonGroup bselg = new ButtonGroup();
		bselg.add(bsystem);
		bselg.add(b1mic0ref);
		bselg.add(b1mic1ref);
		bselg.add(b2mic1ref);
		bselg.add(b7mic1ref);
		
		JPanel pclient = new JPanel();
		pclient.setBorder(new TitledBorder("Participants"));
		pclient.setLayout(new BorderLayout(5, 5));
		getContentPane().add(pclient, BorderLayout.CENTER);
		// Holds one entry per live call: clientConnected adds it and clientDisconnected removes
		// it.
		tl = new JList<Connection>(new DefaultListModel<Connection>());
		pclient.add(tl);
		
		setSize(600, 400);
		DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDisplayMode();
		// Centres the window, and Math.max keeps its corner on screen when it is larger than the
		// display; on a 1920x1080 display it goes to (660, 340).
		setLocation(Math.max((dmode.getWidth() - getWidth()) / 2, 0),
				Math.max((dmode.getHeight() - getHeight()) / 2, 0));
		setVisible(true);
	}
	
	/**
	 * Text that is not a number throws NumberFormatException, and a port in use throws
	 * IOException; either way lth stays null, the buttons stay enabled and the button handler
	 * shows the error.
	 */
	public void startListening(String sport) throws IOException, LineUnavailableException {
		if (lth != null) return;
		lth = new ListeningThread(Integer.parseInt(sport));
		lth.start();
		
		// The capture choice is read at each connect, so it is locked while listening.
		bsystem.setEnabled(false);
		b1mic0ref.setEnabled(false);
		b1mic1ref.setEnabled(false);
		b2mic1ref.setEnabled(false);
		b7mic1ref.setEnabled(false);
		blis.setEnabled(false);
	}
	
	public void disconnect() throws IOException {
		// The controls are re-enabled before any close, so they come back even if a close throws.
		bsystem.setEnabled(true);
		b1mic0ref.setEnabled(true);
		b1mic1ref.setEnabled(true);
		b2mic1ref.setEnabled(true);
		b7mic1ref.setEnabled(true);
		blis.setEnabled(true);
		
		if (lth != null) {
			// Closing the server socket makes a blocked accept throw, and the loop then ends on
			// isClosed.
			lth.close();
			synchronized (this) {
				notify();	// notify the thread to end
			}
			lth = null;
		}
		if (comm != null) {
			comm.close();
			comm = null;
		}
	}
	
	public void clientConnected(ConnectionEvent e) {
		// Fallback if somehow no button is selected.
		CommConnector.CaptureType ctype = CommConnector.CaptureType.ARRAY_7MIC1REF;
		if (bsystem.isSelected()) {
			ctype = CommConnector.CaptureType.SYSTEM;
		} else if (b1mic0ref.isSelected()) {
			ctype = CommConnector.CaptureType.ARRAY_1MIC0REF;
		} else if (b1mic1ref.isSelected()) {
			ctype = CommConnector.CaptureType.ARRAY_1MIC1REF;
		} else if (b2mic1ref.isSelected()) {
			ctype = CommConnector.CaptureType.ARRAY_2MIC1REF;
		} else if (b7mic1ref.isSelected()) {
			ctype = CommConnector.CaptureType.ARRAY_7MIC1REF;
		}
		try {
			comm = new SingleCommConnector(true, ctype, e.connection());
			// Routes the call's end back to clientDisconnected, which frees the listening thread.
			comm.addConnectionListener(this);
			((DefaultListModel<Connection>)tl.getModel()).addElement(e.connection());
		} catch (Exception e1) {
			// comm may not be set here, but clientDisconnected still closes the socket and wakes
			// the listening thread.
			connada.fireClientDisconnected(e);	// disconnect the client
			JOptionPane.showMessageDialog(this, e1, null, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Called when a call ends or its setup fails; an IOException while closing is dropped so
	 * cleanup still runs.
	 */
	public void clientDisconnected(ConnectionEvent e) {
		try {
			((DefaultListModel<Connection>)tl.getModel()).removeElement(e.connection());
			e.connection().close();
		} catch (IOException e1) {
		} finally {
			// The call is cleared and the listening thread woken even when a close fails.
			if (comm != null) {
				try { comm.close(); } catch (IOException e1) {}
				comm = null;
			}
			synchronized (this) {
				notify();	// notify the thread to listen a new connection again
			}
		}
	}
	
	private class ListeningThread extends Thread {
		
		private java.net.ServerSocket ss;
		
		public ListeningThread(int port) throws IOException {
			ss = new java.net.ServerSocket(port);
		}
		
		public void run() {
			// Each pass waits for the current call to end, then accepts one client.
			while (!ss.isClosed()) {
				// A loop rather than a single wait, so that spurious wakeups and notifies that do
				// not end the call go back to waiting. The check is inside the lock, so a call that
				// ends just before the wait cannot notify too early.
				synchronized (CommServer.this) {
					while (comm != null) {
						try { CommServer.this.wait(); } catch (InterruptedException e) {}
					}
				}
				// Checked again after waking, because disconnect may have closed the socket while
				// the thread waited.
				if (ss.isClosed()) return;
				
				try {
					// The connect handlers run on this thread, so by the next pass comm is set and
					// the wait holds; an accept error just goes back to the loop test.
					Connection conn = new Connection(ss.accept());
					connada.fireClientConnected(new ConnectionEvent(conn));
				} catch (IOException e) {
				}
			}
		}
		
		public void close() throws IOException {
			ss.close();
		}
	}

	public static void main(String[] args) {
		new CommServer();
	}
}
