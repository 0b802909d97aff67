/*
 * Holds the settings of a distant-talk room simulation and turns them into the objects a simulator
 * consumes. The settings are sample rate, room size, reverberation time, microphone and source
 * positions, gains, source audio files and transfer-function bases. signalSource mixes the source
 * files into one multichannel source with per-channel gains, and array builds the sensor array. tf
 * returns the impulse response from source n to mic m. It tries a measured base, then a prototype
 * base delayed per mic, then a room simulation, then a delayed test signal, and scales the result
 * by the mic gain. Both bases are read from file on first use and kept in fields.
 */
package cc.mellatro.toolkit.roomsim;

import cc.mellatro.array.CartesianPoint;
import cc.mellatro.array.SensorArray;
import cc.mellatro.array.SphericalPoint;
import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.DelayedSource;
import cc.mellatro.sio.GainControlSource;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SignalMixer;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveSource;
import cc.mellatro.util.Filter;
import cc.mellatro.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 该类负责远场语音信号仿真系统的参数管理，它的核心作用在于维护和提供以下几个参数：
 * 
 * <ol>
 * 		<li>麦克风位置（可用于仿真声传递函数）</li>
 * 		<li>声源位置（可用于仿真声传递函数）</li>
 * 		<li>房间大小（可用于仿真声传递函数）</li>
 * 		<li>声反射时间常数（可用于仿真声传递函数）</li>
 * 		<li>实测声传递函数（可用于替代仿真数据）</li>
 * 		<li>各麦克风与各目标方位之间的传递函数（声传递函数基础库）</li>
 * </ol>
 * <p>
 * 麦克风和声源的位置信息用于基础信息仿真声传递函数（定义麦克阵列和声源所在空间，说话人朝向等）。
 * 另外，可以基于已知的多个实测脉冲响应信号，进行基础数据仿真，仿真结果和直接仿真声传递函数的适用场景类似。
 * 实测数据仿真过程将语音信号卷积前，基于远场假设（忽略声强随距离衰减和入射角度的影响），仅考虑入射信号经
 * 过多重路径达到各麦克风之间的时间延时。
 * </p>
 * 
 * @see RIRGenerator
 * @see DistantTalkSimulator
 * 
 */
public class DistantTalkParams implements Serializable
{
	private static final long serialVersionUID = -9098512314512635192L;
	/**
	 * Lines starting with this marker are skipped by setMicCoor(File), and toString writes it in
	 * front of its section headers.
	 */
	private static final String CONF_COMMENT = "#";
	
	/**
	 * Length of the response tfAnechonic returns, taken from a window of the convolution that
	 * starts ANECHONIC_NONCAUSAL_LEN samples before offset tsp.length.
	 */
	private static final int ANECHONIC_TF_LEN = 512;
	/**
	 * Zeros put in front of a signal before it is delayed and taken off again afterwards, in both
	 * tfAnechonic and tfPrototype.
	 */
	private static final int ZERO_PADDING_LEN = 512;
	private static final int ANECHONIC_NONCAUSAL_LEN = 64;
	private static final File TSP_PATH = new File("roomsim/resource/16384.little_endian.wav");
	private static final double TSP_SCALE = 0.00013425674366610737;
	
	/** 支持的最大麦克数目。*/
	public static final int MAX_NUM_MICS = 100;
	
	/** 音频采样率。（默认16KHz）*/
	public int fs = 16000;
	
	/** 房间尺寸。（默认仿真一个4m*5m*2.5m的房间）*/
	public double[] roomsize = { 4, 5, 2.5 };
	
	/** 声反射时间常数。（默认350ms，从开始反射到声能量下降为原来的千分之一所经历的时间）*/
	public double rt60 = 0.35;
	
	/** 麦克数目。（默认7个麦克，符合星形阵列分布）*/
	public int nummics = 7;
	
	/** 麦克坐标。（默认的星形阵列中心与坐标原点重合）*/
	private CartesianPoint[] miccoor = new CartesianPoint[MAX_NUM_MICS];
	
