/*
 * Mixes one speech file with any number of noise files at given gains, writes the sum, and reports
 * the measured speech power, noise powers and SNRs. exec parses the arguments, then reads speech
 * and noise in 320-sample blocks. applyGain scales each block and measures its power over the
 * selected channels. Only blocks at or above the noise floor count toward the reported averages.
 */
package cc.mellatro.toolkit;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveClips;
import cc.mellatro.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Mix audios with different SNR.
 * 
 */
public class Mix extends ExperimentalStep
{
	private static final long serialVersionUID = 7227448791630977572L;

	@Override
	public void exec(String... args)
	{
		try
		{
			// argidx stops at the first "--" option, or at the end of the arguments. The output
			// file is the argument just before it. For example, "s.wav 0 n.wav -10 out.wav --mics
			// 0" gives argidx 5, one noise file and output args[4].
			int argidx = 0;
			for(; argidx < args.length; ++argidx)
				if(args[argidx].startsWith("--"))
					break;

			File fspeech = new File(args[0]);
			// A gain given in dB is turned into an amplitude factor by taking the square root of
			// its power ratio.
			double gspeech = Math.sqrt(Util.db2pow(Double.parseDouble(args[1])));
			File fout = new File(args[argidx - 1]);

			int numnoise = (argidx - 3) / 2;
			File[] fnoise = new File[numnoise];
			double[] gnoise = new double[numnoise];
			for (int i = 0; i < numnoise; ++i)
			{
				fnoise[i] = new File(args[2 + 2 * i]);
				gnoise[i] = Math.sqrt(Util.db2pow(Double.parseDouble(args[2 + 2 * i
						+ 1])));
			}
			
			Map<String, List<String>> argmap = ExperimentalStep.parseArgs(args);
			int[] micchs = null;
			if(argmap.containsKey("--mics"))
			{
				List<String> sidx = argmap.get("--mics");
				if (sidx != null && !sidx.isEmpty())
				{
					micchs = new int[sidx.size()];
					for (int i = 0; i < sidx.size(); ++i)
						micchs[i] = Integer.parseInt(sidx.get(i));
				}
			}

			double noisefloor = -55.0;
			if(argmap.containsKey("--noisefloor"))
				noisefloor = Double.parseDouble(argmap.get("--noisefloor").get(0));
			
			LightWaveSource speechin = new LightWaveSource(fspeech);
			SignalSource[] noisein = new SignalSource[fnoise.length];
			for(int i = 0; i < fnoise.length; ++i)
				noisein[i] = new WaveClips(true, fnoise[i]);
			LightWaveSink sink = new LightWaveSink(speechin.samplingRate(),
					speechin.sampleSizeInBits(), speechin.numChannels(), fout);

			// Without --mics, every speech channel is used both for scaling and for power
			// measurement.
			if (micchs == null)
			{
				micchs = new int[speechin.numChannels()];
				for (int i = 0; i < micchs.length; ++i)
					micchs[i] = i;
			}

			int blocksize = 320;
			double[][] bufin = new double[speechin.numChannels()][blocksize];
			double[][] bufsum = new double[speechin.numChannels()][blocksize];

			double powspeech = 0.0;
			double[] pownoise = new double[noisein.length];
			int numspeechblocks = 0;
			int[] numnoiseblocks = new int[noisein.length];

			// The loop runs only while a full 320-sample block of speech is read, so a trailing
			// partial block is dropped and the output ends there.
			while (speechin.readSamples(bufin) == blocksize)
			{
				BLAS.fill(bufsum, 0.0);

				// applyGain scales bufin in place before it is added to bufsum. This lets the same
				// buffer be reused for each noise file in turn.
				double tmppow = applyGain(gspeech, bufin, micchs);
				if (Util.pow2db(tmppow) >= noisefloor)
				{
					powspeech += tmppow;
					numspeechblocks += 1;
				}
				BLAS.add(bufsum, bufin, bufsum);

				for (int i = 0; i < noisein.length; ++i)
				{
					// Noise is read into the same buffer, which has the speech channel count.
					// Channels left out of micchs are summed unscaled.
					noisein[i].readSamples(bufin);
					tmppow = applyGain(gnoise[i], bufin, micchs);
					if (Util.pow2db(tmppow) >= noisefloor)
					{
						pownoise[i] += tmppow;
						numnoiseblocks[i] += 1;
					}
					BLAS.add(bufsum, bufin, bufsum);
				}

				sink.writeSamples(bufsum);
			}

			speechin.close();
			for(int i = 0; i < noisein.length; ++i)
				noisein[i].close();
			sink.flush();
			sink.close();

			// The averages are taken over the counted blocks only, so quiet blocks below the floor
			// do not lower the reported power.
			powspeech /= numspeechblocks;
			for (int i = 0; i < pownoise.length; ++i)
				pownoise[i] /= numnoiseblocks[i];

			System.out.println("Speech Power (dB): " + Util.pow2db(powspeech));
			for (int i = 0; i < pownoise.length; ++i)
				System.out.println("Noise " + i + " Power (dB): "
						+ Util.pow2db(pownoise[i]));

			System.out.println();
			for (int i = 0; i < pownoise.length; ++i)
				System.out.println("SNR " + i + " (dB): "
						+ Util.pow2db(powspeech / pownoise[i]));
			
			System.out.println("Total SNR (dB): " +
					Util.pow2db(powspeech / BLAS.sum(pownoise)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			usage();
		}
	}

	private void usage()
	{
		System.err.println("Mix audios with different SNR.");
		System.err.println("Usage:");
		System.err
				.println("mix <speech> <gain (dB)> <noise0> <gain0 (dB)> ... <output> [--mics <mic channels>] [--noisefloor <dB>]");
	}

	/**
	 * Multiplies the listed channels of block by gain, in place. It returns their mean squared
	 * sample over all listed channels and samples. Channels not listed are neither scaled nor
	 * measured.
	 */
	private double applyGain(double gain, double[][] block, int[] micchs)
	{
		double power = 0.0;
		for (int m = 0; m < micchs.length; ++m)
		{
			double[] tmpch = block[micchs[m]];
			BLAS.multiply(gain, tmpch, tmpch);
			for (int t = 0; t < tmpch.length; ++t)
				power += tmpch[t] * tmpch[t];
		}

		return power / (micchs.length * block[0].length);
	}

	public static void main(String[] args)
	{
		new Mix().exec(args);
	}
}
