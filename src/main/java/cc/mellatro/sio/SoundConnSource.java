package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Signal source for MellaTro devices.
 * 
 */
public class SoundConnSource extends SignalSource
{
	/** Text the mixer contains, the mixer must be a USB audio class mixer. */
	private static final String MIXER_CONTAINS = "USB Audio";
	
	/** Text the mixer contains under Linux, the mixer must be a USB audio class mixer. */
	private static final String MIXER_CONTAINS_LINUX = "Audio [";
	
	/** Sampling rate of the underlying signal. */
	private static final float FS_UNDERLYING = 96000;
	
	/** Sampling rate of the outputting signal. */
	private static final double FS_OUT = 16000;
	
	/** Bits per sample. */
	private static final int BITS_PER_SAMPLE = 16;
	
	/** No. of channels in each underlying frame(sample). */
	private static final int NUM_CHS_UNDERLYING = 2;
	
	/** Number of channels inputting. */
	private static final int NUM_CHS_IN = 12;
	
	/**
	 * Expected FLAG2 value in signed 16-bit sample units; a frame only counts as aligned when its
	 * FLAG2 channel, scaled by 32767, lies within FLAGTH of this.
	 */
	private static final int FLAG2 = 0xf0f;
	
	/**
	 * Subtracting 0x10000 gives the signed 16-bit reading of 0xf0f0: 61680 - 65536 = -3856. A
	 * sample scaled by 32767 is compared with this value.
	 */
	private static final int FLAG1 = 0xf0f0 - 0x10000;
	
	/**
	 * Tolerance in 16-bit units for both flag checks. It absorbs the rounding of the sample to
	 * double and back.
	 */
	private static final int FLAGTH = 10;
	
	/**
	 * Number of consecutive 2-channel shifts without a flag match before readFrame gives up with
	 * an IOException.
	 */
	private static final int MAX_ERROR_FRAMES = 50;
	
	
	private TargetDataLine line = null;
	
	private SignalSource source = null;
	
	/**
	 * One underlying stereo frame. Six of these fill frame12, since NUM_CHS_IN /
	 * NUM_CHS_UNDERLYING = 6.
	 */
	private double[] frame2 = new double[NUM_CHS_UNDERLYING];
	
	/**
	 * Sliding window of 12 raw channels. It keeps its contents between calls, but every call
	 * refills it first.
	 */
	private double[] frame12 = new double[NUM_CHS_IN];
	
	/**
	 * The array passed to setChannelOrder, kept as given. Callers must not modify it.
	 */
	private ChannelOrder[] chorder;
	
	/**
	 * Indexed by ChannelOrder ordinal and holds that channel's position in frame12. It must be set
	 * before readFrame or channelIndex is called.
	 */
	private int[] chidxmap;
	
	/**
	 * This initial value is replaced in every constructor by setOutputMode.
	 */
	private ChannelRearranger rearranger = new Rearranger7();
	
	/**
	 * Counts shifts since the last aligned frame. It resets only after a successful readFrame, so
	 * one call can shift up to MAX_ERROR_FRAMES times.
	 */
	private int errframes = 0;
	
	
	/**
	 * Channel order of MellaTro input signal.
	 * One should know exactly MIC1~8, line input(left and right), and
	 * two flag channels.
	 */
	@SuppressWarnings("javadoc")
	public static enum ChannelOrder
	{
		MIC1, MIC2, MIC3, MIC4, MIC5, MIC6, MIC7, MIC8, LINE_L, LINE_R, FLAG1, FLAG2
	}
	
	/**
	 * The number in each name is the output channel count reported by numChannels.
	 */
	@SuppressWarnings("javadoc")
	public static enum OutputMode
	{
		OUTPUT7CH, OUTPUT10CH, OUTPUT12CH
	}
	
	
	/**
	 * Serializable non-static inner classes; they read the enclosing instance's chidxmap through
	 * channelIndex.
	 */
	private interface ChannelRearranger extends Serializable
	{
		int numChannels();
		
		OutputMode outputMode();
		
