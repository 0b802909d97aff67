package cc.mellatro.demo.flow;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.SoundConnSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.LineUnavailableException;

/**
 * Lazily built singleton of key = value flow settings. Keys must be Param names, otherwise valueOf
 * throws.
 */
public class Config implements Serializable 
{
    private static final long serialVersionUID = 6353245354012069823L;

    /**
	 * Parameter defs for the flow
	 */
	public enum Param
	{
		PATH_ARRAY, 
		PATH_FLOAT, 
		CHANNEL_ORDER, 
		VALID_CHANNELS, 
		NUM_MICS, 
		NUM_REFS, 
	}
	
	/**
	 * Default flow config path
	 */
	private static final File DEFAULT_CONF_PATH = new File("demoflow/conf/defaultflow.conf");
	
	/**
	 * Comment string
	 */
	private static final String COMMENT = "#";
	
	/**
	 * Format of parameter str
	 */
	private static final Pattern FMT_PARAM = Pattern.compile("^(.+?)\\s*=\\s*(.*?)$");

	/**
	 * Current flow config path
	 */
	private static File CONF_PATH = DEFAULT_CONF_PATH;
	
	/**
	 * Default flow param instance
	 */
	private static Config INSTANCE = null;

	/**
	 * Parameter buffer of the flow
	 */
	private Map<Param, String> paramap = new HashMap<Param, String>();
	
	/**
	 * Get the flow config's path
	 */
	public static File getConfFilePath() 
	{
		return CONF_PATH;
	}

	/**
	 * Set the flow config's path
	 */
	public static void setConfFilePath(File path) 
	{
		CONF_PATH = path;
	}
	
	/**
	 * The only instance method
	 */
	public static Config instance() throws IOException 
	{
		// Not synchronized. The file path is read only on first use, so later calls to
		// setConfFilePath have no effect once an instance exists.
		if (INSTANCE == null) {
			if (CONF_PATH == null) 
				setConfFilePath(DEFAULT_CONF_PATH);
			INSTANCE = new Config(CONF_PATH);
		}
		return INSTANCE;
	}
	
	/**
	 * Private constructor (parse from file)
	 */
	private Config(File path) throws IOException 
	{
		// open config file
		BufferedReader in = null;
		try {
			// call file
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			String ts = null;
			
			// read and parse each line
			while ((ts=in.readLine()) != null) {
				ts = ts.trim();
				if (ts.length() == 0 || ts.startsWith(COMMENT)) 
					continue;
				
				// identify parameter and value
				Matcher m = FMT_PARAM.matcher(ts);
				if (!m.find()) 
					throw new IllegalArgumentException("Wrong parameter format: " + ts);
				String key = m.group(1);
				String value = m.group(2);
				
				// store to buffer
				paramap.put(Param.valueOf(key), value);
			}
		}
		finally {
			try {
				if (in != null) 
					in.close();	// close file
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Get the value of corresponding parameter key
	 */
	public String value(Param key) 
	{
		return paramap.get(key);
	}
	
	/**
	 * To string
	 */
	public String toString() 
	{
		StringBuilder s = new StringBuilder();
		for (Param key : paramap.keySet()) 
			s.append(key + " = " + paramap.get(key) + "\n");
		return s.toString();
	}
		
	/**
	 * Mic number
	 */
	public int numMics() 
	{
		// Throws NumberFormatException if the key is missing (null) or not numeric.
		return Integer.parseInt(value(Param.NUM_MICS));
	}

	/**
	 * Reference number
	 */
	public int numReferences() 
	{
		return Integer.parseInt(value(Param.NUM_REFS));
	}

	/**
	 * Get the array file path
	 */
	public File arrayPath() 
	{
		return new File(value(Param.PATH_ARRAY));
	}

	/**
	 * Get the array cfg file path
	 */
	public File arrayCfgPath() 
	{
		return new File(value(Param.PATH_FLOAT));
	}

	/**
	 * Load the mic coordinate file
	 */
	private double[][] loadMicCoor(File coorpath) throws IOException 
	{
		// open coordinate file
		BufferedReader in = null;
		try {
			// container
			List<double[]> coorl = new LinkedList<double[]>();
			
			// call file
			in = new BufferedReader(new InputStreamReader(new FileInputStream(coorpath)));
			String ts = null;
			
			// read and parse each line
			while ((ts=in.readLine()) != null) {
				ts = ts.trim();
				if (ts.length() == 0 || ts.startsWith(COMMENT)) 
					continue;
				
				// parse string and doubled values
				String[] scoor = ts.split("\\s+");
				// Each line must hold exactly three whitespace-separated numbers, one coordinate
				// triple per mic.
				if (scoor.length != 3) 
					throw new IllegalArgumentException("Illegal mic coordinate: " + ts);
				double[] coor = new double[3];
				for (int i = 0; i < coor.length; i ++) 
					coor[i] = Double.parseDouble(scoor[i]);
				
				// push to buffer
				coorl.add(coor);
			}
			
			// create buffer
			int idx = 0;
			double[][] retcoor = new double[coorl.size()][];
			for (double[] coor : coorl) 
				retcoor[idx ++] = coor;
			return retcoor;
		}
		finally {
			try {
				if (in != null) 
					in.close();	// close file
			}
			catch (IOException e) {}
		}
	}

	/**
	 * Create AFE parameters from current config
	 */
	public AFEParams afeParams() throws IOException
	{
		// Mic positions always come from a fixed file path, not from the config file.
		return new AFEParams(numMics(), 
	   					   numReferences(), 
	   					   arrayPath(), 	// path_array
	   					   arrayCfgPath(), 	// path_float
	   					   Config.instance().loadMicCoor(new File("demoflow/conf/micpos.txt")));
	}

	/**
	 * MellaTro source from current config
	 */
	public SignalSource soundConnSource() throws LineUnavailableException 
	{
		// sc source
		SoundConnSource sc = new SoundConnSource(SoundConnSource.OutputMode.OUTPUT10CH);
		
		// set channel order
		String sorder = value(Config.Param.CHANNEL_ORDER);
		// An empty CHANNEL_ORDER keeps the source's own order. A missing key throws
		// NullPointerException here.
		if (sorder.length() != 0) {
			String[] schorder = sorder.split("\\s*,\\s*");
			SoundConnSource.ChannelOrder[] chorder = new SoundConnSource.ChannelOrder[schorder.length];
			for (int i = 0; i < chorder.length; i ++) 
				chorder[i] = SoundConnSource.ChannelOrder.valueOf(schorder[i]);
			sc.setChannelOrder(chorder);
		}
		
		// selected signal source
		String[] schs = value(Config.Param.VALID_CHANNELS).split("\\s*,\\s*");
		int[] chs = new int[schs.length];
		for (int i = 0; i < chs.length; i ++) 
			chs[i] = Integer.parseInt(schs[i]);
		return new SelectedSource(sc, chs);
	}

	/**
	 * Test conf reader
	 */
    public static void main(String[] args) throws IOException 
    {
    	Config config = Config.instance();
    	System.out.println(config);
    	System.out.println(config.afeParams());
    }
}
