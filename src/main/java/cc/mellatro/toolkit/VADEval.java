/*
 * Scores voice activity detection output against a time-aligned annotation, one block at a time.
 * exec reads two paths and four durations in seconds, then calls vadEval. vadEval loads the
 * annotation intervals, through SpeechOceanWavCut for ".txt" files and the WavCut parser
 * otherwise, together with the detector output, and marks speech and collar blocks. It then fills
 * per-channel counts and rates in the instance fields. Each column of the result file is scored as
 * a separate channel. The accessors and bestChannel read those fields, so they give meaningful
 * values only after vadEval has run on the same instance.
 */
package cc.mellatro.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Package: cc.mellatro.toolkit<br>
 * Description: evaluation voice active detection with annotation<br>
 */
public class VADEval extends ExperimentalStep
{
	private static final long serialVersionUID = -6302128542084098456L;
	
	/**
	 * Labels treated as non-speech: intervals with one of these texts, or with empty text, add
	 * nothing to the ground truth.
	 */
	private static final Set<String> EXCLUDE_SET = new HashSet<String>();
	static{
		EXCLUDE_SET.add("noise");
		EXCLUDE_SET.add("sil");
		EXCLUDE_SET.add("unk");
	}
	
	/**
	 * Every duration is turned into a whole number of blocks by dividing by blocksize_sec and
	 * truncating, e.g. a 0.3 s collar with 0.25 s blocks covers 1 block.
	 */
	private double blocksize_sec;
	private double hangbefore_sec;
	private double lcollar_sec;
	private double rcollar_sec;
	
	/**
	 * Results of the last vadEval call; the arrays are indexed by channel, which is the column
	 * position in the result file.
	 */
	private int numchs;
	private int numspeech;
	private int numnonspeech;
	private int[] fp;
	private int[] fn;
	private double[] pmiss;
	private double[] pfa;
	private double[] dcf;
	
