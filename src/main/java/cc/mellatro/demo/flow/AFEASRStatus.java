package cc.mellatro.demo.flow;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.afe.AFESink;
import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.ASRSink;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.MultiplexSink;
import cc.mellatro.sio.SignalSource;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Routes frames through a one-beam AFE into a mono ASR saver; ASR control and listeners go to the
 * saver, the look direction to beam 0 of the AFE.
 */
public class AFEASRStatus extends ASRStatus 
{
	/**
	 * MonoASRSink for mono ASR
	 */
	private ASRWordSaver mono = null;
	
	/**
	 * AFE bridge
	 */
	private AFESink afe = null;
	
	/**
	 * Constructing an AFE-ASR-connected status
	 * 
	 * @param base the base recording directory
	 * @param params the AFE parameters
	 * @param asr the bottom-end (the recognizer)
	 * @throws IOException IO exception with the AFE file recording
	 */
	public AFEASRStatus(File base, AFEParams params, ASRSink asr) throws IOException 
	{
		// asr sink
		mono = new ASRWordSaver(new File(base, "asr"), asr);
		
		// connect asr req receiver
		mono.addASRListener(new ASRListener() {
			
			private static final long serialVersionUID = 6117470504233997984L;

			@Override
			public void asrStarted(ASREvent e) 
			{
				// At each ASR start the beam is pointed at a fresh DOA estimate, so it follows
				// where the speaker is when the utterance begins. This runs on the ASR callback
				// and relies on afe being set by the end of the constructor.
				afe.setLook(0, afe.estimateDOA(-1));
			}

			@Override
			public void asrStopped(ASREvent e) {}

			@Override
			public void asrPieceReturned(ASREvent e) {}

			@Override
			public void asrCanceled(ASREvent e) {}
		});
		
		// afe sink: its output is recorded and goes to the mono ASR saver
		afe = new AFESink(new MultiplexSink(new LightArraySink(mono.numChannels(), Config.instance().arrayCfgPath(), new File(base, "afeasr")), 
										   mono), 
						  params, 
						  1);
		// Initial steering before any ASR has started; without it beam 0 keeps whatever look the
		// AFE starts with.
		afe.setLook(0, afe.estimateDOA(-1));
	}

	@Override
	public int numChannels() 
	{
		return afe.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException 
	{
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

	@Override
	public long frameIndex() 
	{
		// Frame index comes from the mono saver, which counts frames the AFE passes down, not the
		// frames written here.
		return mono.frameIndex();
	}

	@Override
	public void addASRListener(ASRListener l) 
	{
		mono.addASRListener(l);
	}

	@Override
	public boolean removeASRListener(ASRListener l) 
	{
		return mono.removeASRListener(l);
	}

	@Override
	public Set<ASRListener> asrListeners() 
	{
		return mono.asrListeners();
	}

	@Override
	public double getLook() 
	{
		return afe.getLook(0);
	}

	@Override
	public void setLook(double look) 
	{
		afe.setLook(0, look);
	}

	@Override
	public void startASR() 
	{
		mono.startASR();
	}

	@Override
	public boolean isASRListening() 
	{
		return mono.isASRListening();
	}

	@Override
	public void stopASR() 
	{
		mono.stopASR();
	}

	@Override
	public void cancelASR()
	{
		mono.cancelASR();
	}

	
	
	/**
	 * Demo driver that never stops: it starts an utterance every 7 seconds (2 s wait plus 5 s
	 * pause) and ignores interrupts.
	 */
	private static class TestThread extends Thread 
	{
		private ASRStatus asrsink;
		private int count = 0;
		
		public TestThread(ASRStatus asrsink) 
		{
			this.asrsink = asrsink;
		}
		
		public void run() 
		{
			while (true) {
				// wait 2 seconds, then start asr
				try {
					Thread.sleep(2*1000);
				}
				catch (InterruptedException e) {}
				System.out.println("Start asr: " + count++ + "...");
				asrsink.startASR();
				// wait 5 seconds before the next round
				try {
					Thread.sleep(5*1000);
				}
				catch (InterruptedException e) {}
			}
		}
	}
	
    public static void main(String[] args) throws IOException, UnsupportedAudioFileException, LineUnavailableException 
    {
		// test the AFE-ASR-connected status without GUI
    	
    	Config config = Config.instance();
		
		// creating the chain
		AFEASRStatus afeasr = new AFEASRStatus(new File("demoflow/rec/2_afe"), 
  										   	   config.afeParams(), 
  										   	   new IFlyASRSink());
		
		// source signal
		// 16 kHz, 16-bit, mono, signed little-endian capture.
		SignalSource ssrc = new CaptureSource(new AudioFormat(16000, 16, 1, true, false));
		
		// connect to the ASR result recoder
		afeasr.addASRListener(new ASRListener() {
			
			private static final long serialVersionUID = -215487426622614478L;

			@Override
			public void asrStarted(ASREvent e) {}

			@Override
			public void asrStopped(ASREvent e) 
			{
				System.out.println(e.asrResult());
			}

			@Override
			public void asrPieceReturned(ASREvent e) {}

			@Override
			public void asrCanceled(ASREvent e) {}
		});
		
		// auto-recording
		new TestThread(afeasr).start();
		
   		// recoding loop
   		double[][] buf = new double[ssrc.numChannels()][160];
   		// Reads 160-sample blocks, 10 ms at 16 kHz, until the source returns no samples.
   		for (int nread = 0; (nread = ssrc.readSamples(buf)) > 0; ) {
   			afeasr.writeSamples(buf, 0, nread);
   		}
   		afeasr.close();
   		ssrc.close();
    }
}
