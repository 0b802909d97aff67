/*
 * Joins wave files end to end into one output file. exec takes the output path followed by input
 * paths; when the first input is a directory, its ".wav" files replace the input list. The sorted
 * inputs are opened together as one WaveClips source. The source's sample rate, sample size and
 * channel count define the LightWaveSink, and samples are copied in chunks until the source
 * reports none left.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.WaveClips;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Package: cc.mellatro.toolkit<br>
 * Description: Concatenate multiple wave files into one wave file<br>
 */
public class WavCat extends ExperimentalStep
{
	private static final long serialVersionUID = 1331119314306075300L;

	private void usage()
	{
		System.err.println("Concatenate multiple wave files into one wave file.");
		System.err.println("Usage:");
		System.err.println("Usage: <output file> <wave directory>");
		System.err.println("Usage: <output file> <input directory or files...>");
	}
	
	/* (non-Javadoc)
	 * @see cc.mellatro.toolkit.ExperimentalStep#exec(java.lang.String[])
	 */
	@Override
	public void exec(String... args)
	{
		WaveClips source = null;
		LightWaveSink sink = null;
		try
		{
			File outfile = new File(args[0]);
			// With only an output argument this array is empty and infiles[0] throws, which leads
			// to the usage text.
			File[] infiles = new File[args.length-1];
			for(int n=0;n<infiles.length;n++)
				infiles[n] = new File(args[n+1]);
			// Only the first input is checked; when it is a directory, any further arguments are
			// dropped. The extension match ignores case.
			if(infiles[0].isDirectory())
			{
				List<File> inl = new LinkedList<File>();
				for(File f : infiles[0].listFiles())
				{
					if(f.getName().toLowerCase().endsWith(".wav"))
						inl.add(f);
				}
				infiles = new File[inl.size()];
				infiles = inl.toArray(infiles);
			}
			// Concatenation order follows File ordering of the paths, not the argument order.
			Arrays.sort(infiles);
			source = new WaveClips(false, infiles);
			
			for(File f : infiles)
				System.out.println(f.getName());
			
			sink = new LightWaveSink(source.sampleRate(), source.bitsPerSample(), 
					source.numChannels(), outfile);
			
			// Holds up to 1600 frames per channel; readSamples returns how many frames it filled,
			// and only that many are written.
			double[][] buffer = new double[sink.numChannels()][1600];
			int c = 0;
			while((c=source.readSamples(buffer))>0)
				sink.writeSamples(buffer, 0, c);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.usage();
		}
		finally
		{
			try
			{
				if(source!=null)
					source.close();
			}
			catch(IOException e){}
			try
			{
				if(sink!=null)
				{
					sink.flush();
					sink.close();
				}
			}
			catch(IOException e){}
		}
	}
	
	public static void main(String[] args)
	{
		new WavCat().exec(args);
	}
}
