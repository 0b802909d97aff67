/*
 * Passes each channel of the incoming audio to its own Snowboy detector and fires a WakeEvent
 * whenever a detector reports a hit. Samples are converted to 16-bit values and collected per
 * channel into 1600-sample blocks, and a block runs through each detector only once it is full.
 * Alongside this, each channel keeps a smoothed power estimate, which becomes the event's score.
 * The native library is loaded when the class initialises, so a missing library fails at first use
 * of the class.
 */
package cc.mellatro.wake;

import ai.kitt.snowboy.SnowboyDetect;

import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.util.Util;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

public class SnowBoyWakeSink extends WakeSink
{	
	private static final String DEFAULT_RESOURCE_FILE_NAME = "lib/snowboy/resources/common.res";
	private static final String DEFAULT_MODEL_STR = "lib/snowboy/resources/alexa48_tdnnl9r7_6x256.umdl";
	private static final double DEFAULT_ALEXA_SENSITIVITY = 0.59;
	private static final int PCM_BLOCK_SIZE = 1600;
	/**
	 * The event start is placed this many frames before the frame that completed the block; at the
	 * 16 kHz capture in main that is 0.8125 s.
	 */
	private static final int WAKE_WORD_LEN = 13000;	
	
	private SnowboyDetect[] detect = null;
	private short[][] pcmbuffer = null;
	private int bufidx = 0;
	/**
	 * Starts at -1 so the first frame gets index 0.
	 */
	private long frameidx = -1;
	
	/**
	 * Per-channel smoothed power, p = 0.95 p + 0.05 x². Starting from 0, a constant sample of 0.5
	 * gives 0.0125, then 0.024375.
	 */
	private double[] powscore = null;
	private double powforget = 0.95;
	
	static
	{
		System.loadLibrary("snowboy-detect-java");
	}
	
	public SnowBoyWakeSink()
	{
		this(1, DEFAULT_RESOURCE_FILE_NAME, DEFAULT_MODEL_STR, DEFAULT_ALEXA_SENSITIVITY);
	}

	public SnowBoyWakeSink(int numchs)
	{
		this(numchs, DEFAULT_RESOURCE_FILE_NAME, DEFAULT_MODEL_STR, DEFAULT_ALEXA_SENSITIVITY);
	}
	
	public SnowBoyWakeSink(int numchs, String res, String model, double sensitivity)
	{
		this.detect = new SnowboyDetect[numchs];
		for(int n = 0; n < numchs; n++)
		{
			this.detect[n] = new SnowboyDetect(res, model);		
			// Sensitivity is passed as the decimal text of the double, so 0.59 becomes "0.59".
			this.detect[n].SetSensitivity(Double.toString(sensitivity));
			this.detect[n].SetAudioGain(1);
		}
		this.pcmbuffer = new short[numchs][PCM_BLOCK_SIZE];
		this.powscore = new double[numchs];
	}
	
	@Override
	public String wakeWord()
	{
		// Fixed text, whatever model file is loaded.
		return "Snow Boy";
	}

	@Override
	public int numChannels()
	{
		return this.detect.length;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException
	{
		this.frameidx++;
		for(int n = 0; n < this.numChannels(); n++)
		{
			
			this.powscore[n] = this.powforget * this.powscore[n] + (1 - this.powforget) * frame[n] * frame[n];
			this.pcmbuffer[n][this.bufidx] = Util.double2Short(frame[n]);
		}
		// bufidx is shared, so all channels fill their blocks and run detection together.
		if(++this.bufidx >= PCM_BLOCK_SIZE)
		{
			for(int n = 0; n < this.numChannels(); n++)
			{
				int result = this.detect[n].RunDetection(this.pcmbuffer[n], PCM_BLOCK_SIZE);
				if(result > 0)
				{
					// Example: a hit on the block ending at frame 1599 gives start -11401 and stop
					// 1599, so early events can start below zero.
					WakeEvent we = new WakeEvent(this.frameidx - WAKE_WORD_LEN, this.frameidx, this.powscore[n]);
					we.setWakedChannelIndex(n);
					this.fireProcessWaked(we);
				}
			}
			this.bufidx = 0;
		}
	}

	/**
	 * Samples in an unfinished block are not passed to any detector.
	 */
	@Override
	public void flush() throws IOException
	{
		//Keep silent here
	}

	@Override
	public void close() throws IOException
	{
		//Keep silent here
	}
	
	/**
	 * Same capture loop as IOAWakeSink.main, using the default single-channel detector.
	 */
	public static void main(String[] args) throws LineUnavailableException, IOException
	{
		SignalSource source = new CaptureSource(new AudioFormat(16000, 16, 1, true, false));
		WakeSink sink = new SnowBoyWakeSink();
		sink.addWakeListener(new WakeListener()
			{				
				private static final long serialVersionUID = -3765922514304769909L;
	
				@Override
				public void processWaked(WakeEvent e)
				{
					System.out.println(e);
				}
			}
		);
		double[] buffer = new double[160];
		int count = 0;
		while((count = source.readSamples(buffer)) > 0)
		{
			sink.writeSamples(buffer, 0, count);
		}
		
		source.close();
		sink.close();
	}
}