		/**
		 * Copies the selected channels of frame12 into frame, in MIC1..FLAG2 enum order. frame
		 * must hold at least numChannels() values.
		 */
		void rearrange(double[] frame12, double[] frame);
	}
	
	
	/**
	 * Create a MellaTro data source using the given previous signal source,
	 * choose the output mode.
	 * @param source
	 * @param mode
	 */
	public SoundConnSource(SignalSource source, OutputMode mode)
	{
		this.source = source;
		// The output mode is set before the channel order. Both must be in place before the first
		// readFrame.
		setOutputMode(mode);
		setDefaultChannelOrder();
	}
	
	
	/**
	 * Create a MellaTro data source using the given previous signal source to get the raw
	 * 12-channel signal.
	 * The output mode is 7 channels.
	 * @param source A signal source, here must be a wave source of 96kHz/16bit/2ch.
	 */
	public SoundConnSource(SignalSource source)
	{
		this(source, OutputMode.OUTPUT7CH);
	}
	
	
	/**
	 * @param mode
	 * @throws LineUnavailableException
	 */
	public SoundConnSource(OutputMode mode) throws LineUnavailableException
	{
		Mixer mixer = null;
		for(Mixer.Info minfo : AudioSystem.getMixerInfo())
		{
			// Mixers whose names contain "port" are skipped, even when they also match the USB
			// text.
			if(minfo.getName().toLowerCase().contains("port")) continue;
			// The first mixer whose name matches either text is used. Any later devices are
			// ignored.
			if(minfo.getName().contains(MIXER_CONTAINS) || minfo.getName().contains(MIXER_CONTAINS_LINUX))
			{
				mixer = AudioSystem.getMixer(minfo);
				break;
			}
		}
		// Thrown as an unchecked exception, not as LineUnavailableException.
		if(mixer == null)
			throw new RuntimeException("Failed to find the mixer, please check the hardware.");
		
		// Signed little-endian 16-bit stereo at 96 kHz. Six stereo frames form one 12-channel
		// frame, so 96000 / 6 = 16000, which matches FS_OUT.
		AudioFormat format = new AudioFormat(FS_UNDERLYING, BITS_PER_SAMPLE, NUM_CHS_UNDERLYING, true, false);
		Line.Info linfo = new DataLine.Info(TargetDataLine.class, format);
		
		line = (TargetDataLine)mixer.getLine(linfo);
		line.open(format);
		// The line is opened before the wave source wraps it and started after. The close method
		// stops, flushes and closes it.
		source = new WaveSource(new AudioInputStream(line), true);
		line.start();
		
		setOutputMode(mode);
		setDefaultChannelOrder();
	}
	
	
	/**
	 * Create a MellaTro data source by reading from an audio input MellaTro device, no
	 * underlying/previous sources. The output mode is 7 channels.
	 * @throws LineUnavailableException If the mixer doesn't supported.
	 */
	public SoundConnSource() throws LineUnavailableException
	{
		this(OutputMode.OUTPUT7CH);
	}
	
	
	/**
	 * This source's underlying signal source, for recording and archiving wave files.
	 */
	public SignalSource previousSource()
	{
		return source;
	}
	
	public double sampleRate()
	{
		// Output rate, derived from the underlying rate: 96000 stereo frames/s divided by 6 frames
		// per output frame gives 16000.
		return FS_OUT;
	}
	
	public int bitsPerSample()
	{
		return BITS_PER_SAMPLE;
	}
	
	public int numChannels()
	{
		return rearranger.numChannels();
	}
	
	public OutputMode getOutputMode()
	{
		return rearranger.outputMode();
	}
	
	/**
	 * Set the output mode, which decides the number of output channels.
	 * @param mode
	 */
	public void setOutputMode(OutputMode mode)
	{
		switch(mode)
		{
			case OUTPUT7CH:
				rearranger = new Rearranger7();
				break;
			case OUTPUT10CH:
				rearranger = new Rearranger10();
				break;
			case OUTPUT12CH:
				rearranger = new Rearranger12();
				break;
		}
	}
	
	/**
	 * Get the channel order of underlying sound connect devices, the order may be wrong.
	 * Don't change the contents of the result(exact the return value array self).
	 * @return
	 */
	public ChannelOrder[] getChannelOrder()
	{
		return chorder;
	}
	
