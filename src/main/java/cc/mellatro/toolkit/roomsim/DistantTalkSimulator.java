/*
 * Produces simulated multichannel recordings by convolving the mixed source channels with a filter
 * matrix built from DistantTalkParams. The constructor fills a ConvMixer with one filter for each
 * output and input pair. readFrame then passes frames straight through from that mixer. Outputs 0
 * to nummics-1 are the microphones, and the numrefs outputs after them carry the reference inputs
 * unchanged.
 */
package cc.mellatro.toolkit.roomsim;

import cc.mellatro.sio.ConvMixer;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Distant-talking speech signal simulation system. 
 * 
 * @see RIRGenerator
 * @see DistantTalkParams
 * 
 */
public class DistantTalkSimulator extends SignalSource
{
	private DistantTalkParams params;
	private ConvMixer cmixer;
	
	/**
	 * 构建仿真器。
	 * 
	 * @param params 参数配置。
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 * 
	 */
	public DistantTalkSimulator(DistantTalkParams params)
		throws IOException, UnsupportedAudioFileException
	{
		this.params = params;
		
		// 混叠器
		cmixer = new ConvMixer(params.signalSource(),
				   			   params.nummics + params.numrefs,
				   			   params.maxtflen);
		// 目标信号传递函数
		for (int m = 0; m < params.nummics; m++)
		{
			for (int n = 0; n < params.numsrcs; n++)
			{
				cmixer.setFilter(m, n, params.tf(m, n));
			}
		}
		
		// 参考噪声传递函数
		for (int m = 0; m < params.nummics; m++)
		{
			for (int n = 0; n < params.numrefs; n++)
			{
				// Reference inputs sit after the wanted sources, so reference n is input numsrcs +
				// n and uses the transfer function of that source number.
				cmixer.setFilter(m, params.numsrcs + n, params.tf(m, params.numsrcs + n));
			}
		}
		
		// 参考信道：零滤波器与单位脉冲
		double[] pad0 = new double[params.maxtflen], pad1 = new double[params.maxtflen];
		// pad0 is an all-zero filter that blocks an input, and pad1 is a unit impulse that passes
		// it through unchanged.
		pad1[0] = 1;
		
		// 参考信道不含目标信号
		for (int m = 0; m < params.numrefs; m++)
		{
			for (int n = 0; n < params.numsrcs; n++)
			{
				cmixer.setFilter(params.nummics + m, n, pad0);
			}
		}
		
		// 参考信号直通到对应参考信道
		for (int m = 0; m < params.numrefs; m++)
		{
			for (int n = 0; n < params.numrefs; n++)
			{
				// Only the diagonal gets the impulse, so reference output m carries reference
				// input m alone. With 7 mics, 1 source and 1 reference, output 7 is a copy of
				// input 1.
				if (m == n)
				{
					cmixer.setFilter(params.nummics + m, params.numsrcs + n, pad1);
				}
				else
				{
					cmixer.setFilter(params.nummics + m, params.numsrcs + n, pad0);
				}
			}
		}
	}
	
	public DistantTalkSimulator()
		throws IOException, UnsupportedAudioFileException
    {
        this(new DistantTalkParams());
    }
	
	/**
	 * 
	 * @param confpath 参数文件路径。
	 * 
	 */
	public DistantTalkSimulator(File confpath)
	{
		this.params = new DistantTalkParams();
	}
	
	@Override
	public int numChannels()
	{
		// Matches the ConvMixer output count set up in the constructor.
		return params.nummics + params.numrefs;
	}

	@Override
	public void close()
		throws IOException
	{
		cmixer.close();
	}

	@Override
	public void readFrame(double[] frame)
		throws IOException, EOFException
	{
		cmixer.readFrame(frame);
	}
	
	public static void main(String[] args)
		throws IOException, UnsupportedAudioFileException
	{
		DistantTalkParams params = new DistantTalkParams();
		
		params.numsrcs = 2;
		params.numrefs = 0;
		params.setSourceCoor(0, 3, 0, 0);
		params.setSourceCoor(1, 0, 3, 0);
		// Source 1 is mixed 25 dB below source 0.
		params.setSourceGainDB(1, -25);
		
		params.ptfpath = "D:/tfsimulator/tfbase.txt";
		DistantTalkSimulator tfsimu = new DistantTalkSimulator(params);
		
		SignalSink sink = new LightWaveSink(16000D, 16, tfsimu.numChannels(), new File("D:/tfsimulator/simu.wav"));
		double[][] buffer = new double[tfsimu.numChannels()][100 * 16];
		int count = 0;
		
		// Reads blocks of up to 1600 samples per channel until readSamples returns 0 or less,
		// writing only the count returned.
		while ((count = tfsimu.readSamples(buffer)) > 0)
		{
			sink.writeSamples(buffer, 0, count);
		}
		
		tfsimu.close();
		sink.flush();
		sink.close();
		
		System.out.println("Completed.");
	}
}
