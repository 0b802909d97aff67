/*
 * Swing front end for the client side of a voice session. The user enters a host and port, picks
 * one of five capture sources and presses Connect. connect opens a TCP socket, disables the source
 * choice and the Connect button, then fires clientConnected through connada, where this frame is
 * registered as a listener. clientConnected turns the selected button into a CaptureType and
 * builds a SingleCommConnector, stored in comm, which also reports back to this frame. comm is
 * null while no session is open; disconnect, reached by the button or a clientDisconnected event,
 * closes it and re-enables the controls.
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
import java.net.Socket;

import javax.sound.sampled.LineUnavailableException;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import cc.mellatro.demo.comm.CommConnector.CaptureType;

// -- Client.
public class CommClient extends JFrame
implements ConnectionListener
{     
    private static final long serialVersionUID = -4849898573396510053L;

    private JButton bconn;
    /**
     * They share one ButtonGroup, so at most one is selected at a time, starting with b7mic1ref.
     * They are disabled while connected, so the capture type cannot change under an open session.
     */
    private JRadioButton bsystem, b1mic0ref, b1mic1ref, b2mic1ref, b7mic1ref; 
    
    /**
     * Relays connection events back to this frame: connect fires clientConnected through it, and a
     * failed connector setup fires clientDisconnected through it.
     */
    private ConnectionAdapter connada;
    /**
     * Set by clientConnected and cleared by disconnect; while it is set, connect returns at once.
     */
    private SingleCommConnector comm = null;

    // -- Ctors.
    public CommClient()
    {
        super("蓝鲸科技通话演示程序 - 客户端");
        
        initGUI();
        
        connada = new ConnectionAdapter();
        connada.addConnectionListener(this);
    }
    
    private void initGUI()
    {
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Ends the process directly; disconnect is not called on the way out.
                System.exit(0);
            }
        });
        
        getContentPane().setLayout(new BorderLayout(5, 5));
        
        // -- Top side.
        JPanel pctall = new JPanel();
        pctall.setLayout(new BorderLayout(5, 5));
        getContentPane().add(pctall, BorderLayout.NORTH);
        
        // -- Controls.
        JPanel pctrl = new JPanel();
        pctrl.setLayout(new BoxLayout(pctrl, BoxLayout.X_AXIS));
        pctall.add(pctrl, BorderLayout.NORTH);
        
        JLabel pip = new JLabel(" Host: ");
        pctrl.add(pip);
        final JTextField tfip = new JTextField(15);
        // The default points at a server on the same machine; port 4499 is parsed as an int only
        // when Connect is pressed.
        tfip.setText("127.0.0.1");
        pctrl.add(tfip);
        JLabel pport = new JLabel(" Port: ");
        pctrl.add(pport);
        final JTextField tfport = new JTextField(5);
        tfport.setText("4499");
        pctrl.add(tfport);
        
        bconn = new JButton("Connect"); 
        bconn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Any failure, including a non-numeric port or an unreachable host, is shown
                    // in an error dialog instead of escaping the event handler.
                    connect(tfip.getText(), tfport.getText());
                }
                catch(Exception e1)
                {
                    JOptionPane.showMessageDialog(CommClient.this, e1, 
                            null, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        pctrl.add(bconn);
        
        JButton bdconn = new JButton("Disconnect"); 
        bdconn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    disconnect();
                }
                catch(Exception e1)
                {
                    JOptionPane.showMessageDialog(CommClient.this, e1, 
                            null, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        pctrl.add(bdconn);
        
        // -- Source select.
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
        // Preselects the all-channel array, matching the fallback CaptureType in clientConnected.
        b7mic1ref.setSelected(true);
        ButtonGroup bselg = new ButtonGroup();
        bselg.add(bsystem);
        bselg.add(b1mic0ref);
        bselg.add(b1mic1ref); 
        bselg.add(b2mic1ref);
        bselg.add(b7mic1ref);
        
        // -- Center table.
        JPanel pclient = new JPanel();
        pclient.setBorder(new TitledBorder("Participants"));
        pclient.setLayout(new BorderLayout(5, 5));
        getContentPane().add(pclient, BorderLayout.CENTER);
        
        // -- Show ...
        setSize(600, 400);
        DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDisplayMode();
        // Centres the frame on the default screen: on a 1920 by 1080 display the 600 by 400 frame
        // lands at (660, 340). On a screen smaller than the frame, Math.max pins that edge to 0.
        setLocation(Math.max((dmode.getWidth()-getWidth())/2, 0), 
                Math.max((dmode.getHeight()-getHeight())/2, 0));
        setVisible(true);
    }
    
    public void connect(String sip, String sport) 
    		throws IOException, LineUnavailableException
    {
        // A second connect during an open session is ignored; comm itself is only set later, in
        // clientConnected.
        if (comm != null)
            return;
        // Integer.parseInt throws NumberFormatException on a bad port, and the Socket constructor
        // connects at once, throwing IOException on failure. Either happens before any control is
        // disabled, so the form stays usable.
        Connection conn = new Connection(new Socket(sip, Integer.parseInt(sport)));
        // -- Disable Radio Buttons and Connection;
        bsystem.setEnabled(false);
        b1mic0ref.setEnabled(false);
        b1mic1ref.setEnabled(false);
        b2mic1ref.setEnabled(false);
        b7mic1ref.setEnabled(false);
        bconn.setEnabled(false);
        // Hands the new connection to connada; this frame, registered there, receives it in
        // clientConnected.
        connada.fireClientConnected(new ConnectionEvent(conn));
    }
    
    /**
     * Also works with no open session: it always re-enables the controls and closes comm only when
     * one exists.
     */
    public void disconnect()
    		throws IOException
    {
        // -- Enable Radio Buttons and Connection;
        bsystem.setEnabled(true);
        b1mic0ref.setEnabled(true);
        b1mic1ref.setEnabled(true);
        b2mic1ref.setEnabled(true);
        b7mic1ref.setEnabled(true);
        bconn.setEnabled(true);
        if (comm != null)
        {
            comm.close();
            comm = null;
        }
    }

    @Override
    public void clientConnected(ConnectionEvent e)
    {
    	// Falls back to ARRAY_7MIC1REF if no button reports selected, so the last else-if only
    	// restates that default.
    	CaptureType ctype = CaptureType.ARRAY_7MIC1REF;
    	if (bsystem.isSelected())
    		ctype = CaptureType.SYSTEM;
    	else if (b1mic0ref.isSelected())
    		ctype = CaptureType.ARRAY_1MIC0REF;
    	else if (b1mic1ref.isSelected())
        	ctype = CaptureType.ARRAY_1MIC1REF;
    	else if (b2mic1ref.isSelected())
            ctype = CaptureType.ARRAY_2MIC1REF;
    	else if (b7mic1ref.isSelected())
            ctype = CaptureType.ARRAY_7MIC1REF;
        try
		{
			// false marks the client side, which selects the client WAV file names in
			// CommConnector; the connector gets the Connection carried by the event.
			comm = new SingleCommConnector(false, ctype, e.connection());
	        // Registering this frame lets the connector's own disconnect events reach
	        // clientDisconnected and reset the form.
	        comm.addConnectionListener(this);
		}
		catch (Exception e1)
		{
			// On setup failure the session is torn down through the same clientDisconnected path
			// as a normal hang-up, closing the socket and re-enabling the controls.
			connada.fireClientDisconnected(e);
	        JOptionPane.showMessageDialog(this, e1, 
	                null, JOptionPane.ERROR_MESSAGE);
		}
    }
    
    @Override
    public void clientDisconnected(ConnectionEvent e)
    {
        try
        {
            // The connection is closed before disconnect, so the socket goes down even if no
            // connector was ever stored. An IOException from close skips disconnect and is
            // dropped.
            e.connection().close();
            disconnect();
        }
        catch (IOException e1)
        {
        }
    }
    
	public static void main(String[] args)
	{
		// The constructor builds and shows the frame itself, so creating it is enough.
		new CommClient();
	}
}