	/**
	 * Set the channel order, you must know exactly the underlying channel order,
	 * and must specify it one by one correctly.
	 * 
	 * @param chorder
	 * @throws IllegalArgumentException If the <tt>chorder</tt>'s length is not 12, or there is any
	 *            channel that appear more than once.
	 */
	public void setChannelOrder(ChannelOrder... chorder)
	{
		// The length is checked first, so the duplicate check below covers all 12 slots.
		if(chorder.length != NUM_CHS_IN)
			throw new IllegalArgumentException("No. of channels not match: " +
				chorder.length + ", " + NUM_CHS_IN);
		
		// The field is assigned after validation, so a refused order leaves both chorder and
		// chidxmap as they were.
		Map<ChannelOrder, Integer> map = new HashMap<ChannelOrder, Integer>();
		for(int m = 0; m < NUM_CHS_IN; m ++)
		{
			if(map.containsKey(chorder[m])) throw new IllegalArgumentException(
				"Duplicate channel: " + chorder[m]);
			map.put(chorder[m], m);
		}
		this.chorder = chorder;
		
		chidxmap = new int[NUM_CHS_IN];
		chidxmap[0] = map.get(ChannelOrder.MIC1);
		chidxmap[1] = map.get(ChannelOrder.MIC2);
		chidxmap[2] = map.get(ChannelOrder.MIC3);
		chidxmap[3] = map.get(ChannelOrder.MIC4);
		chidxmap[4] = map.get(ChannelOrder.MIC5);
		chidxmap[5] = map.get(ChannelOrder.MIC6);
		chidxmap[6] = map.get(ChannelOrder.MIC7);
		chidxmap[7] = map.get(ChannelOrder.MIC8);
		chidxmap[8] = map.get(ChannelOrder.LINE_L);
		chidxmap[9] = map.get(ChannelOrder.LINE_R);
		chidxmap[10] = map.get(ChannelOrder.FLAG1);
		chidxmap[11] = map.get(ChannelOrder.FLAG2);
	}
	
	
	/**
	 * Set a default channel order which is hard-coded in this source implementation.
	 */
	public void setDefaultChannelOrder()
	{
		// Position i here is the index of that channel in frame12. For example, FLAG1 is at index
		// 1 and MIC1 at index 5.
		setChannelOrder(ChannelOrder.LINE_R,
			ChannelOrder.FLAG1,
			ChannelOrder.FLAG2,
			ChannelOrder.MIC8,
			ChannelOrder.LINE_L,
			ChannelOrder.MIC1,
			ChannelOrder.MIC2,
			ChannelOrder.MIC3,
			ChannelOrder.MIC4,
			ChannelOrder.MIC5,
			ChannelOrder.MIC6,
			ChannelOrder.MIC7);
	}
	
	/**
	 * Get the channel index of the specified channel, index counting from 0.
	 * @param order
	 * @return
	 */
	public int channelIndex(ChannelOrder order)
	{
		// Relies on chidxmap being filled in the same order as the enum declaration.
		return chidxmap[order.ordinal()];
	}
	
	public void close() throws IOException
	{
		if(line != null)
		{
			line.stop();
			line.flush();
			line.close();
		}
		// The underlying source is closed in both construction paths, including one passed in by
		// the caller.
		source.close();
	}
	
	
	public void readFrame(double[] frame) throws IOException, EOFException
	{
		// Reads 12 / 2 = 6 stereo frames to fill the 12-channel window.
		for(int i = 0; i < frame12.length / frame2.length; ++ i)
		{
			source.readFrame(frame2);
			System.arraycopy(frame2, 0, frame12, i * frame2.length, frame2.length);
		}
		for(; ; )
		{
			// Checks whether the flag channels hold the expected patterns at their configured
			// positions. If they do, the window is aligned with a device frame.
			if(Math.abs(frame12[channelIndex(ChannelOrder.FLAG1)] * 32767 - FLAG1) <= FLAGTH &&
				Math.abs(frame12[channelIndex(ChannelOrder.FLAG2)] * 32767 - FLAG2) <= FLAGTH)
				break;
			
			// On a mismatch, the window shifts left by one stereo frame. A new stereo frame is
			// then appended, so alignment is searched two channels at a time.
			System.arraycopy(frame12,
				frame2.length,
				frame12,
				0,
				frame12.length - frame2.length);
			source.readFrame(frame2);
			System.arraycopy(frame2,
				0,
				frame12,
				frame12.length - frame2.length,
				frame2.length);
			
			// Throws on the 50th consecutive shift, and the count starts over for the next call.
			// Data read so far is lost and the window stays partly shifted.
			if(++ errframes < MAX_ERROR_FRAMES) continue;
			errframes = 0;
			throw new IOException("Error frame format, flags mismatched for " + MAX_ERROR_FRAMES +
				" frames.");
		}
		
		rearranger.rearrange(frame12, frame);
		// Reset on success as on failure, so alignment failures across calls do not add up.
		errframes = 0;
	}
	
	
	/**
	 * Rearrange signal channels according to current channel <tt>chorder</tt>.
	 * This is a useful method, by which people can compute virtual channels.
	 * @param frame12 input signal, must be a doubles array of 12 channels,
	 *            otherwise, exception will be thrown.
	 * @param frame output signal,
	 *            <ul>
	 *            <li>for {@link OutputMode#OUTPUT12CH} mode,
	 *            must be a doubles array of 12 channels;</li>
	 *            <li>for {@link OutputMode#OUTPUT10CH} mode,
	 *            must be a doubles array of 10 channels;</li>
	 *            <li>for {@link OutputMode#OUTPUT7CH} mode,
	 *            must be a doubles array of 7 channels,
	 *            otherwise, exception will be thrown.</li>
	 *            </ul>
	 */
	public void rearrange(double[] frame12, double[] frame)
	{
		rearranger.rearrange(frame12, frame);
	}
	
	
	private class Rearranger7 implements ChannelRearranger
	{
		private static final long serialVersionUID = 4856043592446099100L;
		
