/*
 * Parses interval annotations in text-grid layout and cuts a wave file into one file per labelled
 * interval. exec reads the annotation path, the wave path and the output directory, and applies
 * the option flags. It drops intervals with empty text, then those in the exclude set, then keeps
 * only those in the include set when that set is non-empty. cutUtterances streams the source once
 * from start to end, writes each interval's frames to its own file and lists each as "text (file
 * name)". It sums per-channel power inside and outside the cuts, then writes a ".snr" file with
 * each cut's power relative to the uncut remainder in decibels. VADEval reads annotations through
 * the Interval record.
 */
package cc.mellatro.toolkit;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 
 * Package: cc.mellatro.toolkit<br>
 * Description: Cut wave file according to parrat's text grid format<br>
 */
public class WavCut extends ExperimentalStep
{	
	private static final long serialVersionUID = -5545235873012361274L;
	/**
	 * Lower bound for every reported SNR; NaN values are replaced by it too.
	 */
	private static final double MIN_SNR_DB = -75;
	
	private Set<String> includes;
	private Set<String> excludes;
	/**
	 * Seconds added to each interval's start and end before cutting: a negative left offset starts
	 * cuts earlier, and a positive right offset ends them later.
	 */
	private double leftoffset;
	private double rightoffset;
	/**
	 * By default, GBK is used to read the annotation and to write the list and SNR files.
	 */
	private String charsetin;
	private String charsetout;
	
	public WavCut()
	{
		includes = new HashSet<String>();
		excludes = new HashSet<String>();
		leftoffset=0;
		rightoffset=0;
		charsetin = "GBK";
		charsetout = "GBK";
	}
	
	/**
	 * One annotated span: id from its header line, xmin and xmax in seconds as written, and text
	 * trimmed. The fields stay 0, 0 and null when their lines are not found.
	 */
	public static class Interval implements Serializable
	{
		private static final long serialVersionUID = 851832133092296681L;
		
		public int id;
		public double xmin;
		public double xmax;
		public String text;
		
