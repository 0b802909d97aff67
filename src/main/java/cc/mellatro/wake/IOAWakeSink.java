/*
 * Runs a voice activity detector on each channel and sends only voiced audio to an
 * IOABatchWakeSink for a wake decision. On each channel, every sample goes into a VQEVADSink and a
 * VADUtteranceBuffer, and while the detector's last status is VOICE it also goes into a
 * HalfSamplingSink placed ahead of the wake sink. When voice starts, the listener copies the
 * buffered utterance into the wake path. When voice stops, it flushes that path, asks for the
 * decision and, if woken, fires a WakeEvent spanning the voiced stretch. All per-channel arrays
 * share one index, so channel n uses vad[n], uttbuffer[n], wake[n] and towake[n].
 */
package cc.mellatro.wake;

import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.HalfSamplingSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.vad.VADEvent;
import cc.mellatro.vad.VADListener;
import cc.mellatro.vad.VADStatus;
import cc.mellatro.vad.VADUtteranceBuffer;
import cc.mellatro.vad.VQEVADSink;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

public class IOAWakeSink extends WakeSink
{
	private static final String WAKE_WORD = "打开语音助手";
	/**
	 * Capacity given to each VADUtteranceBuffer; at the 16 kHz capture used in main this is one
	 * second.
	 */
	private static final int MAX_UTT_LENGTH = 16000;
	
	private VQEVADSink[] vad = null;
	private IOABatchWakeSink[] wake = null;
	private SignalSink[] towake = null;
	
	private VADUtteranceBuffer[] uttbuffer = null;

	public IOAWakeSink(int numchs) throws IOException
	{
		this.vad = new VQEVADSink[numchs];
		for(int n = 0; n < numchs; n++)
		{
			this.vad[n] = new VQEVADSink();
			this.vad[n].addVADListener(new WakeVADListener(n));
		}
		
		this.uttbuffer = new VADUtteranceBuffer[numchs];
		for(int n = 0; n < numchs; n++)
		{
			// Sized by the detector's channel count, so the buffer holds as many channels as the
			// VAD itself consumes.
			this.uttbuffer[n] = new VADUtteranceBuffer(this.vad[n].numChannels(), MAX_UTT_LENGTH);
		}
		
		this.wake = new IOABatchWakeSink[numchs];
		this.towake = new HalfSamplingSink[numchs];
		for(int n = 0; n < numchs; n++)
		{
			// Each channel starts its own child process.
			this.wake[n] = new IOABatchWakeSink();
			this.towake[n] = new HalfSamplingSink(this.wake[n]);
		}
	}

	public IOAWakeSink() throws IOException
	{
		this(1);
	}
	
	@Override
	public String wakeWord()
	{
		return WAKE_WORD;
	}

	@Override
	public int numChannels()
	{
		// The frame passed to writeFrame must have at least this many values.
		return this.wake.length;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException
	{
		for(int n = 0; n < this.numChannels(); n++)
		{
			// Checked before the sample reaches the detector, so the decision uses the status left
			// by earlier samples; audio from before the start is delivered by the dump in
			// voiceStartDetected.
			if(this.vad[n].lastVADStatus() == VADStatus.VOICE)
			{
				this.towake[n].writeSample(frame[n]);
			}
			// The sample is buffered before the detector sees it, so a start or stop callback
			// fired while the detector handles this sample finds it already in the buffer.
			this.uttbuffer[n].writeSample(frame[n]);
			this.vad[n].writeSample(frame[n]);
		}
	}

	@Override
	public void flush() throws IOException
	{
		for(int n = 0; n < this.numChannels(); n++)
		{
			this.vad[n].flush();
			this.uttbuffer[n].flush();
			this.towake[n].flush();
		}
	}

	@Override
	public void close() throws IOException
	{
		for(int n = 0; n < this.numChannels(); n++)
		{
			this.vad[n].close();
			this.uttbuffer[n].close();
			this.towake[n].close();
		}
	}
	
	private class WakeVADListener implements VADListener
	{
		private static final long serialVersionUID = -4440295967586993283L;
		
		/**
		 * Channel this listener serves; it indexes every per-channel array.
		 */
		private int chidx = 0;
		
		public WakeVADListener(int chidx)
		{
			this.chidx = chidx;
		}

		@Override
		public void vadStatusChanged(VADEvent e)
		{
			//Keep silent here
		}

		@Override
		public void voiceStartDetected(VADEvent e)
		{
			// Records where the utterance begins, then replays the buffered audio into the wake
			// path, so speech from before the detector switched to VOICE still reaches the wake
			// sink.
			IOAWakeSink.this.uttbuffer[this.chidx].updateEndPoints(e);
			try
			{
				IOAWakeSink.this.uttbuffer[this.chidx].dumpUtterance(IOAWakeSink.this.towake[this.chidx]);
			}
			catch(IOException ee)
			{
				// Rethrown unchecked because the listener methods cannot declare IOException.
				throw new RuntimeException("Failed to dump data from VAD to wake test.", ee);
			}
		}

		@Override
		public void voiceStopDetected(VADEvent e)
		{
			IOAWakeSink.this.uttbuffer[this.chidx].updateEndPoints(e);
			try
			{
				// Flushes the wake path before isWaked, which would otherwise drop any partial
				// block left in the wake sink.
				IOAWakeSink.this.towake[this.chidx].flush();
				if(IOAWakeSink.this.wake[this.chidx].isWaked())
				{
					// The event spans the detector's voice start and stop indices and carries the
					// wake sink's score. Its direction is -181.0, the same value WakeEvent's
					// shorter constructors set.
					WakeEvent we = new WakeEvent(
							e.voiceStartIndex(), 
							e.voiceStopIndex(), 
							IOAWakeSink.this.wake[this.chidx].wakeScore(), 
							-181.0);
					we.setWakedChannelIndex(this.chidx);
					IOAWakeSink.this.fireProcessWaked(we);
				}
			}
			catch(IOException ee)
			{
				throw new RuntimeException("Failed to perform wake test.", ee);
			}			
		}		
	}
	
	public static void main(String[] args) throws LineUnavailableException, IOException
	{
		// Captures 16 kHz, 16-bit, signed, little-endian mono audio and feeds it 160 samples at a
		// time until the source returns no more, printing each wake event.
		SignalSource x = new CaptureSource(new AudioFormat(16000, 16, 1, true, false));
		WakeSink y = new IOAWakeSink();
		y.addWakeListener(new WakeListener()
			{
				private static final long serialVersionUID = 3090764299936060359L;
	
				@Override
				public void processWaked(WakeEvent e)
				{
					System.out.println(e);
				}
			});
		
		double[] buffer = new double[160];
		int count = 0;
		while((count = x.readSamples(buffer)) > 0)
		{
			y.writeSamples(buffer, 0, count);
		}
		
		x.close();
		y.flush();
		y.close();
	}
}