		public int numChannels()
		{
			return 7;
		}
		
		public OutputMode outputMode()
		{
			return OutputMode.OUTPUT7CH;
		}
		
		public void rearrange(double[] frame12, double[] frame)
		{
			frame[0] = frame12[channelIndex(ChannelOrder.MIC1)];
			frame[1] = frame12[channelIndex(ChannelOrder.MIC2)];
			frame[2] = frame12[channelIndex(ChannelOrder.MIC3)];
			frame[3] = frame12[channelIndex(ChannelOrder.MIC4)];
			frame[4] = frame12[channelIndex(ChannelOrder.MIC5)];
			frame[5] = frame12[channelIndex(ChannelOrder.MIC6)];
			frame[6] = frame12[channelIndex(ChannelOrder.MIC7)];
		}
	}
	
	
	private class Rearranger10 implements ChannelRearranger
	{
		private static final long serialVersionUID = -8516755476301685250L;
		
		public int numChannels()
		{
			return 10;
		}
		
		public OutputMode outputMode()
		{
			return OutputMode.OUTPUT10CH;
		}
		
		public void rearrange(double[] frame12, double[] frame)
		{
			frame[0] = frame12[channelIndex(ChannelOrder.MIC1)];
			frame[1] = frame12[channelIndex(ChannelOrder.MIC2)];
			frame[2] = frame12[channelIndex(ChannelOrder.MIC3)];
			frame[3] = frame12[channelIndex(ChannelOrder.MIC4)];
			frame[4] = frame12[channelIndex(ChannelOrder.MIC5)];
			frame[5] = frame12[channelIndex(ChannelOrder.MIC6)];
			frame[6] = frame12[channelIndex(ChannelOrder.MIC7)];
			frame[7] = frame12[channelIndex(ChannelOrder.MIC8)];
			frame[8] = frame12[channelIndex(ChannelOrder.LINE_L)];
			frame[9] = frame12[channelIndex(ChannelOrder.LINE_R)];
		}
	}
	
	
	private class Rearranger12 implements ChannelRearranger
	{
		private static final long serialVersionUID = -1473360206444502161L;
		
		public int numChannels()
		{
			return 12;
		}
		
		public OutputMode outputMode()
		{
			return OutputMode.OUTPUT12CH;
		}
		
		public void rearrange(double[] frame12, double[] frame)
		{
			frame[0] = frame12[channelIndex(ChannelOrder.MIC1)];
			frame[1] = frame12[channelIndex(ChannelOrder.MIC2)];
			frame[2] = frame12[channelIndex(ChannelOrder.MIC3)];
			frame[3] = frame12[channelIndex(ChannelOrder.MIC4)];
			frame[4] = frame12[channelIndex(ChannelOrder.MIC5)];
			frame[5] = frame12[channelIndex(ChannelOrder.MIC6)];
			frame[6] = frame12[channelIndex(ChannelOrder.MIC7)];
			frame[7] = frame12[channelIndex(ChannelOrder.MIC8)];
			frame[8] = frame12[channelIndex(ChannelOrder.LINE_L)];
			frame[9] = frame12[channelIndex(ChannelOrder.LINE_R)];
			frame[10] = frame12[channelIndex(ChannelOrder.FLAG1)];
			frame[11] = frame12[channelIndex(ChannelOrder.FLAG2)];
		}
	}
	
	
	/**
	 * For test, converts a recorded raw wave file into a 12-channel wave file.
	 * 
	 * @param args
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 */
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException
	{
		// Test input path; the file is expected to be a 96 kHz/16-bit/2-channel recording.
		SignalSource source = new WaveSource(new File("D:/Untitled.wav"));
		
		SoundConnSource sc = new SoundConnSource(source);
		sc.setOutputMode(OutputMode.OUTPUT12CH);
		
		source = sc;
		
        // The sink takes the output rate of 16 kHz and 12 channels from sc, not from the raw wave
        // file.
        LightWaveSink sink = new LightWaveSink(sc.sampleRate(),
                                               sc.bitsPerSample(),
                                               sc.numChannels(),
                                               new File("D:/sc.wav"));
        
        double[][] buffer = new double[source.numChannels()][8000];
        
        int c = 0;
        while((c = source.readSamples(buffer)) > 0)
        {
        	sink.writeSamples(buffer, 0, c);
        }
        
        source.close();
        
        sink.flush();
        sink.close();
        
        System.out.println("Completed.");
	}
}
