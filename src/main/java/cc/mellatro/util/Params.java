package cc.mellatro.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Params instance maps parameter names to a list of values. 
 * This class supports the extension of a Hashtable for multi values.
 * 
 */
public class Params implements Serializable {

	/** The default serial version id */
	private static final long serialVersionUID = -8196348467994445279L;

	private static final String CONF_COMMENT = "#";

	// key and value are split at the last '=' that is not escaped by a backslash
	private static final Pattern FMT_PARAMS = Pattern.compile("^(.+)(?<!\\\\)=(.*)$");

	private static final String ESCAPE_EQUAL = "\\=";

	private static final String EQUAL = "=";

	private Map<String, List<String>> pmap;
	
	/**
	 * Create params from a configuration file.
	 * 
	 * <p>Reads a configuration file that specifies application options 
	 * and configuration parameters. In this file parameters can be associated 
	 * to { key, value } pairs, or to { key, list of values }. 
	 * Empty lines and lines starting with '#' are skipped. 
	 * An equal sign within a value can be escaped as "\=".</p>
	 * 
	 * <p>Key-value binding:
	 * <ul>
	 * <li>key1 		= value1</li>
	 * <li>\# comment=I am not a comment</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>Key0 is bound to a list of values:
	 * <ul>
	 * <li>Key0=
	 * <li>I am value1</li>
	 * <li>I am value2 # comments here also belong to value2</li>
	 * <li>I am value3\=\=\=</li>
	 * </ul>
	 * </p>
	 * 
	 * @param confpath the path of the configuration file
	 * @param charset the character encoding, e.g. UTF-8
	 * @throws IOException if an I/O error occurs in reading the conf file
	 */
	public Params(File confpath, String charset) throws IOException {
		pmap = new LinkedHashMap<String, List<String>>();		
		BufferedReader in = null;
		List<String> values = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(confpath), charset));
			String ts = null;
			while ((ts = in.readLine()) != null) {
				ts = ts.trim();
				// Only lines that begin with '#' count as comments; a '#' later in a line stays
				// part of the value.
				if (ts.length() == 0 || ts.startsWith(CONF_COMMENT)) continue; // comment
				Matcher m = FMT_PARAMS.matcher(ts);
				if (m.find()) { // singleton key-value pair
					String key = m.group(1).trim();
					String value = m.group(2).trim();
					value = value.replace(ESCAPE_EQUAL, EQUAL);
					// A repeated key adds its values to the existing list instead of replacing it.
					values = pmap.get(key);
					if (values == null) {
						values = new ArrayList<String>();
						pmap.put(key, values);
					}
					// An empty value still creates the key with an empty list, so the lines that
					// follow become its values.
					if (value.length() > 0) values.add(value);
				} else if (values != null) { // multiple text lines of a value
					String value = ts.replace(ESCAPE_EQUAL, EQUAL);
					values.add(value);
				} else {
					// A continuation line that comes before any key is rejected.
					throw new IllegalArgumentException("Illegal parameter format: " + ts);
				}
			}
		} finally {
			try {
				// A failure while closing is ignored, so it never hides an exception from reading.
				if (in != null) in.close();
			} catch (IOException ioe) {
			}	
		}
	}

	/**
	 * Create params from a configuration file.
	 *  
	 * <p>Reads UTF-8 configuration file.</p>
	 * 
	 * @param confpath the path of the configuration file
	 * @throws IOException if an I/O error occurs in reading the conf file
	 */
	public Params(File confpath) throws IOException {
		this(confpath, "UTF-8");
	}
	
	/**
	 * Gets the number of param key
	 * @return the number of params
	 */
	public int numParams() {
		return pmap.size();
	}
	
	/**
	 * Gets the key set of the params
	 * @return the key set
	 */
	public Set<String> keySet() {
		return pmap.keySet();
	}
	
	/**
	 * Gets parameter values by searching a specific key. 
	 * 
	 * @param key parameter key
	 * @return a list of parameter values
	 */
	public List<String> values(String key) {
		// Returns null for an unknown key and an empty list for a key that was given no values.
		return pmap.get(key);
	}
		
	/**
	 * Gets a parameter value by searching a specific key. 
	 * If there are several values for this key, return the first.
	 * @param key parameter key
	 * @return a single parameter value
	 */
	public String value(String key) {
		List<String> values = pmap.get(key);
		// A key with no values is treated the same as a missing key.
		if (values == null || values.isEmpty()) return null;
		return values.get(0);
	}
	
	public Integer intValue(String key) {
		String value = value(key);
		if (value == null) return null;
		// A value that is not an integer throws NumberFormatException.
		return Integer.valueOf(value);
	}

	public Double doubleValue(String key) {
		String value = value(key);
		if (value == null) return null;
		return Double.valueOf(value);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (String key : pmap.keySet()) {
			List<String> values = pmap.get(key);
			// One value is written on the key's line; zero or several are written on the lines
			// that follow "key =".
			if (values.size() == 1) {
				s.append(key + " = " + values.get(0) + "\r\n");
			} else {
				s.append(key + " = \r\n");
				for (String value : values) {
					s.append(value + "\r\n");
				}
			}
		}
		return s.toString();
	}

	public static void main(String[] args) throws IOException {
		// The only '=' in the input has a backslash before it, so this pattern finds no match and
		// prints false.
		Pattern p = Pattern.compile("^(.+)[^\\\\]=(.*)$");
		Matcher m = p.matcher("--sample-rate\\=16000");
		System.out.println(m.find());
	}

}