		public Interval()
		{
			this.id = 0;
			this.xmin = 0;
			this.xmax = 0;
			this.text = null;
		}
		
		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();
			s.append("intervals ["+this.id+"]:\n");
			s.append("xmin = "+this.xmin+"\n");
			s.append("xmax = "+this.xmax+"\n");
			s.append("text = \""+this.text+"\"\n");
			return s.toString();
		}
	}
	
	/**
	 * Recognises a header "intervals [n]:" and then takes xmin, xmax and text only from the first,
	 * second and third physical lines after it. lineno also counts blank lines, so a blank line
	 * between them shifts the rest and leaves the defaults. A line that matches nothing, or
	 * matches at another offset, is ignored. Quoted text is matched greedily and then trimmed.
	 */
	public List<Interval> loadAnnotation(File path,String charset) throws IOException
	{
		Pattern fmtinterval = Pattern.compile("^intervals \\[(\\d+)\\]:$");
		Pattern fmtxmin = Pattern.compile("^xmin = (.+)$");
		Pattern fmtxmax = Pattern.compile("^xmax = (.+)$");
		Pattern fmttext = Pattern.compile("^text = \"(.*)\"$");
		
		BufferedReader in = null;
		Interval interval = null;
		List<Interval> ilist = new ArrayList<Interval>();
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path),charset));
			int lineno = 0;
			int intervallineno = 0;
			String ts = null;
			while((ts=in.readLine())!=null)
			{
				lineno++;
				ts = ts.trim();
				if(ts.length()==0) continue;
				Matcher minterval = fmtinterval.matcher(ts);
				Matcher mxmin = fmtxmin.matcher(ts);
				Matcher mxmax = fmtxmax.matcher(ts);
				Matcher mtext = fmttext.matcher(ts);
				
				if(minterval.find())
				{
					interval = new Interval();
					interval.id = Integer.parseInt(minterval.group(1));
					ilist.add(interval);
					intervallineno = lineno;
				}
				else if(interval!=null&&mxmin.find()&&lineno==intervallineno+1)
					interval.xmin = Double.parseDouble(mxmin.group(1));
				else if(interval!=null&&mxmax.find()&&lineno==intervallineno+2)
					interval.xmax = Double.parseDouble(mxmax.group(1));
				else if(interval!=null&&mtext.find()&&lineno==intervallineno+3)
					interval.text = mtext.group(1).trim();
			}
			return ilist;
		}
		finally
		{
			try
			{
				if(in!=null)
					in.close();
			}
			catch(IOException e){}
		}
	}
	
	/**
	 * Returns the set itself rather than a copy; exec adds the -i values to this same set before
	 * filtering.
	 */
	public Set<String> includedTexts()
	{
		return this.includes;
	}
	
	public Set<String> excludedTexts()
	{
		return this.excludes;
	}
	
	public double getLeftOffset()
	{
		return this.leftoffset;
	}
	
	public void setLeftOffset(double offset)
	{
		this.leftoffset = offset;
	}
	
	public double getRightOffset()
	{
		return this.rightoffset;
	}
	
	public void setRightOffset(double offset)
	{
		this.rightoffset = offset;
	}
	
	public String getInputCharset()
	{
		return this.charsetin;
	}
	
	public void setInputCharset(String charset)
	{
		this.charsetin = charset;
	}
	
	public String getOutputCharset()
	{
		return this.charsetout;
	}
	
	public void setOutputCharset(String charset)
	{
		this.charsetout = charset;
	}
	
	private void cutUtterances(List<Interval> ilist,File wavpath,File outdir,boolean outputpcm) 
	throws IOException, UnsupportedAudioFileException
	{
		LightWaveSource x = null;
		BufferedWriter listout = null;
		BufferedWriter snrout = null;
		StringBuilder s = new StringBuilder("_utterance");
		// Appends one zero per digit of the interval count: with 120 intervals the pattern is
		// "_utterance000.wav", and counter 7 formats as "_utterance007.wav".
		for(int i=0;i<Integer.toString(ilist.size()).length();i++)
			s.append("0");
		if(outputpcm)
			s.append(".pcm");
		else
			s.append(".wav");
		String suffixfmt = s.toString();
		DecimalFormat sfmt = new DecimalFormat(suffixfmt);
			
		try
		{
			long frameidx = 0;
			int ycount = 0;
			x = new LightWaveSource(wavpath);
			double[] frame = new double[x.numChannels()];
			String xname = wavpath.getName();
			// The base name is the wave file name up to its last dot.
			xname = xname.substring(0,xname.lastIndexOf('.'));
			
			// The lazy group takes everything before the first digit, "_utterance", so the list
			// file is named base + "_utterance.list".
			Pattern p = Pattern.compile("^(.+?)\\d+.+$");
			Matcher m = p.matcher(suffixfmt);
			if(m.find())
			{
				String listname = xname+m.group(1)+".list";
				listout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(outdir,listname)),
						this.charsetout));
				
				long countn = 0;
				double[] pown = new double[x.numChannels()];
				Map<String,double[]> powsmap = new LinkedHashMap<String,double[]>();
				for(Interval v : ilist)
				{
					// Example at 16000 Hz with left offset -0.1 and right offset 0.1: an interval
					// from 1.5 s to 2.0 s spans frames 22400 through 33600 inclusive, which is
					// 11201 frames.
					long idxs = Math.round(x.samplingRate()*(v.xmin+leftoffset));
					if(idxs<0) idxs = 0;
					long idxe = Math.round(x.samplingRate()*(v.xmax+rightoffset));
					
					// the wave ends before this interval starts: stop cutting
					try
					{
						// Frames between cuts feed the noise sums pown and countn. frameidx only
						// moves forward, so an interval starting before the previous cut ended
						// begins at the current position; intervals must be in time order for
						// exact boundaries.
						while(frameidx<idxs)
						{
							x.readFrame(frame);
							for(int ch=0;ch<x.numChannels();ch++)
								pown[ch] += frame[ch]*frame[ch];
							countn++;
							frameidx++;
						}
					}
					catch (EOFException e)
					{
						break;
					}
					
					String yname = xname+sfmt.format(ycount++);
					
					long counts = 0;
					double[] pows = new double[x.numChannels()];
					powsmap.put(yname, pows);
					LightWaveSink y = null;
					if(outputpcm)
						y = new LightWaveSink(0,x.sampleSizeInBits(),x.numChannels(),
							new File(outdir,yname));
					else
						y = new LightWaveSink(x.samplingRate(),x.sampleSizeInBits(),x.numChannels(),
							new File(outdir,yname));
					try
					{
						// idxe is inclusive; reaching the end of the source ends the cut early
						// without an error.
						while(frameidx<=idxe)
						{
							x.readFrame(frame);
							y.writeFrame(frame);
							for(int ch=0;ch<x.numChannels();ch++)
								pows[ch] += frame[ch]*frame[ch];
							counts++;
							frameidx++;
						}
					}
					catch (EOFException e){}
					// Turns the sum into mean power per channel; if no frame was read, counts is
					// 0, the mean is NaN, and the SNR later falls to MIN_SNR_DB.
					BLAS.multiply(1.0/counts, pows, pows);
					listout.write(v.text+" ("+yname+")\n");
					y.flush();
					y.close();
				}
				
				// Reads the rest of the source into the noise sums; this loop ends only through
				// EOFException, whose handler writes the SNR file.
				try
				{
					while(true)
					{
						x.readFrame(frame);
						for(int ch=0;ch<x.numChannels();ch++)
							pown[ch] += frame[ch]*frame[ch];
						countn++;
					}
				}
				catch (EOFException e)
				{
					BLAS.multiply(1.0/countn, pown, pown);
					snrout = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(new File(outdir,xname+".snr")),
							this.charsetout));
					for(String key : powsmap.keySet())
					{
						snrout.write(key+" ");
						double[] pows = powsmap.get(key);
						for(int ch=0;ch<pows.length;ch++)
						{
							// Example: a cut mean power 100 times the noise mean power gives
							// 10·log10(100) = 20 dB.
							double snr = 10*Math.log10(pows[ch]/pown[ch]);
							if(Double.isNaN(snr)||snr<MIN_SNR_DB)
								snr = MIN_SNR_DB;
							snrout.write(Double.toString(snr));
							if(ch<pows.length-1)
								snrout.write(" ");
						}
						snrout.write("\n");
					}
					snrout.flush();
				}
			}
			else
				throw new IllegalArgumentException("Illegal output file format: "+suffixfmt);
		}
		finally
		{
			try
			{
				if(x!=null)
					x.close();
			}
			catch(IOException e){}
			try
			{
				if(listout!=null)
				{
					listout.flush();
					listout.close();
				}
			}
			catch(IOException e){}
			try
			{
				if(snrout!=null)
					snrout.close();
			}
			catch(IOException e){}
		}
	}
	
	private void usage()
	{
		System.err.println("Cut wave file according to parrat's text grid format.");
		System.err.println("Usage:");
		System.err.println("wavcut <text grid path> <wave path> <output dir> " +
					"[-l second] [-r second] [-i text0 text1...] [-x text0 text1...] " +
					"[--charsetin charset] [--charsetout charset]");
		System.err.println("Options:");
		System.err.println("-l: left interval offset (s)");
		System.err.println("-r: right interval offset (s)");
		System.err.println("-i: included texts");
		System.err.println("-x: excluded texts");
		System.err.println("--charsetin: input charset");
		System.err.println("--charsetout: output charset");
	}
	
	/* (non-Javadoc)
	 * @see cc.mellatro.toolkit.ExperimentalStep#exec(java.lang.String[])
	 */
	@Override
	public void exec(String... args)
	{
		try
		{
			File annpath = new File(args[0]);
			File wavin = new File(args[1]);
			File dirout = new File(args[2]);
			
			// args[0] to args[2] are positional; the options that follow are read from the parsed
			// map.
			Map<String,List<String>> argmap = ExperimentalStep.parseArgs(args);
			if(argmap.containsKey("-l"))
				this.leftoffset = Double.parseDouble(argmap.get("-l").get(0));
			if(argmap.containsKey("-r"))
				this.rightoffset = Double.parseDouble(argmap.get("-r").get(0));
			if(argmap.containsKey("-i"))
				this.includes.addAll(argmap.get("-i"));
			if(argmap.containsKey("-x"))
				this.excludes.addAll(argmap.get("-x"));
			if(argmap.containsKey("--charsetin"))
				this.charsetin = argmap.get("--charsetin").get(0);
			if(argmap.containsKey("--charsetout"))
				this.charsetout = argmap.get("--charsetout").get(0);
			
			List<Interval> ilist = this.loadAnnotation(annpath,this.charsetin);
			Iterator<Interval> it = ilist.iterator();
			while(it.hasNext())
			{
				Interval v = it.next();
				// Intervals whose text line was not matched, or whose text is empty, are removed
				// before include and exclude filtering.
				if(v.text==null||v.text.length()==0)
					it.remove();
			}
			if(!this.excludes.isEmpty())
			{
				Iterator<Interval> excludeIt = ilist.iterator();
				while(excludeIt.hasNext())
				{
					Interval v = excludeIt.next();
					if(this.excludes.contains(v.text))
						excludeIt.remove();
				}
			}
			// The include filter runs after the exclude filter, so a text present in both sets is
			// dropped.
			if(!this.includes.isEmpty())
			{
				Iterator<Interval> includeIt = ilist.iterator();
				while(includeIt.hasNext())
				{
					Interval v = includeIt.next();
					if(!this.includes.contains(v.text))
						includeIt.remove();
				}
			}
			// exec always writes wave files, never raw PCM.
			this.cutUtterances(ilist, wavin, dirout, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.usage();
		}
	}

	public static void main(String[] args)
	{
		new WavCut().exec(args);
	}

}