	/** 有用声源数目。（默认1个声源）*/
	public int numsrcs = 1;
	
	/** 参考声源数目。（默认1个参考声源）*/
	public int numrefs = 1;
	
	/** 声源坐标。（默认3m）*/
	private CartesianPoint[] srccoor = new CartesianPoint[MAX_NUM_MICS];
	
	/** 目标声源音频数据文件路径（支持多组）。 */
	private List<File> srcpath = new ArrayList<File>(MAX_NUM_MICS);
	
	/** 目标声源gain（数据缩放比例，dB）。 */
	private double[] srcgaindb = new double[MAX_NUM_MICS];
	
	/**
	 * 模拟传递函数最大长度。
	 * （决定延时滤波器长度和声传递函数计算窗口大小）
	 * 
	 */
	public int maxtflen = 8192;
	
	/**
	 * 原型传递函数基础路径，支持文本和音频两种格式。
	 * （参看loadTFs，用于实现不同位置信号)
	 * 
	 */
	public String ptfpath = null;
	/**
	 * Prototype responses loaded from ptfpath on the first tfPrototype call and kept afterwards,
	 * so changing ptfpath later has no effect on this object.
	 */
	private List<double[]> ptfbase = null;
	
	/**
	 * 真实传递函数基础路径，支持文本和音频两种格式。
	 * （参看loadTFs，不同于原型TF，这些数据应该是语音
	 * 激励计算所得的脉冲响应）
	 * 
	 */
	public String rtfpath = null;
	/**
	 * Measured responses loaded from rtfpath on the first tfReal call and kept afterwards, one
	 * entry per source and mic pair.
	 */
	private List<double[]> rtfbase = null;
	
	/**
	 * 麦克风增益（dB）。
	 * （仿真麦克增益差异）
	 * 
	 */
	private double[] micgaindb = new double[MAX_NUM_MICS];
	
	/**
	 * 创建默认的远场语音仿真器参数。
	 * 
	 */
	public DistantTalkParams()
	{
		// Index 0 is the only wanted source (numsrcs is 1), and index 1 is the reference source
		// that follows it (numrefs is 1).
		setSourceCoor(0, 3, 0, 0);	// 0方位3米
		setSourceCoor(1, 0, 0, -0.25);	// 参考声源

		// 7麦克阵列
		setMicCoor(0, 0.0425, 0.0, 0.0);
		// Mics 0 to 5 lie on a circle of radius 0.0425 m, 60 degrees apart, and mic 6 sits at the
		// centre.
		setMicCoor(1, 0.02125, 0.03680608, 0.0);
		setMicCoor(2, -0.02125, 0.03680608, 0.0);
		setMicCoor(3, -0.0425, 5.2047489e-18, 0.0);
		setMicCoor(4, -0.02125, -0.03680608, 0.0);
		setMicCoor(5, 0.02125, -0.03680608, 0.0);
		setMicCoor(6, 0, 0, 0.0);
		
		// 每个目标方位的目标声源+环境噪声干扰声源
		srcpath.add(new File("roomsim/resource/f1.wav"));
		// The channels mixed from these files must total numsrcs + numrefs, which is two by
		// default, or signalSource throws.
		srcpath.add(new File("roomsim/resource/Happy_L.wav"));
		
		// 设置默认声源增益
		Arrays.fill(srcgaindb, 0.0);
	}
	
	/**
	 * 获得声源坐标。
	 * 
	 * @param n 声源编号。0到numsrcs为有用声源，余下为参考声源。
	 * 
	 * @return 返回声源坐标。
	 * 
	 */
	public CartesianPoint getSourceCoor(int n)
	{
		// Indices 0 to numsrcs-1 are wanted sources and numsrcs onward are references. An index
		// never set returns null, and any index of MAX_NUM_MICS (100) or more throws
		// ArrayIndexOutOfBoundsException.
		return srccoor[n];
	}

	/**
	 * 设置声源位置。
	 * 
	 * @param n 声源编号。
	 * @param x
	 * @param y
	 * @param z
	 * 
	 */
	public void setSourceCoor(int n, double x, double y, double z)
	{
		srccoor[n] = new CartesianPoint(x, y, z);
	}

