package cc.mellatro.demo.flow;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.afe.AFESink;
import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.wake.EnergyWakeSink;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;
import cc.mellatro.wake.WakeSink;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

/**
 * Wake flow with AFE beamforming. The sign of channel 0 of each frame carries the wake state, and
 * the mono wake saver also re-steers the beam when a wake is detected.
 */
public class AFEWakeStatus extends WakeStatus 
{
	/**
	 * Recording parameters
	 */
	private static final int FS    = 16000,
			   			     NBITS = 16;
	private static final String FILE_AFE_WAKE = "../afe_wake.wav";
	
	/**
	 * MonoWakeSink for mono wake
	 */
	private WakeWordSaver mono = null;
	
	/**
	 * AFE bridge
	 */
	private AFESink afe = null;
	
	/**
	 * GUI reference
	 */
	private WorkFlowGUI gui = null;
	
	/**
	 * DOA tracking interval in # of frames
	 */
	private int trackinginterval = 10;
	
	/**
	 * DOA tracking count
	 */
	private int trackingcount = 0;
	
	/**
	 * Constructing an AFE-wake-connected status
	 * 
	 * @param base the base recording directory
	 * @param params the AFE parameters
	 * @param wake the bottom-end (the wake detector)
	 * @throws IOException IO exception with the AFE file recording
	 */
	public AFEWakeStatus(File base, AFEParams params, WakeSink wake) throws IOException 
	{
		// wake sink
		mono = new WakeWordSaver(new File(base, "wake"), wake);
		
		// connect wake req receiver
		mono.addWakeListener(new WakeListener() {
			
			private static final long serialVersionUID = -3927233570915259030L;

			@Override
			public void processWaked(WakeEvent e) 
			{
				// On wake the beam is turned toward the current DOA estimate.
				afe.setLook(0, afe.estimateDOA(0));
			}
		});
		
		// afe sink
		afe = new AFESink(new LightArraySink(mono.numChannels(), 
											 Config.instance().arrayCfgPath(), 
											 new File(base, "afewake")),
						  params, 
						  1);
	}

	@Override
	public void addWakeListener(WakeListener l) 
	{
		mono.addWakeListener(l);
	}

	@Override
	public boolean removeWakeListener(WakeListener l) 
	{
		return mono.removeWakeListener(l);
	}

	@Override
	public Set<WakeListener> wakeListeners() 
	{
		return mono.wakeListeners();
	}

	@Override
	public String wakeWord() 
	{
		return mono.wakeWord();
	}

	@Override
	public long frameIndex() 
	{
		return mono.frameIndex();
	}

