/*
 * Writes simulated multichannel wave files for a fixed target direction paired with each of a list
 * of interferer directions. For each pairing, generateData(File) moves sources 0 and 1 of the
 * stored parameters and calls generateData(params, file). That method streams a
 * DistantTalkSimulator into a 16-bit, 16 kHz wave file. The parameters must be set before
 * generateData(File) runs, and they are changed in place.
 */
package cc.mellatro.toolkit.roomsim;

import cc.mellatro.array.SphericalPoint;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.toolkit.ExperimentalStep;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 仿真数据生成器。
 * 
 */
public class SimulatedDataGenerator extends ExperimentalStep
{
	private static final long serialVersionUID = -3862638925762954348L;
	
	private static final int FS = 16000;
	private static final int NBITS = 16;
	
	/** 仿真器参数。 */
	private DistantTalkParams params;
	
	/** 目标声源到达方向。*/
	private int aztarget = 0;
	
	/** 干扰声源到达方向。*/
	private int[] azinterf = { 30, 60, 90, 120, 150, 180 };
	
	public SimulatedDataGenerator()
	{
	}
	
	public SimulatedDataGenerator(DistantTalkParams params)
	{
		setParams(params);
	}
	
	/**
	 * @return the params
	 */
	public DistantTalkParams getParams()
	{
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(DistantTalkParams params)
	{
		this.params = params;
	}
	
	public void generateData(DistantTalkParams params, File wavout)
		throws IOException, UnsupportedAudioFileException
	{
		DistantTalkSimulator tfsimu = new DistantTalkSimulator(params);
		// The sink is always 16000 Hz and 16 bits, whatever params.fs holds.
		SignalSink sink = new LightWaveSink(FS, NBITS, tfsimu.numChannels(), wavout);
		double[][] buffer = new double[tfsimu.numChannels()][100 * 16];
		int count = 0;
		
		// Streams 1600-sample blocks until the simulator returns no more samples.
		while ((count = tfsimu.readSamples(buffer)) > 0)
		{
			sink.writeSamples(buffer, 0, count);
		}
		
		tfsimu.close();
		sink.flush();
		sink.close();
	}
	
	public void generateData(File baseout)
		throws IOException, UnsupportedAudioFileException
	{
		for (int i = 0; i < azinterf.length; i++)
		{
			// Both sources keep the same second and third SphericalPoint arguments, 0 and 3; only
			// the first argument changes between runs.
			params.setSourceCoor(0, new SphericalPoint(aztarget, 0, 3));
			params.setSourceCoor(1, new SphericalPoint(azinterf[i], 0, 3));
			// For a target of 0 and an interferer of 30 the file is t0i30.wav, written inside
			// baseout.
			String name = "t" + aztarget + "i" + azinterf[i] + ".wav";
			System.out.println("Generating " + name + "...");
			generateData(params, new File(baseout, name));
		}
	}

	@Override
	public void exec(String... args)
	{
	}
}