	/**
	 * 设置声源位置。
	 * 
	 * @param n 声源编号。
	 * @param p
	 * 
	 */
	public void setSourceCoor(int n, SphericalPoint p)
	{
		srccoor[n] = new CartesianPoint(p);
	}
	
	/**
	 * 获得麦克坐标。
	 * 
	 * @param m 麦克编号。
	 * 
	 * @return 麦克坐标。
	 * 
	 */
	public CartesianPoint getMicCoor(int m)
	{
		return miccoor[m];
	}

	/**
	 * 设置麦克位置。
	 * 
	 * @param m 麦克编号。
	 * 
	 */
	public void setMicCoor(int m, double x, double y, double z)
	{
		miccoor[m] = new CartesianPoint(x, y, z);
	}
	
	/**
	 * 设置麦克位置。
	 * 
	 * @param m 麦克编号。
	 * 
	 */
	public void setMicCoor(int m, SphericalPoint p)
	{
		miccoor[m] = new CartesianPoint(p);
	}
	
	/**
	 * 配置麦克阵列。
	 * 
	 * @param path 坐标文件。
	 * 
	 */
	public void setMicCoor(File path)
		throws IOException
	{
		BufferedReader in = null;
		// x y z
		Pattern fmt = Pattern.compile("^(.+?)\\s+(.+?)\\s+(.+?)$");
		// Mics are assigned from index 0 in file order. nummics is left unchanged, so it has to be
		// set to the line count separately.
		int micidx = 0;
		
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			String ts = null;
	
			while ((ts = in.readLine()) != null)
			{
				ts = ts.trim();
				if ((ts.length() <= 0) ||
					(ts.startsWith(CONF_COMMENT)))
				{
					continue;
				}
				
				// Parse text line
				Matcher m;
				
				m = fmt.matcher(ts);
				// Lines with fewer than three fields do not match and are skipped without error.
				if (m.find())
				{
					setMicCoor(micidx++,
							   Double.parseDouble(m.group(1)),
							   Double.parseDouble(m.group(2)),
							   Double.parseDouble(m.group(3)));
					continue;
				}
			}
		}
		finally
		{
			try
			{
				// Close errors are swallowed so they cannot replace an exception thrown by the
				// read loop.
				if (in != null) in.close();
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * 获得指定声源增益。
	 * 
	 * @param n 声源编号。
	 * 
	 * @return 返回指定声源增益。
	 * 
	 */
	public double getSourceGainDB(int n)
	{
		return srcgaindb[n];
	}
	
	/**
	 * 设置指定声源增益。
	 * 
	 * @param n 声源编号。
	 * @param gaindb 目标增益。
	 * 
	 */
	public void setSourceGainDB(int n, double gaindb)
	{
		srcgaindb[n] = gaindb;
	}
	
	/**
	 * 获得指定麦克风增益。
	 * 
	 * @param m 麦克编号。
	 * 
	 * @return 返回指定麦克风增益。
	 * 
	 */
	public double getMicGainDB(int m)
	{
		return micgaindb[m];
	}
	
	/**
	 * 设置指定麦克风增益。
	 * 
	 * @param m 麦克编号。
	 * @param gaindb 目标麦克增益（dB）。
	 * 
	 */
	public void setMicGainDB(int m, double gaindb)
	{
		micgaindb[m] = gaindb;
	}
	
	/**
	 * 仿真麦克阵列增益差异（高斯随机仿真）。
	 * 
	 * @param stddev 标准差（dB）。
	 * 
	 */
	public void randomizeMicGainDB(double stddev)
	{
		// A new unseeded Random is made on each call, so repeated runs give different gains. Only
		// mics 0 to nummics-1 are changed.
		Random rand = new Random();
		
		for (int m = 0; m < nummics; m++)
		{
			// Gains are normal with mean 0 dB: for stddev 2, a draw of 0.5 gives +1 dB.
			setMicGainDB(m, stddev * rand.nextGaussian());
		}
	}
	
	/**
	 * Return the path of signal sources.
	 * 
	 * @return the sourcePaths
	 */
	public List<File> sourcePaths()
	{
		// Returns the field itself, so edits made through the returned list change what
		// signalSource opens.
		return srcpath;
	}

	/**
	 * Remove all signal sources. 
	 * 
	 */
	public void clearSourcePaths()
	{
		srcpath.clear();
	}
	
	/**
	 * Add a signal source path.
	 * 
	 * @param path
	 */
	public void addSourcePath(File path)
	{
		srcpath.add(path);
	}
	
	/**
	 * 构建语音信号源。
	 * 
	 * @return
	 * @throws IOException 
	 * 
	 */
	public SignalSource signalSource()
		throws IOException
	{
		// 多个信号源混合
		SignalSource[] ws = new SignalSource[srcpath.size()];
		
		for (int i = 0; i < srcpath.size(); i++)
		{
			// One reader per path in list order, so channel and source numbering follow the order
			// of srcpath.
			ws[i] = new LightWaveSource(srcpath.get(i));
		}
		
		SignalSource source = new SignalMixer(ws);
		
		// 检查声源通道和源路径匹配
		if (source.numChannels() != numsrcs + numrefs)
		{
			// The mixer is closed before throwing, since the caller never receives it.
			source.close();
			throw new IllegalArgumentException("No. of source channels (sources+references) not match: " + (numsrcs + numrefs) + ", " + source.numChannels());
		}
		
		// Gains are applied only after the count check, channel n taking the gain of source number
		// n.
		source = new GainControlSource(source);
		
		// 设置各通道gain
		for (int n = 0; n < source.numChannels(); n++)
		{
			((GainControlSource)source).setGainDB(n, getSourceGainDB(n));
		}
		
		return source;
	}
	
	/**
	 * 获得传声器阵列对象。
	 * 
	 * @return
	 * 
	 */
	public SensorArray array()
	{
		// A new array is built on every call from mics 0 to nummics-1, so coordinate changes made
		// after an earlier call are picked up.
		SensorArray array = new SensorArray();
		
		// 构建传声器阵列
		for (int m = 0; m < nummics; m++)
		{
			array.addElement(getMicCoor(m));
		}
		
		return array;
	}
	
	/**
	 * 计算麦克风相对麦克阵列中心的延时。
	 * （假定麦克阵列中心为坐标0点，声速340m/s）
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return 返回时间延时（秒）。
	 * 
	 */
	private double timeDelay(int m, int n)
	{
		// Converts the source position to spherical form and asks the array for mic m's delay at
		// 340 m/s.
		return array().timeDelay(m, new SphericalPoint(getSourceCoor(n)), 340.0);
	}

	/**
	 * 获得语音无反射传递函数。
	 * 只包含（数学模拟）延时特征和增益。
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return
	 * @throws IOException 
	 * 
	 */
	public double[] tfAnechonic(int m, int n)
		throws IOException
	{
		// TSP延时
		double[] tsp = Util.loadAudio(TSP_PATH);
		// Puts ZERO_PADDING_LEN zeros before the test signal, which is reread from disk on every
		// call. The zeros are removed again after the shift.
		double[] padded = new double[ZERO_PADDING_LEN + tsp.length];
		System.arraycopy(tsp, 0, padded, ZERO_PADDING_LEN, tsp.length);
		DelayedSource ds = new DelayedSource(new ArraySignalSource(padded));
		// The delay in samples is seconds times fs and may be fractional: 0.0001 s at 16000 Hz is
		// 1.6 samples.
		ds.setDelay(timeDelay(m, n) * fs);
		padded = ds.toArray((double[])null);
		
		// Drops the leading padding, so dtsp is aligned with the time axis of the unpadded tsp.
		double[] dtsp = new double[padded.length - ZERO_PADDING_LEN];
		System.arraycopy(padded, ZERO_PADDING_LEN, dtsp, 0, dtsp.length);
		
		// 还原TF
		double[] itsp = BLAS.fliplr(tsp, null);
		// Convolving with the time-reversed test signal compresses it into a short pulse whose
		// position carries the delay.
		dtsp = Filter.convolve(dtsp, itsp, null, Filter.Padding.zero);
		double[] retval = new double[ANECHONIC_TF_LEN];
		// The 512-sample window starts 64 samples before offset tsp.length, so the samples just
		// ahead of that offset are kept as well.
		System.arraycopy(dtsp, tsp.length - ANECHONIC_NONCAUSAL_LEN, retval, 0, retval.length);
		// Scales the window in place by the fixed factor TSP_SCALE.
		BLAS.multiply(TSP_SCALE, retval, retval);
		
		return retval;
	}
	
	/**
	 * 获得语音信号的传递函数。
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return
	 * 
	 */
	public double[] tfSimulated(int m, int n)
	{
		CartesianPoint p;
		
		p = getMicCoor(m);
		// Positions are passed as plain x, y, z arrays, together with a sound speed of 340 m/s,
		// fs, room size, rt60 and a length limit of maxtflen.
		double[] rl = new double[] { p.getX(), p.getY(), p.getZ() };
		p = getSourceCoor(n);
		double[] sl = new double[] { p.getX(), p.getY(), p.getZ() };
		
		return RIRGenerator.rir(340.0, fs, rl, sl, roomsize, rt60, maxtflen);
	}
	
	/**
	 * 获得原型传递函数。
	 * （按声源编号从原型基础库中选取，再按麦克风延时）
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return 如果原型传递函数库没有配置则返回null；
	 * 否则下标越界异常将会被捕获，并在此情况下返回null。
	 * 
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 * 
	 */
	public double[] tfPrototype(int m, int n)
		throws IOException, UnsupportedAudioFileException
	{
		// With no prototype path configured, tf moves on to the room simulation.
		if (ptfpath == null)
		{
			return null;
		}
		
		if (ptfbase == null)
		{
			// Loaded once and cached; the file extension picks text or wave format (see loadTFs).
			ptfbase = loadTFs(new File(ptfpath));
		}
		
		double[] ptf;
		
		try
		{
			// One prototype per source, shared by all mics. A source number past the end of the
			// base yields null rather than an exception.
			ptf = ptfbase.get(n);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		
		double[] padded = new double[ZERO_PADDING_LEN + ptf.length];
		System.arraycopy(ptf, 0, padded, ZERO_PADDING_LEN, ptf.length);
		DelayedSource ds = new DelayedSource(new ArraySignalSource(padded));
		// Each mic then gets its own delay of timeDelay(m, n) * fs samples, as in tfAnechonic.
		ds.setDelay(timeDelay(m, n) * fs);
		padded = ds.toArray((double[])null);
		
		double[] retval = new double[padded.length - ZERO_PADDING_LEN];
		System.arraycopy(padded, ZERO_PADDING_LEN, retval, 0, retval.length);
		
		return retval;
	}
	
	/**
	 * 获得真实传递函数。
	 * （基础库中按声源编号*麦克数目+麦克风索引选取）
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return 如果真实传递函数库没有配置则返回null；
	 * 否则下标越界异常将会被捕获，并在此情况下返回null。
	 * 
	 * @throws IOException 
	 * @throws UnsupportedAudioFileException 
	 * 
	 */
	public double[] tfReal(int m, int n)
		throws IOException, UnsupportedAudioFileException
	{
		if (rtfpath == null)
		{
			return null;
		}
		
		if (rtfbase == null)
		{
			// Loaded once and cached, like the prototype base.
			rtfbase = loadTFs(new File(rtfpath));
		}
		
		try
		{
			// Entries are source-major: with 7 mics, source 1 and mic 2 is entry 9. The returned
			// array is the cached one, which tf copies as it scales it.
			double[] rtf = rtfbase.get(nummics * n + m);
			
			return rtf;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}
	
	/**
	 * 获得语音传递函数。
	 * 
	 * @param m 麦克风索引。
	 * @param n 声源编号。
	 * 
	 * @return
	 * @throws UnsupportedAudioFileException 
	 * @throws IOException 
	 * 
	 */
	public double[] tf(int m, int n)
		throws IOException, UnsupportedAudioFileException
	{
		// The later kinds are used only when every earlier one returned null, in the order
		// measured, prototype, simulated, anechoic.
		double[] tf = tfReal(m, n);
		
		if (tf == null)
		{
			tf = tfPrototype(m, n);
		}
		
		if (tf == null)
		{
			tf = tfSimulated(m, n);
		}
		
		if (tf == null)
		{
			tf = tfAnechonic(m, n);
		}
		
		// The dB value is a power ratio, so its square root gives the amplitude factor: for
		// example, +6 dB gives about x2. The scaling goes to a new array, so a cached base entry
		// stays as loaded.
		tf = BLAS.multiply(Math.sqrt(Util.db2pow(getMicGainDB(m))), tf, new double[tf.length]);
		
		return tf;
	}
	
	/**
	 * 加载文本格式传递函数。
	 * 
	 * @param path
	 * 
	 * @return
	 * @throws IOException 
	 * 
	 */
	public List<double[]> loadTextTFs(File path)
		throws IOException
	{
		BufferedReader in = null;
		
		// 传递函数集（每个通道一个滤波器）
		List<double[]> tfl = new ArrayList<double[]>(MAX_NUM_MICS);
		
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			
			String ts = null;

			while ((ts = in.readLine()) != null)
			{
				ts = ts.trim();
				// Blank lines are skipped, but lines starting with # are not and would fail
				// Double.parseDouble.
				if (ts.length() <= 0)	// 空行
				{
					continue;
				}
				
				// 每行一个传递函数，系数以空白分隔
				String[] stf = ts.split("\\s+");
				// Rows may differ in length: each line's coefficient count sets that response's
				// length.
				double[] tf = new double[stf.length];
				for (int i = 0; i < tf.length; i++)
				{
					tf[i] = Double.parseDouble(stf[i]);
				}
				// Responses are stored in line order; tfPrototype indexes them by source, and
				// tfReal by nummics * n + m.
				tfl.add(tf);
			}
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (IOException e) {}
		}
		
		return tfl;
	}
	
	public List<double[]> loadWaveTFs(File path)
		throws IOException, UnsupportedAudioFileException
	{
		// 传递函数集（每个通道一个滤波器）
		double[][] data = null;
		List<double[]> tfl = new ArrayList<double[]>(MAX_NUM_MICS);
		
		SignalSource x = new WaveSource(path);
		try
		{
			// Reads every channel in one call, and the source is closed even when reading fails.
			data = x.toArray(data);
		}
		finally
		{
			x.close();
		}
		
		// Each channel of the file becomes one response, in channel order.
		for (int i = 0; i < x.numChannels(); i++)
		{
			tfl.add(data[i]);
		}
		
		return tfl;
	}
	
	public List<double[]> loadTFs(File path)
		throws IOException, UnsupportedAudioFileException
	{
		String name = path.getName();
		
		// The extension test ignores case, so .TXT and .Wav are accepted. Any other name throws
		// IllegalArgumentException.
		if (name.toLowerCase().endsWith(".txt"))
		{
			return loadTextTFs(path);
		}
		if (name.toLowerCase().endsWith(".wav"))
		{
			return loadWaveTFs(path);
		}
		
		throw new IllegalArgumentException("Unsupported transfer function base format: " + name);
	}
	
	/**
	 * 从文本文件加载参数配置。
	 * 
	 * @param path
	 * @throws IOException 
	 * 
	 */
	public void loadParams(File path)
		throws IOException
	{
		throw new RuntimeException("Not supported yet...");
	}
	
	@Override
	public String toString()
	{
		// Builds a listing with # section headers, one line per mic and per source coordinate, and
		// one gain per wanted or reference source.
		StringBuilder s = new StringBuilder();
		
		s.append(CONF_COMMENT + "\r\n");
		s.append(CONF_COMMENT + " Common Parameters:\r\n");
		s.append(CONF_COMMENT + "\r\n");
		s.append("fs = " + fs + "\r\n");
		s.append("roomsize = " + roomsize[0] + " " + roomsize[1] + " " + roomsize[2] + "\n");
		s.append("rt60 = " + rt60 + "\n");
		s.append("\r\n");
		
		s.append(CONF_COMMENT + "\r\n");
		s.append(CONF_COMMENT + " Mic Parameters:\r\n");
		s.append(CONF_COMMENT + "\r\n");
		s.append("nummics = " + nummics + "\r\n");
		s.append("\r\n");
		s.append("miccoor = \r\n");
		
		for (int m = 0; m < nummics; m++)
		{
			CartesianPoint p = getMicCoor(m);
			s.append(p.getX() + " " + p.getY() + " " + p.getZ() + "\r\n");
		}
		
		s.append("\r\n");
		
		s.append(CONF_COMMENT + "\r\n");
		s.append(CONF_COMMENT + " Source Parameters:\r\n");
		s.append(CONF_COMMENT + "\r\n");
		s.append("numsrcs = " + numsrcs + "\r\n");
		s.append("numrefs = " + numrefs + "\r\n");
		s.append("\r\n");
		s.append("srccoor = \r\n");
		
		// Only sources 0 to numsrcs + numrefs - 1 are listed. Each must have been set, or
		// getSourceCoor returns null and p.getX() throws NullPointerException.
		for (int n = 0; n < numsrcs + numrefs; n++)
		{
			CartesianPoint p = getSourceCoor(n);
			s.append(p.getX() + " " + p.getY() + " " + p.getZ() + "\r\n");
		}
		
		s.append("\r\n");
		s.append("srcpath = \r\n");
		
		for (int i = 0; i < srcpath.size(); i++)
		{
			s.append(srcpath.get(i).getAbsolutePath() + "\r\n");
		}
		
		s.append("\r\n");
		s.append("srcgain = ");
		
		for (int n = 0; n < numsrcs + numrefs; n++)
		{
			s.append(srcgaindb[n] + " ");
		}
		
		s.append("\r\n");
		s.append("\r\n");
		
		s.append(CONF_COMMENT + "\r\n");
		s.append(CONF_COMMENT + " Transfer Function Parameters:\r\n");
		s.append(CONF_COMMENT + "\r\n");
		s.append("maxtflen = " + maxtflen + "\r\n");
		s.append("ptfpath = " + ptfpath + "\r\n");
		s.append("rtfpath = " + rtfpath + "\r\n");
		
		return s.toString();
	}
	
	public static void main(String[] args)
		throws IOException, UnsupportedAudioFileException
	{
		DistantTalkParams params = new DistantTalkParams();
		System.out.println(params);

		// Switches to a four-mic cross of radius 0.04 m with no reference and moves the source to
		// (-3, 3, 0).
		params.nummics = 4;
		params.numrefs = 0;
		params.numsrcs = 1;
		params.setMicCoor(0, 0.04, 0.0, 0.0);
		params.setMicCoor(1, 0.0, 0.04, 0.0);
		params.setMicCoor(2, -0.04, 0.0, 0.0);
		params.setMicCoor(3, 0.0, -0.04, 0.0);
		params.setSourceCoor(0, -3, 3, 0);
		// One response per mic from source 0; the printed peak index and value show how delay and
		// level differ between the mics.
		double[] tf0 = params.tf(0, 0);
		double[] tf1 = params.tf(1, 0);
		double[] tf2 = params.tf(2, 0);
		double[] tf3 = params.tf(3, 0);
		Util.plotSignals(new double[][] { tf0, tf1, tf2, tf3 });
		System.out.println(BLAS.maxIndex(tf0) + ", " + BLAS.maxValue(tf0));
		System.out.println(BLAS.maxIndex(tf1) + ", " + BLAS.maxValue(tf1));
		System.out.println(BLAS.maxIndex(tf2) + ", " + BLAS.maxValue(tf2));
		System.out.println(BLAS.maxIndex(tf3) + ", " + BLAS.maxValue(tf3));
	}
}
