/*
 * Treats a list of WAV files as one clip collection: the constructor reads sample rate, sample
 * size and channel count from the first file, and isCompatible accepts a later clip only if all
 * three match.
 */
package cc.mellatro.sio;

import java.io.File;
import java.io.IOException;

/**
 * Wave clips are a collection of files under given path.
 * 
 */
public class WaveClips extends AbstractSignalClips
{
	private double fs = 0;
	
	private int nbits;
	
	private int numchs;
	
	public WaveClips(boolean loop, File... clipfiles) throws IOException
	{
		super(loop, clipfiles);
		// The first clip must be a .wav file; its source is opened only to read the format, then
		// closed.
		LightWaveSource ws = (LightWaveSource)initSignalClip(clipFile(0));
		fs = ws.samplingRate();
		nbits = ws.sampleSizeInBits();
		numchs = ws.numChannels();
		ws.close();
	}
	
	
	public double sampleRate()
	{
		return fs;
	}
	
	public int bitsPerSample()
	{
		return nbits;
	}
	
	public SignalSource initSignalClip(File path) throws IOException
	{
		if(path.isDirectory()) return null;
		String name = path.getName();
		// The extension test ignores case, so ".WAV" is accepted too.
		if(!name.toLowerCase().endsWith(".wav")) return null;
		
		return new LightWaveSource(path);
	}

	public boolean isCompatible(SignalSource source)
	{
		LightWaveSource ws = (LightWaveSource)source;
		if(fs == 0)
		{
			fs = ws.samplingRate();
			nbits = ws.sampleSizeInBits();
			numchs = ws.numChannels();
			return true;
		}
		else
		{
			if(fs == ws.samplingRate() && nbits == ws.sampleSizeInBits() &&
				numchs == ws.numChannels())
				return true;
		}
		return false;
	}
}
