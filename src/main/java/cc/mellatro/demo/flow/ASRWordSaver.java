package cc.mellatro.demo.flow;

import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.ASRSink;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.MultiplexSink;
import cc.mellatro.sio.SignalSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Saves each ASR utterance to a numbered wav file and logs the results, forwarding one chosen
 * channel to the ASR.
 */
public class ASRWordSaver extends ASRStatus 
{
	/**
	 * Recording parameters
	 */
	private static final int FS    = 16000,
							 NBITS = 16;
	/**
	 * 10 s at 16 kHz is 160000 samples; stopASR is requested once an utterance reaches this
	 * length.
	 */
	private static final int MAX_UTT_LENGTH = 10*FS;	// utterance time limit in samples
	
	/**
	 * Filename for recording the ASR result
	 */
	private static final String FILE_ASR_RESULT = "asrresult.txt";
	
	/**
	 * Format of the DOA/utterance index
	 */
	private static final DecimalFormat FMT_DOA = new DecimalFormat("0");
	private static final DecimalFormat FMT_UTT_IDX = new DecimalFormat("0000");
	
	/**
	 * Base directory of ASR files
	 */
	private File baseasr;
	
	/**
	 * Writer for log the ASR result
	 */
	private BufferedWriter asrlog;
	
	/**
	 * Look orientation
	 */
	private double look = 0.0;
	
	/**
	 * Number of channels / source ASR channel index
	 */
	private int numchs = 1;
	private int asrchidx = 0;
	
	/**
	 * Bottom-end ASR
	 */
	private ASRSink asr;
	
	/**
	 * Signal sink to ASR
	 */
	private volatile MultiplexSink toasr = null;
	
	/**
	 * Utterance index and length
	 */
	private int uttid = 0;
	private int uttlen = 0;
	private String uttname;
	
	/**
	 * Current frame index
	 */
	private long frameidx = -1;

	/**
	 * Constructing the sink
	 */
	public ASRWordSaver(int numchs, File baseasr, ASRSink asr) throws IOException 
	{
		this.numchs = numchs;
		this.baseasr = baseasr;
		this.asr = asr;
		
		// create asr result logfile
		asrlog = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(baseasr, FILE_ASR_RESULT))));
		
		// connect asr result writer
		addASRListener(new MonoASRListener());
	}
	
	/**
	 * Constructing the sink
	 */
	public ASRWordSaver(File baseasr, ASRSink asr) throws IOException 
	{
		this(1, baseasr, asr);
	}
	
	/**
	 * ASR handling
	 */
	private class MonoASRListener implements ASRListener 
	{
		private static final long serialVersionUID = 9128218970954568476L;

		@Override
		public void asrPieceReturned(ASREvent e) 
		{
		}

		@Override
		public void asrStarted(ASREvent e) 
		{
		}

		@Override
		public void asrStopped(ASREvent e) 
		{
			try {
				// close the audio writer
				if (toasr != null) {
					// The writer is flushed and closed before the result is logged, so the wav
					// file is complete when the log line appears.
					toasr.flush();
					toasr.close();
					toasr = null;
				}
				// record the result
				if (e.asrException() == null) {
					asrlog.write(uttname + " " + e.asrResult() + "\r\n");
					asrlog.flush();
				}
			}
			catch (IOException ee) {
				throw new RuntimeException("Failed to write ASR log.", ee);
			}
		}

		@Override
		public void asrCanceled(ASREvent e) 
		{
			try {
				// close the audio writer
				if (toasr != null) {
					toasr.close();
					toasr = null;
				}
			}
			catch (IOException ee) {}
		}
	}

	@Override
	public void addASRListener(ASRListener l) 
	{
		asr.addASRListener(l);
	}

	@Override
	public boolean removeASRListener(ASRListener l) 
	{
		return asr.removeASRListener(l);
	}

	@Override
	public Set<ASRListener> asrListeners() 
	{
		return asr.asrListeners();
	}

	@Override
	public double getLook() 
	{
		return look;
	}

	@Override
	public void setLook(double look) 
	{
		this.look = look;
	}

	@Override
	public synchronized boolean isASRListening() 
	{
		return asr.isASRListening();
	}

	@Override
	public synchronized void startASR() 
	{
		try {
			// start new audio writer
			cancelASR();
			uttlen = 0;
			StringBuilder fname = new StringBuilder("asr_utt(");
			// uttid goes up even if opening the file then fails. For example, uttid 3 at frame
			// 1600 with look 45 gives asr_utt(0003)_begin(1600)_doa(45).wav.
			fname.append(FMT_UTT_IDX.format(uttid++));
			fname.append(")_begin(");
			fname.append(frameIndex());
			fname.append(")_doa(");
			fname.append(FMT_DOA.format(getLook()));
			fname.append(").wav");
			uttname = fname.toString();
			LightWaveSink wavsink = new LightWaveSink(FS, NBITS, 1, new File(baseasr, uttname));
			toasr = new MultiplexSink(asr,
									  wavsink);
			asr.startASR();
		}
		catch (IOException ee) {
			throw new RuntimeException("Failed to start ASR.", ee);
		}
	}

	@Override
	public synchronized void stopASR() 
	{
		asr.stopASR();
	}

	@Override
	public synchronized void cancelASR() 
	{
		asr.cancelASR();
	}

	@Override
	public long frameIndex() 
	{
		// A global counter, when one is set, takes precedence over the local count, so file names
		// line up across stages.
		GlobalFrameCounter counter = getGlobalFrameCounter();
		if (counter == null) 
			return frameidx;
		return counter.frameIndex();
	}

	@Override
	public int numChannels() 
	{
		return numchs;
	}
	
	/**
	 * Get the source ASR channel index
	 * 
	 * @return the source index of the ASR channel
	 */
	public int getASRChannelIndex() 
	{
		return asrchidx;
	}
	
	/**
	 * Set the source ASR channel index
	 * 
	 * @param asrchidx the source index of the ASR channel
	 */
	public void setASRChannelIndex(int asrchidx) 
	{
		this.asrchidx = asrchidx;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException 
	{
		// only while an utterance writer is open; read once, as a stop or cancel callback on
		// another thread may clear the field meanwhile
		MultiplexSink toasr = this.toasr;
		if (toasr != null) {
			// writing frame to the ASR
			toasr.writeSample(frame[asrchidx]);
			
			// check utterance duration
			if (++uttlen >= MAX_UTT_LENGTH) 
				stopASR();
		}
		
		// increment frame index
		frameidx ++;
	}

	@Override
	public void flush() throws IOException 
	{
		if (toasr != null) 
			toasr.flush();
		else 
			asr.flush();
	}

	@Override
	public void close() throws IOException 
	{
		if (toasr != null) 
			toasr.close();
		else 
			asr.close();
	}
	
	/**
	 * Test asr responder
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
		// test the single channel sink with auto active recoding
   		SignalSource x = new CaptureSource(new AudioFormat(FS, NBITS, 1, true, false));
   		ASRWordSaver asr = new ASRWordSaver(new File("demoflow/rec/2_asr"), new IFlyASRSink());
   		asr.addASRListener(new ASRListener() {
			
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
   		new TestThread(asr).start();
   		// capture loop
   		double[][] buf = new double[x.numChannels()][160];
   		for (int nread = 0; (nread = x.readSamples(buf)) > 0; ) {
   			asr.writeSamples(buf, 0, nread);
   		}
   		asr.close();
    }
}
