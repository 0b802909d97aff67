/*
 * Runs the Snowboy wake sink over one audio file, or over every .wav and .pcm file in a directory.
 * Each detected wake is saved as its own WAV file, and each input file gets a mask WAV that marks
 * its detections. For each file, wakeTest reads 1600-sample blocks and writes them first into a
 * VADUtteranceBuffer and then into the wake sink. The sink calls back processWaked, which sets the
 * mask and dumps the matching span from the buffer. Counts per file and the total over the run are
 * printed. Only 16 kHz mono WAV is accepted, and PCM input is read as 16-bit mono with no rate
 * check.
 */
package cc.mellatro.wake;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SelectedSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.toolkit.ExperimentalStep;
import cc.mellatro.vad.VADEvent;
import cc.mellatro.vad.VADStatus;
import cc.mellatro.vad.VADUtteranceBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class SnowBoyWakeTest extends ExperimentalStep implements WakeListener
{	
	private static final long serialVersionUID = 5926756709399131151L;
	
	private static final int FS = 16000;
	private static final int NBITS = 16;
	/**
	 * Three seconds at 16 kHz, 48000 samples, held for cutting out wake utterances.
	 */
	private static final int MAX_WAKE_UTT_LEN = 3 * FS;
	private static final int WAKE_BLOCK_SIZE = 1600;
	private static final DecimalFormat FMT_UTT_IDX = new DecimalFormat("0000");
	
	private File baseww = null;
	private String taskname = null;
	private VADUtteranceBuffer uttbuffer = null;
	private int uttidx = 0;
	
	/**
	 * Saved wakes summed over every file in one exec call.
	 */
	private int totalwake = 0;
	/**
	 * Starts all zero and persists across files; only its last value ever changes, and it is reset
	 * after every block.
	 */
	private double[] wakemask = new double[WAKE_BLOCK_SIZE]; 
	
	private void wakeTest(File audiopath, File res, File model, double sensitivity) throws IOException
	{
		SignalSource x = null;
		SnowBoyWakeSink y = null;
		SignalSink ymask = null;
		try
		{
			this.taskname = audiopath.getName();
			// A fresh buffer and counter for each file, so the begin and end points in saved file
			// names are offsets within that file.
			this.uttbuffer = new VADUtteranceBuffer(1, MAX_WAKE_UTT_LEN);
			this.uttidx = 0;
			if(this.taskname.toLowerCase().endsWith(".wav"))
			{
				LightWaveSource xx = new LightWaveSource(audiopath); 
				x = xx;
				// The source is already in x, so the finally block closes it even when this check
				// throws.
				if(xx.samplingRate() != FS)
				{
					throw new IllegalArgumentException("" + FS + " sampling rate is supported only.");
				}
				if(xx.numChannels() != 1)
				{
					throw new IllegalArgumentException("Single channel is supported only: " + xx.numChannels());
				}
			}
			else if(this.taskname.toLowerCase().endsWith(".pcm"))
			{
				x = new PCMSource(NBITS, 1, new BufferedInputStream(new FileInputStream(audiopath)));
			}
			else
			{
				throw new IllegalArgumentException("Unsupported audio format: " + this.taskname);
			}
			
			// A new sink per file restarts its frame indices for each file.
			y = new SnowBoyWakeSink(1, res.getAbsolutePath(), model.getAbsolutePath(), sensitivity);			
			y.addWakeListener(this);
			ymask = new LightWaveSink(FS, NBITS, 1, new File(this.baseww, this.taskname + "_wakemask.wav"));
			
			double[] buffer = new double[WAKE_BLOCK_SIZE];
			int count = 0;
			while((count = x.readSamples(buffer)) > 0)
			{
				// The buffer must hold the block before the sink sees it, because a detection
				// inside y.writeSamples makes processWaked dump from the buffer at once.
				this.uttbuffer.writeSamples(buffer, 0, count);
				y.writeSamples(buffer, 0, count);
				
				// The mask is written after the samples so a detection in this block shows up as a
				// 1 in its last sample; it is then cleared for the next block. A short last block
				// takes the tail of the mask, as long as the block.
				ymask.writeSamples(this.wakemask, this.wakemask.length - count, count);
				this.wakemask[this.wakemask.length - 1] = 0;
			}
			System.out.println("File: " + this.taskname + ", completed, waked: " + this.uttidx);
			// uttidx counts only wakes saved to disk, so failed saves are left out of both the
			// per-file and the total counts.
			this.totalwake += this.uttidx;
			
			y.flush();
			ymask.flush();
		}
		finally
		{
			// Close errors are ignored so that one failing close does not stop the others.
			if(x != null)
			{
				try
				{
					x.close();
				}
				catch(IOException ee)
				{
				}
			}
			
			if(y != null)
			{
				try
				{
					y.close();
				}
				catch(IOException ee)
				{
				}
			}
			
			if(ymask != null)
			{
				try
				{
					ymask.close();
				}
				catch(IOException ee)
				{
				}
			}
		}
	}

	@Override
	public void processWaked(WakeEvent e)
	{
		// Sets the last mask sample of the current block; wakeTest writes it out and clears it
		// after the sink returns.
		this.wakemask[this.wakemask.length - 1] = 1;
		// Passes the detection span to the buffer as a VOICE_PAUSE event; a file is written only
		// if the buffer then reports a complete utterance.
		this.uttbuffer.updateEndPoints(new VADEvent(VADStatus.VOICE_PAUSE, e.startPoint(), e.stopPoint()));
		if(this.uttbuffer.isBufferedUtteranceComplete())
		{
			try
			{
				// Example: the third wake in a.wav, spanning 3000 to 16000, gives
				// file(a.wav)_wake(0002)_begin(3000)_end(16000).wav.
				StringBuilder fname = new StringBuilder();
				fname.append("file(");
				fname.append(this.taskname);
				fname.append(")_");
				fname.append("wake(");
				fname.append(FMT_UTT_IDX.format(this.uttidx));
				fname.append(")_");
				fname.append("begin(");
				fname.append(e.startPoint());
				fname.append(")_");
				fname.append("end(");
				fname.append(e.stopPoint());
				fname.append(").wav");
				
				SignalSink y = new LightWaveSink(FS, NBITS, 1, new File(this.baseww, fname.toString()));
				// Keeps only the woken channel from the buffer's channels.
				y = new SelectedSink(this.uttbuffer.numChannels(), y, new int[]{e.getWakedChannelIndex()});
				this.uttbuffer.dumpUtterance(y);
				y.flush();
				y.close();
				// Counted once saved.
				this.uttidx++;
			}
			catch(IOException ee)
			{
				// The error is printed and the run goes on, but the counter is not raised.
				ee.printStackTrace();
			}
		}
	}
	
	private void usage()
	{
		System.err.println("Used to perform snow boy' s wake test.");
		System.err.println("Usage:");
		System.err.println("SnowBoyWakeTest <input audio file or directory> <wake words directory> <resource path> <model path> <sensitivity>");
	}
	
	@Override
	public void exec(String... args)
	{
		try
		{
			File basein = new File(args[0]);
			
			this.baseww = new File(args[1]);
			// Called with the output directory and ".wav" before any file is tested.
			this.clear(this.baseww, ".wav");
			File res = new File(args[2]);
			File model = new File(args[3]);
			double sen = Double.parseDouble(args[4]);
			
			if(basein.isDirectory())
			{
				// Tests each .wav or .pcm file, matched by case-insensitive suffix, in the order
				// listFiles returns; an exception in any file ends the whole run.
				for(File f : basein.listFiles())
				{
					String namelow = f.getName().toLowerCase();
					if(namelow.endsWith(".wav") || namelow.endsWith(".pcm"))
					{
						this.wakeTest(f, res, model, sen);
					}
				}
			}
			else
			{
				this.wakeTest(basein, res, model, sen);
			}
			
			System.out.println("Total waked: " + this.totalwake);
		}
		catch(Exception e)
		{
			// Any failure, including missing or malformed arguments, prints the stack trace and
			// the usage text.
			e.printStackTrace();
			this.usage();
		}
	}
	
	public static void main(String[] args)
	{
		// Overrides any command-line arguments with fixed ones.
		args = new String[]
		{
			"/home/tester/data/research/dataset/KITT/WakeTest",
			"/home/tester/data/research/dataset/KITT/WakeTest/wakeutt",
			"lib/snowboy/resources/common.res", 
			"/home/tester/data/research/dataset/KITT/Model/xiaoaixiaoai4_tdnnl9r7_6x256_06122017.umdl",
			"0.6"
		};
		
		new SnowBoyWakeTest().exec(args);
	}
}
