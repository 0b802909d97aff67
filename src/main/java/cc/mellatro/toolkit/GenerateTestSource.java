/*
 * Builds one long test recording and a matching annotation file for wake-word and
 * speech-recognition tests. exec reads the positional arguments and options, then calls three
 * steps in a fixed order. loadWake fills wakeset, loadASR fills asrmap, and generateAudio writes
 * both. generateAudio lays the clips out as sessions: each session is a wake clip, a short gap, an
 * ASR clip and a longer gap. For every clip it writes a row with its start and end times in
 * seconds.
 */
package cc.mellatro.toolkit;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.LightWaveSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generate audio source and corresponding annotation for wake and asr test.
 * 
 */
public class GenerateTestSource extends ExperimentalStep
{
	private static final long serialVersionUID = -7485397680625566561L;
	
	/**
	 * Silence lengths, all in seconds: before the first session, between the wake clip and the ASR
	 * clip, and after each session.
	 */
	private double initialsilent = 30.0;
	private double wakeasrsilent = 0.0;
	private double sessionsilent = 4.0;
	
	private String wakeword;
	/**
	 * Wake clips, and ASR clips mapped to their transcript. Both are hash-based, so clips are
	 * played in hash iteration order, not sorted by name.
	 */
	private Set<File> wakeset = new HashSet<File>();
	private Map<File, String> asrmap = new HashMap<File, String>();
	
	@Override
	public void exec(String ... args)
	{
		try
		{
			// Positional arguments 0 to 4 must all be present, or the array access throws and
			// usage is printed. The silence options then override the field defaults.
			File wakebase = new File(args[0]);
			wakeword = args[1];
			File asrbase = new File(args[2]);
			File annlist = new File(args[3]);
			File fout = new File(args[4]);
			
			Map<String, List<String>> argmap = ExperimentalStep.parseArgs(args);
			if(argmap.containsKey("--isilent"))
				initialsilent = Double.parseDouble(argmap.get("--isilent").get(0));
			if(argmap.containsKey("--wasilent"))
				wakeasrsilent = Double.parseDouble(argmap.get("--wasilent").get(0));
			if(argmap.containsKey("--ssilent"))
				sessionsilent = Double.parseDouble(argmap.get("--ssilent").get(0));
			
			loadWake(wakebase);
			loadASR(asrbase, annlist);
			generateAudio(fout);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			usage();
		}
	}
	
	private void loadWake(File base)
	{
		// A missing or non-directory base leaves wakeset empty without reporting an error.
		if(!base.exists() || !base.isDirectory())
			return;
		
		for(File f : listFiles(base, ".wav"))
			wakeset.add(f);
	}
	
