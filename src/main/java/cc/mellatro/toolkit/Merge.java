/*
 * Combines several wave files into one multi-channel wave file. exec collects the inputs either
 * from a directory or from the argument list, prints their names, and hands them to merge. merge
 * wraps each file in a WaveSource and combines them through a SignalMixer. It then copies the
 * mixer's output to a LightWaveSink block by block.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.SignalMixer;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Merge multiple wave files into a multi-channel wave file.
 * 
 */
public class Merge extends ExperimentalStep
{
	private static final long serialVersionUID = 7359118320095305826L;

	private void usage()
	{
		System.err.println("Merge multiple wave files into a multi-channel wave file.");
		System.err.println("Usage:");
		System.err.println("merge <output file> <input files... or input directory>");
	}
	
	private void merge(File output, File ... input) throws IOException, UnsupportedAudioFileException
	{
		// The output's sampling rate and sample size come from the first input, and its channel
		// count comes from the mixer.
		WaveSource[] source = new WaveSource[input.length];
		for(int i = 0 ; i < source.length; ++i)
			source[i] = new WaveSource(input[i]);
		SignalSource mixer = new SignalMixer(source);
		
		AudioFormat format = source[0].audioFormat();
		SignalSink sink = new LightWaveSink(format.getSampleRate(),
				format.getSampleSizeInBits(), mixer.numChannels(), output);
		
		// The buffer holds 1600 frames per channel. Only the count returned by each read is
		// written, so a short final block is not padded.
		double[][] buffer = new double[sink.numChannels()][1600];
		int count = 0;
		while((count = mixer.readSamples(buffer)) > 0)
			sink.writeSamples(buffer, 0, count);
		
		mixer.close();
		sink.flush();
		sink.close();
	}
	
	@Override
	public void exec(String ... args)
	{
		try
		{
			List<File> inputlist = new ArrayList<File>();

			// When args[1] is a directory, its .wav files are used, matched case-insensitively and
			// sorted by path, and any later arguments are ignored. Otherwise every argument after
			// the output name is taken as an input file.
			File base = new File(args[1]);
			if(base.isDirectory())
			{
				for(File f : base.listFiles())
				{
					String name = f.getName();
					if(name.toLowerCase().endsWith(".wav"))
						inputlist.add(f);
				}
				
				Collections.sort(inputlist);
			}
			else
			{
				for(int i = 1; i < args.length; ++i)
					inputlist.add(new File(args[i]));
			}
			
			File[] input = new File[inputlist.size()];
			input = inputlist.toArray(input);
			for(File f : input)
				System.out.println(f.getName());
			
			merge(new File(args[0]), input);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			usage();
		}
	}
	
	public static void main(String[] args) throws IOException, UnsupportedAudioFileException
	{
		new Merge().exec(args);
	}
}
