package cc.mellatro.sio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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
 * Signal source for MellaTro 6-channel devices.
 * 
 */
public class SoundConnSource6ch extends SignalSource
{
	/** Text the mixer contains, the mixer must be a USB audio class mixer. */
	private static final String MIXER_CONTAINS = "USB Audio Interface";
	
	/** Text the mixer contains under Linux, the mixer must be a USB audio class mixer. */
	private static final String MIXER_CONTAINS_LINUX = "Audio [";
	
	/** Sampling rate of the underlying signal. */
	private static final float FS_UNDERLYING = 48000;
	
	/** Sampling rate of the outputting signal. */
	private static final double FS_OUT = 16000;
	
	/** Bits per sample. */
	private static final int BITS_PER_SAMPLE = 16;
	
	/** No. of channels in each underlying frame(sample). */
	private static final int NUM_CHS_UNDERLYING = 2;
	
	/** Number of channels outputting. */
	private static final int NUM_CHS_OUT = 6;
	
	/**
	 * Same flag patterns as the 12-channel source. 0xf0f0 - 0x10000 = -3856 in signed 16-bit
	 * units.
	 */
	private static final int FLAG2 = 0xf0f;
	
	private static final int FLAG1 = 0xf0f0 - 0x10000;
	
	/**
	 * Fixed positions of the flag channels within the 6-channel window. This class has no
	 * configurable order.
	 */
	private static final int FLAG1_IDX = 4;
	
	private static final int FLAG2_IDX = 5;
	
	private static final int FLAGTH = 10;
	
	private static final int MAX_ERROR_FRAMES = 50;
	
	
	private TargetDataLine line = null;
	
	private SignalSource source = null;
	
	private double[] frame2 = new double[NUM_CHS_UNDERLYING];
	
	/**
	 * Window of 6 raw channels, filled from 6 / 2 = 3 stereo frames.
	 */
	private double[] frame6 = new double[NUM_CHS_OUT];
	
	/**
	 * Number of consecutive shifts without a flag match. Reset only after a successful readFrame.
	 */
	private int errframes = 0;
	
	
	/**
	 * Create a MellaTro data source using the given previous signal source to get the raw
	 * 6-channel signal.
	 * The output mode is 6 channels.
	 * @param source A signal source, SHOULD be a wave source of 48kHz/16bit/2ch.
	 */
	public SoundConnSource6ch(SignalSource source)
	{
		// Unlike the device constructor, this one opens no line, so close only closes the given
		// source.
		this.source = source;
	}
	
	/**
	 * Create a MellaTro 6-channel data source by reading from an audio input MellaTro device, no
	 * underlying/previous sources. The output mode is 6 channels.
	 * @throws LineUnavailableException If the mixer doesn't supported.
	 */
	public SoundConnSource6ch() throws LineUnavailableException
	{
		Mixer mixer = null;
		for(Mixer.Info minfo : AudioSystem.getMixerInfo())
		{
			// As in the 12-channel source, port mixers are skipped. The first name match is used.
			if(minfo.getName().toLowerCase().contains("port")) continue;
			if(minfo.getName().contains(MIXER_CONTAINS) || minfo.getName().contains(MIXER_CONTAINS_LINUX))
			{
				mixer = AudioSystem.getMixer(minfo);
				break;
			}
		}
		if(mixer == null)
			throw new RuntimeException("Failed to find the mixer, please check the hardware.");
		
		// 48 kHz stereo frames; three form one 6-channel frame, so 48000 / 3 = 16000 = FS_OUT.
		AudioFormat format = new AudioFormat(FS_UNDERLYING, BITS_PER_SAMPLE, NUM_CHS_UNDERLYING, true, false);
		Line.Info linfo = new DataLine.Info(TargetDataLine.class, format);
		
		line = (TargetDataLine)mixer.getLine(linfo);
		line.open(format);
		source = new WaveSource(new AudioInputStream(line), true);
		line.start();
		
	}
	
	public double sampleRate()
	{
		return FS_OUT;
	}
	
	public int bitsPerSample()
	{
		return BITS_PER_SAMPLE;
	}
	
	public int numChannels()
	{
		return NUM_CHS_OUT;
	}

	public void close() throws IOException
	{
		if(line != null)
		{
			line.stop();
			line.flush();
			line.close();
		}
		source.close();
	}
	
	
	public void readFrame(double[] frame) throws IOException, EOFException
	{
		for(int i = 0; i < frame6.length / frame2.length; ++ i)
		{
			source.readFrame(frame2);
			System.arraycopy(frame2, 0, frame6, i * frame2.length, frame2.length);
		}
		for(; ; )
		{
			// Aligned when channels 4 and 5, scaled by 32767, are within FLAGTH of the flag
			// patterns.
			if(Math.abs(frame6[FLAG1_IDX] * 32767 - FLAG1) <= FLAGTH &&
				Math.abs(frame6[FLAG2_IDX] * 32767 - FLAG2) <= FLAGTH)
				break;
			
			// Shifts the window by one stereo frame and appends a new one, then retests.
			System.arraycopy(frame6,
				frame2.length,
				frame6,
				0,
				frame6.length - frame2.length);
			source.readFrame(frame2);
			System.arraycopy(frame2,
				0,
				frame6,
				frame6.length - frame2.length,
				frame2.length);
			
			if(++ errframes < MAX_ERROR_FRAMES) continue;
			errframes = 0;
			throw new IOException("Error frame format, flags mismatched for " + MAX_ERROR_FRAMES +
				" frames.");
		}
		
		// Copies all 6 channels, flags included, so frame must hold at least 6 values.
		System.arraycopy(frame6, 0, frame, 0, numChannels());
		errframes = 0;
	}
	
	
	
	/**
	 * @param args
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 */
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException
	{
		// Raw 16-bit 2-channel PCM input, decoded without a header.
		SignalSource source = new PCMSource(16,2,new BufferedInputStream(new FileInputStream("D:/录音.pcm")));
		source = new SoundConnSource6ch(source);
		
        LightWaveSink sink = new LightWaveSink(16000,
                                               16,
                                               source.numChannels(),
                                               new File("D:/sc6ch.wav"));
        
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
