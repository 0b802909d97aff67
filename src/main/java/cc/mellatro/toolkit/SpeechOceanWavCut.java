/*
 * Reads a text annotation in which each useful line ends with a time range in seconds, written as
 * [start][end] or [start,end]. For each such line it returns a WavCut.Interval with a sequential
 * id from 1 and cleaned transcript text. Blank lines, and lines whose last token matches neither
 * form, are skipped. The text is built from the tokens between the first token and the first
 * validity-marker token, with overlap tags and listed punctuation removed. main passes its
 * arguments to the inherited exec.
 */
package cc.mellatro.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speechocean分离工具。
 * 
 *
 */
public class SpeechOceanWavCut extends WavCut {
	private static final long serialVersionUID = 9096193806773852002L;
	/**
	 * Characters removed from transcripts: a space plus full-width and ASCII punctuation.
	 */
	private static final Set<Character> STOP_CHS = new HashSet<>();
	static {
		STOP_CHS.add(' ');
		STOP_CHS.add('。');
		STOP_CHS.add('，');
		STOP_CHS.add('：');
		STOP_CHS.add('；');
		STOP_CHS.add('、');
		STOP_CHS.add('？');
		STOP_CHS.add('！');
		STOP_CHS.add('“');
		STOP_CHS.add('”');
		STOP_CHS.add('‘');
		STOP_CHS.add('’');
		STOP_CHS.add('（');
		STOP_CHS.add('）');
		STOP_CHS.add('(');
		STOP_CHS.add(')');
		STOP_CHS.add('《');
		STOP_CHS.add('》');
		STOP_CHS.add('—');
		STOP_CHS.add('…');
		
		
		STOP_CHS.add('!');
		STOP_CHS.add(',');
		STOP_CHS.add('.');
		STOP_CHS.add('?');
		STOP_CHS.add(':');
		STOP_CHS.add(';');
		STOP_CHS.add('\'');
		STOP_CHS.add('\"');
		STOP_CHS.add('~');
	}
	/**
	 * The two validity-marker tokens. The first token equal to either one ends the transcript.
	 */
	private static final Set<String> IS_EFFECTIVE = new HashSet<>();
	static {
		IS_EFFECTIVE.add("无效");
		IS_EFFECTIVE.add("有效");
	}
	
	@Override
	public List<Interval> loadAnnotation(File path, String charset)
			throws IOException {
		List<Interval> ilist = new ArrayList<>();
		BufferedReader in = null;
		// [1.2][3.4] matches the first pattern. [1.2,3.4] contains no ][, so it fails the first
		// pattern and falls through to the second.
		Pattern pinterval1 = Pattern.compile("^\\[(.+)\\]\\[(.+)\\]$"), 
				pinterval2 = Pattern.compile("^\\[(.+),(.+)\\]$");
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
			Interval tempi = null;
			int pid = 1;
			for (String ts = null; (ts = in.readLine()) != null; ) {
				ts = ts.trim();
				if (ts.length() == 0) continue;
				
				// Tokens are split on whitespace, so the time range must be the last token and
				// contain no spaces.
				String[] sts = ts.split("\\s+");
				Matcher m1 = pinterval1.matcher(sts[sts.length - 1]);
				if (m1.find()) {
					tempi = new Interval();
					tempi.id = pid++;
					ilist.add(tempi);
					
					// A non-numeric time throws NumberFormatException, which leaves the method
					// after the reader is closed.
					tempi.xmin = Double.parseDouble(m1.group(1));
					tempi.xmax = Double.parseDouble(m1.group(2));
				} else {
					Matcher m2 = pinterval2.matcher(sts[sts.length - 1]);
					if (m2.find()) {
						tempi = new Interval();
						tempi.id = pid++;
						ilist.add(tempi);
						
						tempi.xmin = Double.parseDouble(m2.group(1));
						tempi.xmax = Double.parseDouble(m2.group(2));
					} else {
						continue;
					}
				}
				
				
				int endidx = 0;
				for (; endidx < sts.length; endidx++) {
					if (IS_EFFECTIVE.contains(sts[endidx])) break;
				}
				StringBuilder uttsb = new StringBuilder();
				// The loop starts at 1, so the first token is never part of the text, and tokens
				// are joined without a separator. For example, 001 你好， 世界 有效 [0.5][1.2] gives
				// endidx 3, utt 你好，世界, text 你好世界, xmin 0.5 and xmax 1.2.
				for (int i = 1; i < endidx; i++) {
					uttsb.append(sts[i]);
				}
				
				String utt = uttsb.toString();
				// The tags are removed before the punctuation filter. Otherwise their parentheses
				// would be dropped and leave the word overlap in the text.
				utt = utt.replace("(overlap)", "");
				utt = utt.replace("(/overlap)", "");
				StringBuilder sres = new StringBuilder();
				for (int i = 0; i < utt.length(); i++) {
					char c = utt.charAt(i);
					if (!STOP_CHS.contains(c)) {
						sres.append(c);
					}
				}
				tempi.text = sres.toString();
			}
		} finally {
			if (in != null) {
				try {
					// Close errors are ignored, so they never replace the result or a parse
					// exception.
					in.close();
				} catch (IOException e) {}
			}
		}
		
		return ilist;
	}
	
	public static void main(String[] args) {
		new SpeechOceanWavCut().exec(args);
	}
}
