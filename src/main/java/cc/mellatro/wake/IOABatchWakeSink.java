/*
 * Feeds mono audio to an external ActiveStream.exe process and reads back a yes/no wake decision
 * with a score. Samples arrive one frame at a time through writeFrame, are gathered into
 * 160-sample blocks and are written to the child's standard input as little-endian 16-bit values;
 * flush pads a partial block with zeros. isWaked then sends a block of end markers, flushes the
 * pipe and reads an int and a float from the child's error stream, while an InputThread drains and
 * discards the child's standard output. Callers must flush before isWaked, because isWaked drops
 * any partially filled block.
 */
package cc.mellatro.wake;

import cc.mellatro.sio.HalfSamplingSink;
import cc.mellatro.sio.LEIO;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class IOABatchWakeSink extends SignalSink
{
	/**
	 * Block length in samples; audio, zero padding and the end marker all go out in blocks of this
	 * size.
	 */
	private static final int VQE_FRAME_SIZE = 160;
	private static final File DEFAULT_ENV_BASE = new File("lib/wake");
	private static final String EXE_ACTIVE = "ActiveStream.exe";
	/**
	 * End-of-utterance marker; 160 copies of it, 320 bytes, follow the audio on each isWaked call.
	 */
	private static final short FLAG_END = (short)0xf0f0;
	/**
	 * Passed to the child as its second argument.
	 */
	private static final int NUM_PADDING_ZEROS = 25;
	
	private double[] buffer = null;
	private int bufidx = 0;
	
	private short[] flagend = null;
	
	private Process process = null;
	private BufferedOutputStream subout = null;
	private BufferedInputStream subin = null;	
	private double score = 0;
	
	/**
	 * Starts the child with its executable path, the environment directory with a backslash
	 * appended, and the padding count as arguments; pb.start throws IOException if the executable
	 * cannot be started.
	 */
	public IOABatchWakeSink(File envbase) throws IOException
	{
		this.buffer = new double[VQE_FRAME_SIZE];
		this.flagend = new short[VQE_FRAME_SIZE];
		Arrays.fill(this.flagend, FLAG_END);
		
		ProcessBuilder pb = new ProcessBuilder(new File(envbase, EXE_ACTIVE).getAbsolutePath(), envbase.getAbsolutePath() + "\\", Integer.toString(NUM_PADDING_ZEROS));
		this.process = pb.start();
		
		// Results are read from the child's error stream, not from its standard output, which only
		// the InputThread reads.
		this.subin = new BufferedInputStream(this.process.getErrorStream());
		this.subout = new BufferedOutputStream(this.process.getOutputStream());
		
		// Draining standard output keeps the child from blocking once that pipe's buffer fills.
		new InputThread(this.process.getInputStream()).start();
	}
	
	public IOABatchWakeSink() throws IOException
	{
		this(DEFAULT_ENV_BASE);
	}

	@Override
	public int numChannels()
	{
		return 1;
	}

	/**
	 * Returns true when the child answers with a nonzero int; the float that follows is kept for
	 * wakeScore. The call blocks until the child has written both values.
	 */
	public boolean isWaked() throws IOException
	{
		int retval = 0;
		for(int t = 0; t < this.buffer.length; t++)
		{
			LEIO.writeLEShort(this.flagend[t], this.subout);
		}
		// Any samples sitting in a partial block are discarded here, so flush must be called
		// first.
		this.bufidx = 0;
		this.subout.flush();
		
		retval = LEIO.readLEInt(this.subin);
		this.score = LEIO.readLEFloat(this.subin);
		if(retval == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Score from the latest isWaked call; 0 before the first call.
	 */
	public double wakeScore()
	{
		return this.score;
	}
	
	@Override
	public void writeFrame(double[] frame) throws IOException
	{
		// Only the first channel of the frame is used.
		this.buffer[this.bufidx] = frame[0];
		if(++this.bufidx >= this.buffer.length)
		{
			for(int t = 0; t < this.buffer.length; t++)
			{
				// Scales by 32767, so 1.0 becomes 32767. The narrowing cast wraps values outside
				// about [-1, 1] instead of clamping them: 1.5 gives 49150, which becomes -16386.
				LEIO.writeLEShort((short)(this.buffer[t] * Short.MAX_VALUE), this.subout);
			}
			this.bufidx = 0;
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		// With 100 samples held, samples 100 to 159 are zeroed and a full 160-sample block goes
		// out; with none held, nothing is written. Only isWaked flushes the stream itself.
		if(this.bufidx > 0)
		{
			for(int t = this.bufidx; t < this.buffer.length; t++)
			{
				this.buffer[t] = 0.0;
			}
			for(int t = 0; t < this.buffer.length; t++)
			{
				LEIO.writeLEShort((short)(this.buffer[t] * Short.MAX_VALUE), this.subout);
			}
			this.bufidx = 0;
		}
	}
	
	@Override
	public void close() throws IOException
	{
		this.subin.close();
		this.subout.close();
	}
	
	/**
	 * Reads the child's standard output line by line and drops every line until end of stream or
	 * an I/O error, then closes the reader.
	 */
	private class InputThread extends Thread
	{
		private BufferedReader ssin = null;
		
		public InputThread(InputStream ssin)
		{
			this.ssin = new BufferedReader(new InputStreamReader(ssin));
		}
		
		public void run()
		{		
			String ts = null;
			try
			{
				while((ts = this.ssin.readLine()) != null)
				{
				}
			}
			catch(IOException e)
			{
			}
			finally
			{
				try
				{
					if(this.ssin != null)
					{
						this.ssin.close();
					}
				}
				catch(IOException e)
				{
				}
			}
		}
	}

	/**
	 * Runs four sample files through one child and prints the decision and score after each. The 8
	 * kHz files go in directly, and the 16 kHz files go through a HalfSamplingSink wrapped around
	 * the same sink.
	 */
	public static void main(String[] args) throws IOException
	{
		double[] p8k = Util.loadAudio(new File("lib/wake/positive8k.wav"));
		double[] n8k = Util.loadAudio(new File("lib/wake/negative8k.wav"));
		double[] p16k = Util.loadAudio(new File("lib/wake/positive16k.wav"));
		double[] n16k = Util.loadAudio(new File("lib/wake/negative16k.wav"));
		
		IOABatchWakeSink active = new IOABatchWakeSink();
		SignalSink half = new HalfSamplingSink(active);
		
		active.writeSamples(p8k);
		active.flush();
		System.out.println(active.isWaked() + ", score=" + active.wakeScore());
		
		active.writeSamples(n8k);
		active.flush();
		System.out.println(active.isWaked() + ", score=" + active.wakeScore());
		
		half.writeSamples(p16k);
		half.flush();
		System.out.println(active.isWaked() + ", score=" + active.wakeScore());
		
		half.writeSamples(n16k);
		half.flush();
		System.out.println(active.isWaked() + ", score=" + active.wakeScore());
		
		half.close();
	}
}
