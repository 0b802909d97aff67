package cc.mellatro.toolkit;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AFEBatch
		extends ExperimentalStep {

	private static final long serialVersionUID = -6199575095534658628L;
	
	/**
	 * Default program looked for in the working directory first, then under script/; exec replaces
	 * it with its first argument.
	 */
	private static final File AFE_PATH1 = new File("AFE.exe");
	
	private static final File AFE_PATH2 = new File("script/AFE.exe");
	
	/**
	 * Total of failed tasks, counted across all threads, at which the failing thread throws and so
	 * ends.
	 */
	private static final int MAX_NUM_ERRS = 100;
	
	/**
	 * Lines of a list file starting with this are skipped.
	 */
	private static final String COMMENT = "#";
	
	private File afepath;
	
	/**
	 * Extension, with its dot, that replaces the input's extension in every output name.
	 */
	private String outfmt = ".wav";
	
	private int numths = 2;
	
	/**
	 * Null selects the per-directory conf mode in getTask; set when the second argument ends in
	 * .conf.
	 */
	private File globalconf = null;
	
	private String basein = null;
	
	private String baseout = null;
	
	private String osshost = null;
	
	private String ossid = null;
	
	private String osskey = null;
	
	/**
	 * Listing position for OSS; each listed page stores its next marker here, so the following
	 * call resumes after it.
	 */
	private String ossmarker = null;
	
	/**
	 * True while inputs may still be listed; each listing source clears it once exhausted, and
	 * every lister then returns an empty list.
	 */
	private boolean hasinputreq = true;
	
	/**
	 * Shared queue of pending tasks, touched only inside the synchronized getTask.
	 */
	private List<String[]> globaltasklist = new ArrayList<String[]>();
	
	private Set<ProcessThread> pths;
	
	private int numerrs = 0;
	
	/**
	 * Checked once at construction; the choice only lasts until exec sets the program path.
	 */
	public AFEBatch() {
		if (AFE_PATH1.exists() == true) {
			this.afepath = AFE_PATH1;
		} else {
			this.afepath = AFE_PATH2;
		}
	}

	private void usage() {
		System.err.println("The AFE batch processing tool.");
		System.err.println("Usage:");
		System.err.println("1. AFEBatch <AFE program> <input directory> <output directory>");
		System.err.println("2. AFEBatch <AFE program> <conf file> <input directory, txt, oss> <output directory, oss> [--osshost host --ossid your_id --osskey your_key] [--ossmarker marker] [--outfmt fmt] [--numths n]");
		System.err.println();
		System.err.println("Description:");
		System.err.println("Usage 1: process all conf files.");
		System.err.println("Usage 2: process a single conf file, output the same file name and directory structure as the input.");
		System.err.println();
		System.err.println("Options:");
		System.err.println("--osshost: OSS host.");
		System.err.println("--ossid: your OSS id.");
		System.err.println("--osskey: your OSS key.");
		System.err.println("--ossmarker: the marker of the previous process, to continue the task from the marker.");
		System.err.println("--outfmt: output format, wav or pcm.");
		System.err.println("--numths: number of threads.");
	}
	
	/**
	 * Pairs an input path with the directory that listTasks uses to place its output; paths are
	 * kept with forward slashes so prefix matches work on Windows paths too.
	 */
	private class InputInfo {
		
		String base;
		
		String path;
		
		public InputInfo(File path) {
			// A plain input file is based at its own directory, so listTasks derives its output
			// from its full path.
			this.base = path.getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
			this.path = path.getAbsolutePath().replaceAll("\\\\", "/");
		}
		
		/**
		 * Used for list-file entries: the base is the list's directory, so the output takes the
		 * entry's file name as if it lay there.
		 */
		public InputInfo(File base, File path) {
			this.base = base.getAbsolutePath().replaceAll("\\\\", "/");
			this.path = path.getAbsolutePath().replaceAll("\\\\", "/");
		}
		
		/**
		 * Used for OSS keys, which have no parent directory: listTasks places them relative to
		 * basein.
		 */
		public InputInfo(String path) {
			this.path = path;
		}
		
		@Override
		public String toString() {
			if (this.base == null)
				return this.path;
			return this.base + " " + this.path;
		}
		
	}
	
	/**
	 * Returns the audio files found by listFiles, expanding each .txt among them as a list file.
	 */
	private List<InputInfo> listInputsFromDirectory(File dirin)
			throws IOException {
		List<InputInfo> retlist = new LinkedList<InputInfo>();
		if (this.hasinputreq == false) {
			return retlist;
		}
		List<File> filelist = listFiles(dirin, ".wav", ".pcm", ".f32", ".txt");
		for (File f : filelist) {
			if (f.getName().toLowerCase().endsWith(".txt") == true) {
				retlist.addAll(listInputsFromFile(f));
			} else {
				retlist.add(new InputInfo(f));
			}
		}
		// Cleared only after the loop; clearing it earlier would make the nested
		// listInputsFromFile calls return empty lists.
		this.hasinputreq = false;
		return retlist;
	}
	
	/**
	 * Each non-blank, non-comment line is split on whitespace, and every token naming an existing
	 * .wav, .pcm or .f32 file becomes an input; relative tokens resolve against the working
	 * directory, and other tokens are skipped silently.
	 */
	private List<InputInfo> listInputsFromFile(File listin)
			throws IOException {
		BufferedReader in = null;
		List<InputInfo> retlist = new LinkedList<InputInfo>();
		if (this.hasinputreq == false) {
			return retlist;
		}
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(listin), "UTF-8"));
			String ts = null;
			while ((ts = in.readLine()) != null) {
				ts = ts.trim();
				if (ts.length() == 0)
					continue;
				if (ts.startsWith(COMMENT) == true)
					continue;
				String[] ss = ts.split("\\s+");
				for (String sts : ss) {
					File f = new File(sts);
					if (f.exists() == false)
						continue;
					String tmpname = f.getName().toLowerCase();
					if (tmpname.endsWith(".wav") == false && tmpname.endsWith(".pcm") == false && tmpname.endsWith(".f32") == false)
						continue;
					retlist.add(new InputInfo(listin.getParentFile(), f));
				}
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {}
		}
		return retlist;
	}
	
	private String[] parseOSSURL(String ossurl) {
		if (ossurl.toLowerCase().startsWith("oss://") == false)
			throw new IllegalArgumentException("Illegal oss url: " + ossurl);
		ossurl = ossurl.substring("oss://".length());
		String[] retval = new String[2];
		int idx = ossurl.indexOf('/');
		retval[0] = ossurl.substring(0, idx);
		retval[1] = ossurl.substring(idx + 1);
		if (retval[1].endsWith("/") == true)
			retval[1] = retval[1].substring(0, retval[1].length() - 1);
		return retval;
	}
	
	private List<InputInfo> listInputsFromOSS(String ossurl) {
		List<InputInfo> retlist = new LinkedList<InputInfo>();
		if (this.hasinputreq == false) {
			return retlist;
		}
		OSSClient ossclient = new OSSClient(this.osshost, this.ossid, this.osskey);
		try {
			String[] ossparse = parseOSSURL(ossurl);
			ListObjectsRequest req = new ListObjectsRequest(ossparse[0]);
			req.setPrefix(ossparse[1]);
			req.setMarker(this.ossmarker);
			ObjectListing listing = ossclient.listObjects(req);
			for (OSSObjectSummary summary : listing.getObjectSummaries()) {
				String name = summary.getKey();
				if (name.toLowerCase().endsWith(".wav") == false && name.toLowerCase().endsWith(".pcm") == false && name.toLowerCase().endsWith(".f32") == false)
					continue;
				name = "oss://" + ossparse[0] + "/" + name;
				retlist.add(new InputInfo(name));
			}
			this.ossmarker = listing.getNextMarker();
			// A page that isn't truncated is the last, so listing stops after it.
			if (listing.isTruncated() == false) {
				this.hasinputreq = false;
			}
		} finally {
			ossclient.shutdown();
		}
		return retlist;
	}
	
	private List<InputInfo> listInputs()
			throws IOException {
		File fbasein = new File(this.basein);
		if (fbasein.exists() == true) {
			if (fbasein.isDirectory() == true) {
				return listInputsFromDirectory(fbasein);
			} else {
				List<InputInfo> retlist = listInputsFromFile(fbasein);
				this.hasinputreq = false;
				return retlist;
			}
		} else {
			if (this.basein.toLowerCase().startsWith("oss://") == true) {
				return listInputsFromOSS(this.basein);
			}
		}
		throw new IllegalArgumentException("Illegal input base, not exists or unsupported protocol: " + this.basein);
	}
	
	/**
	 * Only .conf files directly inside the directory; subdirectories aren't searched.
	 */
	private List<File> confs(File path) {
		List<File> confl = new LinkedList<File>();
		for (File f : path.listFiles()) {
			if (f.isDirectory() == true)
				continue;
			if (f.getName().toLowerCase().endsWith(".conf") == true)
				confl.add(f);
		}
		return confl;
	}
	
	/**
	 * Pairs every audio file under basein with each .conf in its own directory and every enclosing
	 * one, nearest first, e.g. in/a.conf and in/s/b.conf give in/s/x.wav the tasks out/x_b.wav and
	 * out/x_a.wav; outputs are flat in baseout.
	 */
	private void listTasks(List<File> confl, File basein, File baseout, List<String[]> tasks) {
		if (basein.isDirectory() == true) {
			List<File> subconfl = confs(basein);
			subconfl.addAll(confl);
			for (File f : basein.listFiles()) {
				listTasks(subconfl, f, baseout, tasks);
			}
			return;
		} else {
			String aname = basein.getName();
			if (aname.toLowerCase().endsWith(".wav") == false && aname.toLowerCase().endsWith(".pcm") == false && aname.toLowerCase().endsWith(".f32") == false)
				return;
			// Name up to its last dot, so "x.y.wav" yields "x.y".
			aname = aname.substring(0, aname.lastIndexOf('.'));
			for (File conff : confl) {
				String cname = conff.getName();
				cname = cname.substring(0, cname.lastIndexOf('.'));
				String taskname = aname + "_" + cname + this.outfmt;
				String[] tl = new String[3];
				tl[0] = conff.getAbsolutePath();
				tl[1] = basein.getAbsolutePath();
				tl[2] = new File(baseout, taskname).getAbsolutePath();
				tasks.add(tl);
			}
		}
	}
	
	/**
	 * Maps each input to an output under baseout by stripping the input base and swapping the
	 * extension, with the global conf in each task.
	 */
	private List<String[]> listTasks(List<InputInfo> inputl) {
		List<String[]> retlist = new LinkedList<String[]>();
		// A list given as basein places its inputs relative to its own directory.
		String prefix = this.basein;
		if (new File(this.basein).isFile() == true)
			prefix = new File(this.basein).getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
		for (InputInfo in : inputl) {
			String suffix = in.path;
			if (in.base != null)
				suffix = new File(in.base, new File(in.path).getName()).getAbsolutePath().replaceAll("\\\\", "/");
			// E.g. basein /d/in and /d/in/a/b.wav leave a/b.wav, so baseout /out with .pcm gives
			// /out/a/b.pcm; an input outside the base keeps its whole path as the suffix.
			if (suffix.startsWith(prefix) == true) {
				suffix = suffix.substring(prefix.length());
				if (suffix.startsWith("/") == true)
					suffix = suffix.substring(1);
			}
			String out = null;
			if (this.baseout.endsWith("/") == true) {
				out = this.baseout + suffix;
			} else {
				out = this.baseout + "/" + suffix;
			}
			out = out.substring(0, out.lastIndexOf('.')) + this.outfmt;
			String[] ts = new String[3];
			ts[0] = this.globalconf.getAbsolutePath();
			ts[1] = in.path;
			ts[2] = out;
			retlist.add(ts);
		}
		return retlist;
	}
	
	/**
	 * Synchronized so threads share the queue, the marker and hasinputreq; returns null once no
	 * tasks remain and none can be listed.
	 */
	private synchronized String[] getTask()
			throws IOException {
		if (this.globaltasklist.isEmpty() == true) {
			if (this.hasinputreq == false)
				return null;
			
			File fbasein = new File(this.basein);
			File fbaseout = new File(this.baseout);
			// In the per-directory conf mode a missing output directory is made first.
			if (this.globalconf == null && fbasein.isDirectory() == true && (fbaseout.isDirectory() == true || fbaseout.mkdirs() == true)) {
				if (this.hasinputreq == false)
					return null;
				List<File> confl = new LinkedList<File>();
				List<String[]> taskl = new LinkedList<String[]>();
				// Walks the whole tree in one call, so listing ends after it.
				listTasks(confl, fbasein, fbaseout, taskl);
				this.globaltasklist.addAll(taskl);
				this.hasinputreq = false;
			} else {
				List<InputInfo> inputlist = listInputs();
				// A truncated listing page may hold no audio keys; the next pages are listed then.
				while (inputlist.isEmpty() == true && this.hasinputreq == true)
					inputlist = listInputs();
				if (inputlist.isEmpty() == true) {
					this.hasinputreq = false;
					return null;
				}
				this.globaltasklist.addAll(listTasks(inputlist));
			}
		}
		if (this.globaltasklist.isEmpty() == true)
			return null;
		// Tasks are handed out in listing order.
		return this.globaltasklist.remove(0);
	}
	
	/**
	 * Options come from parseArgs, positional arguments from args directly; any failure prints the
	 * stack trace and usage, and no threads start unless all parsing succeeds.
	 */
	@Override
	public void exec(String... args) {
		try {
			Map<String, List<String>> argmap = parseArgs(args);
			if (argmap.containsKey("--osshost") == true) {
				this.osshost = argmap.get("--osshost").get(0);
				if (this.osshost.toLowerCase().startsWith("http://") == false)
					this.osshost = "http://" + this.osshost;
			}
			if (argmap.containsKey("--ossid") == true)
				this.ossid = argmap.get("--ossid").get(0);
			if (argmap.containsKey("--osskey") == true)
				this.osskey = argmap.get("--osskey").get(0);
			if (argmap.containsKey("--ossmarker") == true)
				this.ossmarker = argmap.get("--ossmarker").get(0);
			if (argmap.containsKey("--numths") == true)
				this.numths = Integer.parseInt(argmap.get("--numths").get(0));
			if (argmap.containsKey("--outfmt") == true) {
				String fmt = argmap.get("--outfmt").get(0);
				fmt = fmt.toLowerCase();
				if (".wav".equals(fmt) == true || "wav".equals(fmt) == true) {
					this.outfmt = ".wav";
				} else if (".pcm".equals(fmt) == true || "pcm".equals(fmt) == true) {
					this.outfmt = ".pcm";
				} else if (".f32".equals(fmt) == true || "f32".equals(fmt) == true) {
					this.outfmt = ".f32";
				} else {
					throw new IllegalArgumentException("Unknown audio format: " + argmap.get("--outfmt").get(0));
				}
			}
			
			this.afepath = new File(args[0]);
			// A .conf second argument selects the single-conf form, shifting the input and output
			// bases by one.
			if (args[1].toLowerCase().endsWith(".conf") == true) {
				this.globalconf = new File(args[1]);
				this.basein = args[2];
				this.baseout = args[3];
			} else {
				this.basein = args[1];
				this.baseout = args[2];
			}
			
			File fbasein = new File(this.basein);
			if (fbasein.exists() == true) {
				// Absolute, forward-slash bases match the paths InputInfo stores, which listTasks
				// compares with them as prefixes.
				this.basein = fbasein.getAbsolutePath();
				this.basein = this.basein.replaceAll("\\\\", "/");
			}
			File fbaseout = new File(this.baseout);
			if (fbaseout.exists() == true) {
				this.baseout = fbaseout.getAbsolutePath();
				this.baseout = this.baseout.replaceAll("\\\\", "/");
			}
			
			// The threads are started and exec returns at once without waiting for them.
			this.pths = new HashSet<ProcessThread>();
			synchronized (this.pths) {
				for (int i = 0; i < this.numths; i++) {
					ProcessThread pth = new ProcessThread();
					this.pths.add(pth);
					pth.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			usage();
			return;
		}
	}
		
	private class ProcessThread
			extends Thread {
		
		/**
		 * Takes tasks until getTask returns null; a failed task is reported and counted, and the
		 * loop goes on with the next one.
		 */
		@Override
		public void run() {
			String[] task = null;
			while (true) {
				boolean dellocalinput = false;
				boolean dellocaloutput = false;
				File localinput = null;
				File localoutput = null;
				try {
					task = getTask();
					if (task == null)
						break;
					if (task[1].toLowerCase().startsWith("oss://") == true) {
						// Temporary files go in the working directory and keep the URL's
						// extension.
						localinput = File.createTempFile("input_", task[1].substring(task[1].lastIndexOf('.')), new File("."));
						download(task[1], localinput);
						dellocalinput = true;
					} else {
						localinput = new File(task[1]);
					}
					if (task[2].toLowerCase().startsWith("oss://") == true) {
						localoutput = File.createTempFile("output_", task[2].substring(task[2].lastIndexOf('.')), new File("."));
						dellocaloutput = true;
					} else {
						localoutput = new File(task[2]);
					}
					// Parent directories are created so the AFE program and the log redirection in
					// process can write there.
					File dirin = localinput.getParentFile();
					if (dirin.exists() == false)
						dirin.mkdirs();
					File dirout = localoutput.getParentFile();
					if (dirout.exists() == false)
						dirout.mkdirs();
					process(new File(task[0]), localinput, localoutput);
					if (task[2].toLowerCase().startsWith("oss://") == true) {
						upload(localoutput, task[2]);
					}
					System.out.println("DONE: " + task[1]);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("FAILED: " + task[1]);
					synchronized (AFEBatch.this) {
						numerrs ++;
					}
					if (numerrs >= MAX_NUM_ERRS)
						throw new RuntimeException("Maximum number of errors reached: " + numerrs);
				} finally {
					// Only temporary copies are deleted; local inputs and outputs stay.
					if (dellocalinput == true && localinput != null)
						localinput.delete();
					if (dellocaloutput == true && localoutput != null)
						localoutput.delete();
				}
			}
		}
		
		/**
		 * Opens a client per call and shuts it down even if the transfer fails.
		 */
		private void download(String ossurl, File local) {
			OSSClient ossclient = new OSSClient(osshost, ossid, osskey);
			try {
				String[] ossparse = parseOSSURL(ossurl);
				ossclient.getObject(new GetObjectRequest(ossparse[0], ossparse[1]), local);
			} finally {
				ossclient.shutdown();
			}
		}
		
		private void upload(File local, String ossurl)
				throws IOException {
			OSSClient ossclient = new OSSClient(osshost, ossid, osskey);
			BufferedInputStream in = null;
			try {
				String[] ossparse = parseOSSURL(ossurl);
				in = new BufferedInputStream(new FileInputStream(local));
				ossclient.putObject(ossparse[0], ossparse[1], in);
			} finally {
				if (in != null)
					in.close();
				ossclient.shutdown();
			}
		}
		
		/**
		 * Runs the program with conf, input and output paths as arguments, waiting for it to exit;
		 * a non-zero exit code becomes an exception, counted as a failure in run.
		 */
		private void process(File conf, File ain, File aout)
				throws IOException {
			int retcode = 0;
			ProcessBuilder pb = new ProcessBuilder(afepath.getAbsolutePath(), conf.getAbsolutePath(), ain.getAbsolutePath(), aout.getAbsolutePath());
			String name = aout.getName();
			name = name.substring(0, name.lastIndexOf('.'));
			// Logs sit beside the output: /out/x.wav gives /out/x_stdout.txt and
			// /out/x_stderr.txt.
			pb.redirectOutput(new File(aout.getParentFile(), name + "_stdout.txt"));
			pb.redirectError(new File(aout.getParentFile(), name + "_stderr.txt"));
			Process subp = pb.start();
			try {
				retcode = subp.waitFor();
			} catch (InterruptedException e) {
				;
			}
			if (retcode != 0)
				throw new RuntimeException("Failed to perform AFE, retcode=" + retcode);
		}
		
	}
	
	public static void main(String[] args) {
		new AFEBatch().exec(args);
	}
	
}