	/* (non-Javadoc)
	 * @see cc.mellatro.toolkit.ExperimentalStep#exec(java.lang.String[])
	 */
	@Override
	public void exec(String... args)
	{
		try
		{
			File fann = new File(args[0]);
			File fvadres = new File(args[1]);
			// args[2] to args[5] must parse as doubles; a missing or malformed value throws, and
			// the catch prints the trace and the usage text.
			this.blocksize_sec = Double.parseDouble(args[2]);
			this.hangbefore_sec = Double.parseDouble(args[3]);
			this.lcollar_sec = Double.parseDouble(args[4]);
			this.rcollar_sec = Double.parseDouble(args[5]);
			
			this.vadEval(fann, fvadres);
			
			DecimalFormat fmt = new DecimalFormat("0.00");
			System.out.print("Miss rate:        ");
			for(int n=0;n<numchs;n++)
			{
				System.out.print(fmt.format(pmiss[n]));
				if(n<numchs-1)
					System.out.print(" ");
			}
			System.out.println();
			System.out.print("False alarm rate: ");
			for(int n=0;n<numchs;n++)
			{
				System.out.print(fmt.format(pfa[n]));
				if(n<numchs-1)
					System.out.print(" ");
			}
			System.out.println();
			System.out.print("DCF:              ");
			for(int n=0;n<numchs;n++)
			{
				System.out.print(fmt.format(dcf[n]));
				if(n<numchs-1)
					System.out.print(" ");
			}
			System.out.println();
			
			int bestidx = this.bestChannel();
			System.out.println("Best DCF: "+fmt.format(this.dcf(bestidx)));
			System.out.println("Best channel: "+bestidx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.usage();
		}
	}

	public void usage()
	{
		System.err.println("Perform vad evaluation.");
		System.err.println("Usage:");
		System.err.println("VADEval <ann file> <vad result> <blocksize (second)> " +
		"<hangbefore (second)> <left collar (second)> <right collar (second)>");
	}
	
	/**
	 * Reads one integer per whitespace-separated field, with one line per block. The first
	 * non-empty line fixes the number of columns, and a later line with more fields throws
	 * IndexOutOfBoundsException. Returns null when the file has no non-empty line.
	 */
	private List<int[]> loadVADResult(File fvadres) throws IOException
	{
		BufferedReader in = null;
		List<List<Integer>> vadres = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fvadres)));
			String ts = null;
			while((ts=in.readLine())!=null)
			{
				ts = ts.trim();
				if(ts.length()==0)
					continue;
				String[] sts = ts.split("\\s+");
				if(vadres==null)
				{
					vadres = new ArrayList<List<Integer>>();
					for(int n=0;n<sts.length;n++)
						vadres.add(new ArrayList<Integer>());
				}
				for(int n=0;n<sts.length;n++)
					vadres.get(n).add(Integer.parseInt(sts[n]));
			}
		}
		finally
		{
			try
			{
				if(in!=null)
					in.close();
			}
			catch (IOException e){}
		}
		if(vadres==null)
			return null;
		// Example: hangbefore 1.0 s with 0.25 s blocks gives 4 blocks, so the sequence 0 0 0 0 0 0
		// 1 becomes 0 0 1 1 1 1 1.
		int hangbefore = (int)(hangbefore_sec/blocksize_sec);
		List<int[]> retres = new ArrayList<int[]>();
		for(int n=0;n<vadres.size();n++)
		{
			List<Integer> resl = vadres.get(n);
			int[] resa = new int[resl.size()];
			int pt = 0;
			for(int t=0;t<resa.length;t++)
			{
				resa[t] = resl.get(t);
				// extend each speech onset backwards by the hang-before length
				if(pt==0&&resa[t]==1)
				{
					for(int tt=Math.max(0, t-hangbefore);tt<t;tt++)
						resa[tt] = 1;
				}
				// pt holds the value of the block just read; backfilled blocks lie behind t, so
				// they never create extra onsets.
				pt = resa[t];
			}
			retres.add(resa);
		}
		return retres;
	}
	
	private void vadEval(File annpath,File vadrespath) throws IOException
	{		
		List<WavCut.Interval> intervall = null;
		if(annpath.getName().toLowerCase().endsWith(".txt"))
			intervall = new SpeechOceanWavCut().loadAnnotation(annpath,"UTF-8");
		else
			intervall = new WavCut().loadAnnotation(annpath,"UTF-8");
		List<int[]> vadres = this.loadVADResult(vadrespath);
		// The ground-truth length follows the first channel; a shorter channel makes res[t] throw
		// in the counting loop.
		int[] groundtruth = new int[vadres.get(0).length];
		int[] collar = new int[groundtruth.length];

		int lcollarlen = (int)(lcollar_sec/blocksize_sec);
		int rcollarlen = (int)(rcollar_sec/blocksize_sec);
		for(WavCut.Interval interval : intervall)
		{
			if(interval.text.length()==0||EXCLUDE_SET.contains(interval.text))
				continue;
			// Example with 0.25 s blocks: an interval from 1.0 s to 2.0 s marks blocks 4 to 8 as
			// speech, a 0.5 s left collar marks blocks 2 and 3, and a 0.5 s right collar marks
			// blocks 9 and 10.
			int sidx = (int)(interval.xmin/blocksize_sec);
			int eidx = (int)(interval.xmax/blocksize_sec);
			// Stops at the first kept interval that starts past the result, so every later
			// interval in the list is ignored even if it would fit.
			if(sidx>=groundtruth.length)
				break;
			for(int i=sidx;i<=Math.min(eidx,groundtruth.length-1);i++)
				groundtruth[i] = 1;
			// A collar may cover speech blocks of a neighbouring interval; the collar wins,
			// because collar blocks are skipped when counting.
			for(int i=Math.max(0, sidx-lcollarlen);i<sidx;i++)
				collar[i] = 1;
			// The right collar covers rcollarlen blocks; blocks past the result length are clipped.
			for(int i=eidx+1;i<Math.min(eidx+1+rcollarlen,groundtruth.length);i++)
				collar[i] = 1;
		}
		
		numspeech = 0;
		numnonspeech = 0;
		for(int t=0;t<groundtruth.length;t++)
		{
			if(collar[t]==0&&groundtruth[t]==1)
				numspeech++;
			if(collar[t]==0&&groundtruth[t]==0)
				numnonspeech++;
		}
		
		numchs = vadres.size();
		fp = new int[numchs];
		fn = new int[numchs];
		pmiss = new double[numchs];
		pfa = new double[numchs];
		dcf = new double[numchs];
		for(int n=0;n<numchs;n++)
		{
			int[] res = vadres.get(n);
			for(int t=0;t<groundtruth.length;t++)
			{
				if(collar[t]==1)
					continue;
				if(groundtruth[t]==0&&res[t]==1)
					fp[n]++;
				else if(groundtruth[t]==1&&res[t]==0)
					fn[n]++;
			}
			// With zero uncollared speech or non-speech blocks, the division is by zero and yields
			// NaN or infinity.
			pmiss[n] = fn[n]/(double)numspeech;
			pfa[n] = fp[n]/(double)numnonspeech;
			// A miss weighs three times as much as a false alarm; e.g. pmiss 0.2 and pfa 0.4 give
			// 0.15 + 0.10 = 0.25.
			dcf[n] = 0.75*pmiss[n]+0.25*pfa[n];
		}
	}
	
	public int numChannels()
	{
		return numchs;
	}
	
	public double pmiss(int n)
	{
		return pmiss[n];
	}
	
	public double pfa(int n)
	{
		return pfa[n];
	}
	
	public double dcf(int n)
	{
		return dcf[n];
	}
	
	public int numSpeechBlocks()
	{
		return numspeech;
	}
	
	public int numNonspeechBlocks()
	{
		return numnonspeech;
	}
	
	public int fpBlocks(int n)
	{
		return fp[n];
	}
	
	public int fnBlocks(int n)
	{
		return fn[n];
	}
	
	/**
	 * Returns the index of the lowest DCF. Ties keep the lower index, NaN entries never win, and 0
	 * is returned when no channel qualifies.
	 */
	public int bestChannel()
	{
		int bestidx = 0;
		double bestdcf = Double.MAX_VALUE;
		for(int n=0;n<numchs;n++)
		{
			if(dcf[n]<bestdcf)
			{
				bestdcf = dcf[n];
				bestidx = n;
			}
		}
		return bestidx;
	}
	
	public static void main(String[] args)
	{
		new VADEval().exec(args);
	}
}
