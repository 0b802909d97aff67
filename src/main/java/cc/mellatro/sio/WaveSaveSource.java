package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Wave saving source, that reads samples from the source signal,
 * and writes them to a wave file at the same time.
 * 
 */
public class WaveSaveSource extends SignalSource
{
	private SignalSource orisource;
	
	private SignalSink orisink;
	
	
	public WaveSaveSource(SignalSource orisource, double fs, int nbits, File dest) throws IOException
	{
		this.orisource = orisource;
		// The sink's channel count is taken from the source at construction time. fs and nbits
		// describe the file only and are not checked against the source.
		orisink = new LightWaveSink(fs, nbits, orisource.numChannels(), dest);
	}

	
	public int numChannels()
	{
		return orisource.numChannels();
	}

	public void readFrame(double[] frame) throws EOFException, IOException
	{
		// Each frame is written to the file right after it is read, so the file holds exactly what
		// callers received.
		orisource.readFrame(frame);
		orisink.writeFrame(frame);
	}

	
	public void close() throws IOException
	{
		// The source is closed before the sink is flushed. If source.close throws, the sink is
		// left unflushed and open.
		orisource.close();
		
		orisink.flush();
		orisink.close();
	}
}
