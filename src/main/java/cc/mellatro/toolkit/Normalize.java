/*
 * Rescales each .wav file in a directory so that its power matches a target recording, and writes
 * the result to an output directory. exec reads the options and measures the target's mean power
 * over all its channels and samples. Each utterance is then high-pass filtered if requested,
 * trimmed at both ends, and scaled. Files where the scaling would push any sample past full scale
 * are skipped. uttPower measures power over blocks at or above the noise floor, so only those
 * blocks decide the gain.
 */
package cc.mellatro.toolkit;

import cc.mellatro.blas.BLAS;
import cc.mellatro.mode.HPF;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Normalize short utterances to the target level.
 * 
 */
public class Normalize extends ExperimentalStep
{
	private static final long serialVersionUID = -1947544303968558471L;

	private static final int BLOCK_SIZE = 320;
	private static final double SATURATION_THRESHOLD = 1.0;

	/**
	 * The number of scaling passes per utterance. It matters only when a noise floor is set,
	 * because scaling changes which blocks pass the floor.
	 */
	private int repeat = 5;
	private double noisefloor = Double.NEGATIVE_INFINITY;
	private HPF hpf = null;
	private double lcut = 0.0;
	private double rcut = 0.0;

	@Override
	public void exec(String... args)
	{
		try
		{
			File ftarget = new File(args[0]);
			File basein = new File(args[1]);
			File baseout = new File(args[2]);

			Map<String, List<String>> argmap = ExperimentalStep.parseArgs(args);
			if(argmap.containsKey("--noisefloor"))
				noisefloor = Double.parseDouble(argmap.get("--noisefloor").get(0));
			if (argmap.containsKey("--hpf"))
			{
				List<String> shpf = argmap.get("--hpf");
				// The --hpf values are split in half: the first half is b and the second half is
				// a. For example, "1 -1 1 -0.95" gives b=[1,-1] and a=[1,-0.95]. With an odd
				// count, the last value is ignored.
				double[] b = new double[shpf.size() / 2];
				double[] a = new double[shpf.size() / 2];
				for (int i = 0; i < b.length; ++i)
					b[i] = Double.parseDouble(shpf.get(i));
				for (int i = 0; i < a.length; ++i)
					a[i] = Double.parseDouble(shpf.get(b.length + i));
				hpf = new HPF(1, b, a);
			}
			if(argmap.containsKey("--lcut"))
				lcut = Double.parseDouble(argmap.get("--lcut").get(0));
			if(argmap.containsKey("--rcut"))
				rcut = Double.parseDouble(argmap.get("--rcut").get(0));

			double powtarget = 0.0;
			LightWaveSource source = new LightWaveSource(ftarget);
			double[][] buffer = new double[source.numChannels()][BLOCK_SIZE];
			int count = 0;
			double totalcount = 0;
			while ((count = source.readSamples(buffer)) > 0)
			{
				for (int m = 0; m < source.numChannels(); ++m)
					for (int t = 0; t < count; ++t)
						powtarget += buffer[m][t] * buffer[m][t];
				totalcount += count;
			}
			source.close();
			// The target power is the mean square over all channels and all samples of the target
			// file.
			powtarget /= source.numChannels() * totalcount;

			for (File futt : listFiles(basein, ".wav"))
			{
				LightWaveSource uttsource = new LightWaveSource(futt);
				double[] tmpdata = uttsource.toArray((double[]) null);
				uttsource.close();

				if (hpf != null)
					hpf.process(tmpdata, 0, tmpdata.length);

				// The cut lengths in seconds become sample counts. For example, at 16000 Hz, lcut
				// 0.5 skips the first 8000 samples. The filter runs before the cut, so it also
				// sees the trimmed edges.
				int offset = (int) (lcut * uttsource.samplingRate());
				int len = tmpdata.length - offset
						- (int) (rcut * uttsource.samplingRate());
				double[] data = new double[len];
				System.arraycopy(tmpdata, offset, data, 0, data.length);

				// Each pass applies the ratio of target to current RMS. With the default floor of
				// negative infinity every block counts, so the first pass already hits the target
				// and the later passes multiply by 1.
				for (int rep = 0; rep < repeat; ++rep)
					BLAS.multiply(Math.sqrt(powtarget) / Math.sqrt(uttPower(data)),
							data, data);

				// check saturation
				boolean issaturated = false;
				// Any sample with magnitude above 1.0 rejects the file, and nothing is written for
				// it; so does NaN, the result when no block reaches the noise floor.
				for (int t = 0; t < data.length; ++t)
					if (Math.abs(data[t]) > SATURATION_THRESHOLD || Double.isNaN(data[t]))
					{
						issaturated = true;
						break;
					}
				if (issaturated)
				{
					System.err.println("FAILED: " + futt);
					continue;
				}

				LightWaveSink sink = new LightWaveSink(uttsource.samplingRate(),
						uttsource.sampleSizeInBits(), uttsource.numChannels(), new File(
								baseout, futt.getName()));
				sink.writeSamples(data);
				sink.flush();
				sink.close();

				System.out.println("DONE: " + futt);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println();
			usage();
		}
	}

	/**
	 * Splits data into 320-sample blocks, with the last block possibly shorter. It sums the power
	 * of the blocks whose mean power in dB is at or above noisefloor, and divides by their sample
	 * count. For example, 700 samples give blocks of 320, 320 and 60. If no block passes, the
	 * result is 0/0.
	 */
	private double uttPower(double[] data)
	{
		double uttpow = 0.0;
		double blockpow = 0.0;
		int uttsize = 0;
		int bsize = 0;
		for (int idx = 0; idx < data.length; idx += bsize)
		{
			bsize = Math.min(BLOCK_SIZE, data.length - idx);
			blockpow = 0.0;
			for (int t = 0; t < bsize; ++t)
				blockpow += data[idx + t] * data[idx + t];
			if (Util.pow2db(blockpow / bsize) >= noisefloor)
			{
				uttpow += blockpow;
				uttsize += bsize;
			}
		}
		return uttpow / uttsize;
	}

	private void usage()
	{
		System.err.println("Normalize short utterances to the target level.");
		System.err.println();
		System.err.println("Usage:");
		System.err
				.println("normalize <target wav> <input directory> <output directory> [options]");
		System.err.println();
		System.err.println("Options:");
		System.err.println("--noisefloor <dB>: noise floor.");
		System.err.println("--lcut <second>: left cut (second).");
		System.err.println("--rcut <second>: right cut (second).");
		System.err.println("--hpf <coefficients>: high pass filter: b, a.");
	}
	
	public static void main(String[] args)
	{
		new Normalize().exec(args);
	}
}