	/**
	 * Reads the annotation list into a key-to-text map, then keeps only the .wav files under base
	 * that have a matching key.
	 */
	private void loadASR(File base, File ann) throws IOException
	{
		// A bad ASR directory returns before the annotation file is read, so asrmap stays empty.
		if(!base.exists() || !base.isDirectory())
			return;
		
		Map<String, String> annmap = new HashMap<String, String>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(ann), "UTF-8"));
			String ts = null;
			while((ts = in.readLine()) != null)
			{
				ts = ts.trim();
				if(ts.length() == 0)
					continue;
				String[] sts = ts.split("\\s+");
				// Only the first two whitespace-separated tokens are used, as key and text (empty
				// when the line holds only the key), and later lines with the same key overwrite
				// earlier ones.
				annmap.put(sts[0], sts.length > 1 ? sts[1] : "");
			}
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch(IOException e)
			{
			}
		}
		
		// Each file is looked up three ways: by absolute path, then by file name, then by name
		// without extension. For example, /x/a.wav tries "/x/a.wav", then "a.wav", then "a". Files
		// with no match are dropped.
		for(File f : listFiles(base, ".wav"))
		{
			String annvalue = null;
			String name = f.getName();
			
			annvalue = annmap.get(f.getAbsolutePath());
			if(annvalue == null)
				annvalue = annmap.get(name);
			if(annvalue == null)
			{
				name = name.substring(0, name.lastIndexOf('.'));
				annvalue = annmap.get(name);
			}
			if(annvalue != null)
				asrmap.put(f, annvalue);
		}
	}
	
	/**
	 * Writes nothing when both collections are empty. Otherwise the output format comes from one
	 * clip, and all clips are assumed to share it.
	 */
	private void generateAudio(File outfile) throws IOException
	{
		float fs = 0;
		int nbits = 16;
		if(!wakeset.isEmpty())
		{
			Iterator<File> it = wakeset.iterator();
			LightWaveSource ws = new LightWaveSource(it.next());
			fs = ws.samplingRate();
			nbits = ws.sampleSizeInBits();
			ws.close();
		}
		else if(!asrmap.isEmpty())
		{
			Iterator<File> it = asrmap.keySet().iterator();
			LightWaveSource ws = new LightWaveSource(it.next());
			fs = ws.samplingRate();
			nbits = ws.sampleSizeInBits();
			ws.close();
		}
		else
			return;
		
		LightWaveSink sink = null;
		
		// The longer list sets the session count. The shorter list is cycled: with 3 wake clips
		// and 5 ASR clips, the wake clips play w1 w2 w3 w1 w2.
		int numutts = Math.max(wakeset.size(), asrmap.size());
		// The annotation file sits beside the output, with the output name's last extension
		// replaced by .txt. For example, testsource.wav becomes testsource.txt.
		String annname = outfile.getName();
		annname = annname.substring(0, annname.lastIndexOf('.')) + ".txt";
		File annf = new File(outfile.getParentFile(), annname);
		BufferedWriter annout = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(annf), "UTF-8"));
		// A fixed header row; every data row below fills the same tab-separated columns.
		annout.write("编号  文本  是否有效  身份  性别  口音  底噪  情绪  异常音 说话方式  时段\n");
		
		try
		{
			sink = new LightWaveSink(fs, nbits, 1, outfile);
			
			// frameidx counts every sample written so far, silence included, so frameidx / fs is
			// the current time. For example, at 16000 Hz an initial 30.0 s writes 480000 zeros,
			// and the first clip starts at 30.0.
			long frameidx = 0;
			Iterator<File> wakeit = wakeset.iterator();
			Iterator<File> asrit = asrmap.keySet().iterator();
			for(; frameidx < (long)(fs * initialsilent); ++frameidx)
				sink.writeSample(0.0);
			
			for(int uttcount = 0; uttcount < numutts; ++uttcount)
			{
				// The wake-to-ASR gap is written inside this branch, so it disappears when there
				// are no wake clips.
				if(!wakeset.isEmpty())
				{
					// Restarting the iterator once it is exhausted is what cycles the shorter
					// list.
					if(!wakeit.hasNext())
						wakeit = wakeset.iterator();
					
					File f = wakeit.next();
					LightWaveSource source = new LightWaveSource(f);
					double[] data = source.toArray((double[])null);
					source.close();
					
					sink.writeSamples(data);
					String id = f.getName();
					id = id.substring(0, id.lastIndexOf('.'));
					double ts = (double)frameidx / fs;
					double te = (double)(frameidx + data.length) / fs;
					annout.write(id + "\t" + wakeword + "\t"
							+ "有效\tc1\t[F]\t无\t有\t平静\t无\t正常\t["
							+ ts + "][" + te + "]\n");
					frameidx += data.length;
					
					int numsilent = (int)(fs * wakeasrsilent);
					for(int i = 0; i < numsilent; ++i)
						sink.writeSample(0.0);
					frameidx += numsilent;
				}
				
				if(!asrmap.isEmpty())
				{
					if(!asrit.hasNext())
						asrit = asrmap.keySet().iterator();
					
					File f = asrit.next();
					LightWaveSource source = new LightWaveSource(f);
					double[] data = source.toArray((double[])null);
					source.close();
					
					sink.writeSamples(data);
					String id = f.getName();
					id = id.substring(0, id.lastIndexOf('.'));
					double ts = (double)frameidx / fs;
					double te = (double)(frameidx + data.length) / fs;
					annout.write(id + "\t" + asrmap.get(f) + "\t"
							+ "有效\tc1\t[F]\t无\t有\t平静\t无\t正常\t["
							+ ts + "][" + te + "]\n");
					frameidx += data.length;
				}
				
				// The session gap is written after every session, including the last one.
				int numsilent = (int)(fs * sessionsilent);
				for(int i = 0; i < numsilent; ++i)
					sink.writeSample(0.0);
				frameidx += numsilent;
			}
			
			sink.flush();
			annout.flush();
		}
		finally
		{
			// The sink and the annotation writer are closed separately, so a failure closing one
			// still lets the other close.
			try
			{
				if(sink != null)
					sink.close();
			}
			catch(IOException e)
			{
			}
			
			try
			{
				if(annout != null)
					annout.close();
			}
			catch(IOException e)
			{
			}
		}
	}
	
	private void usage()
	{
		System.err.println("Generate audio source and corresponding annotation for wake and asr test.");
		System.err.println("Usage:");
		System.err.println("GenerateTestSource <wake utt directory> <wake word> <asr utt directory> <asr annotation> <output file> [options]");
		System.err.println("Options:");
		System.err.println("--isilent <second>: initial silent");
		System.err.println("--wasilent <second>: silent between wake and asr");
		System.err.println("--ssilent <second>: silent between sessions");
	}
	
	public static void main(String[] args)
	{
		// The fixed paths stand in only when no arguments are given.
		if(args == null || args.length == 0)
			args = new String[]{
					"D:/data/project/低资源嵌入式/扫地机/音源/TMJL_normalized_200",
					"天猫精灵",
					"D:/data/project/低资源嵌入式/扫地机/音源/asrutt_normalized",
					"D:/data/project/低资源嵌入式/扫地机/音源/asrutt_normalized/uttlist.txt",
					"D:/data/project/低资源嵌入式/扫地机/音源/testsource.wav",
			};
		
		new GenerateTestSource().exec(args);
	}
}