	@Override
	public int numChannels() 
	{
		return afe.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException 
	{
		// get the wake status first
		boolean on = frame[0] >= 0.0;
		// Strips the sign flag so downstream sinks see the magnitude. This writes into the
		// caller's frame array.
		frame[0] = Math.abs(frame[0]);
		
		// dynamic beamforming
		if (on) {
			// periodical DOA tracking
			if (trackingcount == 0) 
				afe.setLook(0, afe.estimateDOA(0));
			// The counter wraps after trackinginterval + 1 frames, so with the default of 10 the
			// DOA is re-estimated every 11 active frames. It is held while the flag is off.
			trackingcount = (trackingcount == trackinginterval) ?
							0:
							(trackingcount + 1);
		}
		
		// mono sink with recall
		mono.setSpeechEnabled(on);
		// A recall window: frames keep flowing for a while after speech turns off, as long as
		// monitorInterval() stays under 30.
		on = on || mono.monitorInterval() < 30;	// recall mono sink 
		if (on) 
			mono.writeFrame(frame);
		
		// afe with recall
		if (on) 
			afe.writeFrame(frame);
	}

	@Override
	public void flush() throws IOException 
	{
		afe.flush();
	}

	@Override
	public void close() throws IOException 
	{
		afe.close();
	}
	
	/**
	 * Get the GUI
	 * @return the GUI referenced by this afewake
	 */
	public WorkFlowGUI getGUI() 
	{
		return gui;
	}
	
	/**
	 * Set the GUI
	 * @param gui the GUI to be referenced by this afewake
	 */
	public void setGUI(WorkFlowGUI gui) 
	{
		this.gui = gui;
	}


    /**
     * Demo of the full chain: energy wake, then one AFE ASR session per wake, fed with the
     * buffered raw wake data.
     */
    public static void main(String[] args) throws IOException, LineUnavailableException 
    {
		// test the AFE-wake-connected status without GUI
    	
    	Config config = Config.instance();
		
		// wake sink
		EnergyWakeSink wakex = new EnergyWakeSink();
		wakex.setWakeupBlocks(20);
		wakex.setBackTolerance(0.90);
		WakeWordSaver mono = new WakeWordSaver(new File("demoflow/rec/2_afewake/wake"), 
											   wakex);
		// connecting the wake and the ASR
		mono.addWakeListener(new WakeListener() {
			
			private static final long serialVersionUID = 5107742387107261500L;
			private boolean started = false;
			
			@Override
			public void processWaked(WakeEvent e) 
			{
				// Only one ASR session at a time; started is cleared again when the session is
				// stopped or canceled.
				if (started) 
					return;
				// mark the ASR as started, before the delay, so a wake meanwhile starts no other
				started = true;
				
				new Thread() 
				{
					public void run() 
					{
						// recording a bit more wake before the ASR action
						try {
							// The 1 s delay lets more wake audio build up before it is replayed
							// into the ASR.
							Thread.sleep(1*1000);
						}
						catch (InterruptedException e) {}
						
						try {
							// now set AFE ASR
							AFEASRStatus asr = new AFEASRStatus(new File("demoflow/rec/2_afewake/afe"), 
									   	   					    config.afeParams(), 
									   	   					    new IFlyASRSink());
							// connect to ASR-terminated
							asr.addASRListener(new ASRListener() {
								
								private static final long serialVersionUID = -8011064606675948090L;

								@Override
								public void asrStarted(ASREvent e) {}
								@Override
								public void asrPieceReturned(ASREvent e) {}
								@Override
								public void asrCanceled(ASREvent e) 
								{
									started = false;
								}
								@Override
								public void asrStopped(ASREvent e) 
								{
									started = false;
									System.out.println(e.asrResult());
								}
							});
							asr.startASR();
							
							// write the remaining wake using asr
							Map<Double, List<double[][]>> mapx = wakex.rawWakeDataHead();
							// Head, then the frames still readable, then the tail of the raw wake
							// data are sent in order. readRawWakeFrame signals the end by throwing
							// NoSuchElementException.
							for (List<double[][]> lx : mapx.values()) {
								for (double[][] xx : lx) {
									System.out.print('#');
									asr.writeSamples(xx);
								}
							}
							System.out.println();
							try {
								for (;;) {
									asr.writeFrame(wakex.readRawWakeFrame());
								}
							}
							catch (NoSuchElementException e) {}
							mapx = wakex.rawWakeDataTail();
							for (List<double[][]> lx : mapx.values()) {
								for (double[][] xx : lx) {
									System.out.print('#');
									asr.writeSamples(xx);
								}
							}
							System.out.print('$');
							// closing ends the utterance: its recognition result follows
							asr.close();
							// Clearing happens only after the tail has been written.
							wakex.rawWakeDataClear();	// clear the raw wake data to save memory
						}
						catch (IOException e) {throw new RuntimeException(e);}
					}
				}.start();
			}
		});

		// now set AFE ASR
		AFEWakeStatus afewake = new AFEWakeStatus(new File("demoflow/rec/2_afewake/afewake"), 
            									  config.afeParams(), 
            									  wakex);
		// source signal
		SignalSource ssrc = new CaptureSource(new AudioFormat(FS, NBITS, 1, true, false));
		
		// print the wake answer
		mono.addWakeListener(new WakeListener() {
			
			private static final long serialVersionUID = 6181930492874995546L;

			@Override
			public void processWaked(WakeEvent e) 
			{
				System.out.println("回答标准：" + e.wakeAnswer() + '.');
			}
		});
		
   		// recoding loop
   		double[][] buf = new double[ssrc.numChannels()][160];
   		for (int nread = 0; (nread = ssrc.readSamples(buf)) > 0; ) {
   			afewake.writeSamples(buf, 0, nread);
   		}
   		afewake.close();
   		ssrc.close();
    }
}
