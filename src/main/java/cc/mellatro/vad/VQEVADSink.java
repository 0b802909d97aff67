/*
 * Runs an external voice activity detector as a child process and turns its answers into events
 * for registered listeners. The constructor takes the sample rate from a config file and starts
 * the process with that file; writeFrame gathers mono samples into 160-sample blocks, and each
 * flush sends one block as 16-bit little-endian values to the process's standard input and then
 * blocks reading one result from its error stream. A nested demo listener collects endpoints and
 * cuts a signal into one wave file per utterance, as main shows.
 */
package cc.mellatro.vad;

import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.LEIO;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VAD
 * 
 *
 */
public class VQEVADSink extends SignalSink {

	private static final File PATH_EXE = new File("lib/vad/vad.exe");
	private static final File PATH_CONF = new File("lib/vad/vad16k.conf");
	private static final int VQE_FRAME_SIZE = 160;
	/**
	 * Lines are trimmed first, so only a whole line of the form sample_rate = digits counts, and
	 * the first such line wins.
	 */
	private static final Pattern FORMAT_FS = Pattern.compile("^sample_rate\\s*=\\s*(\\d+)$");

	/**
	 * Stays 0 if no line matches, which turns every reported time into index 0.
	 */
	private double fs;
	private Process vad;
	private BufferedInputStream vadin;
	private BufferedOutputStream vadout;

	private double[] buffer;
	private int bufidx = 0;

	private VADStatus pvadstatus = VADStatus.NO_VOICE;
	/**
	 * Latest non-negative start and stop in samples; a negative reported time leaves the kept
	 * value, and -1 means none yet.
	 */
	private long pstart = -1, pstop = -1;

	/**
	 * Insertion ordered, and adding the same listener twice keeps one entry.
	 */
	private Set<VADListener> listeners = new LinkedHashSet<VADListener>();

	public VQEVADSink() throws IOException {
		this(PATH_CONF);
	}

	public VQEVADSink(File confpath) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(confpath)));
			String ts = null;
			while ((ts = reader.readLine()) != null) {
				ts = ts.trim();
				if (ts.length() == 0) {
					continue;
				}
				Matcher m = FORMAT_FS.matcher(ts);
				if (m.find()) {
					fs = Double.parseDouble(m.group(1));
					break;
				}
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				// do nothing!
			}
		}

		buffer = new double[VQE_FRAME_SIZE];
		ProcessBuilder pb = new ProcessBuilder(PATH_EXE.getAbsolutePath(), confpath.getAbsolutePath());
		vad = pb.start();
		vadin = new BufferedInputStream(vad.getErrorStream());
		vadout = new BufferedOutputStream(vad.getOutputStream());
	}

	public double sampleRate() {
		return fs;
	}

	@Override
	public int numChannels() {
		return 1;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		buffer[bufidx] = frame[0];
		if (++bufidx >= buffer.length) {
			flush();
		}
	}

	private void readVADResults() throws IOException {
		// read VAD result
		int icstatus = LEIO.readLEInt(vadin);
		// Each result is a 4-byte status code then start and stop in milliseconds; at 16000 Hz,
		// 250 ms gives sample 4000, with the start truncated and the stop rounded up.
		long cstart = (long) (LEIO.readLELong(vadin) * fs / 1000.0);
		long cstop = (long) Math.ceil(LEIO.readLELong(vadin) * fs / 1000.0);

		// handle result
		boolean statuschanged = false, startchanged = false, stopchanged = false;
		VADStatus cstatus;
		switch (icstatus) {
		case 0:
			cstatus = VADStatus.NO_VOICE;
			break;
		case 1:
			cstatus = VADStatus.VOICE;
			break;
		case 2:
			cstatus = VADStatus.VOICE_PAUSE;
			break;
		case 3:
			cstatus = VADStatus.VOICE_END;
			break;
		case 4:
			cstatus = VADStatus.SILENCE_TOO_LONG;
			break;
		case 5:
			cstatus = VADStatus.VOICE_TOO_SHORT;
			break;
		default:
			cstatus = VADStatus.NO_VOICE;
			break;
		}
		if (pvadstatus != cstatus) {
			statuschanged = true;
			pvadstatus = cstatus;
		}
		if (cstart >= 0L && pstart != cstart) {
			startchanged = true;
			pstart = cstart;
		}
		if (cstop >= 0L && pstop != cstop) {
			stopchanged = true;
			pstop = cstop;
		}

		// emit events
		VADEvent ve = new VADEvent(pvadstatus, pstart, pstop);
		// The event carries the kept endpoints, so one not reported in this result keeps its last
		// value.
		if (statuschanged) {
			fireVADStatusChanged(ve);
		}
		// Start events fire only under VOICE and stop events only under VOICE_PAUSE; an endpoint
		// change under another status fires nothing.
		if (startchanged && pvadstatus == VADStatus.VOICE) {
			fireVoiceStartDetected(ve);
		}
		if (stopchanged && pvadstatus == VADStatus.VOICE_PAUSE) {
			fireVoiceStopDetected(ve);
		}
	}

	@Override
	public void flush() throws IOException {
		// A partial block is zero-padded to 160 samples, and each sent block is followed by one
		// blocking read of a result; with nothing buffered, nothing is sent or read.
		if (bufidx > 0) {
			// write to VAD
			for (int i = 0; i < bufidx; i++) {
				LEIO.writeLEShort((short) (buffer[i] * 32767.0), vadout);
			}
			for (int i = bufidx; i < buffer.length; i++) {
				LEIO.writeLEShort((short) 0, vadout);
			}
			vadout.flush();
			bufidx = 0;
			// read result
			readVADResults();
		}
	}

	@Override
	public void close() throws IOException {
		// The pipes are closed and the process is ended with them.
		vadout.close();
		vadin.close();
		vad.getInputStream().close();
		vad.destroy();
	}

	public void addVADListener(VADListener l) {
		listeners.add(l);
	}

	public boolean removeVADListener(VADListener l) {
		return listeners.remove(l);
	}

	public VADStatus lastVADStatus() {
		return pvadstatus;
	}

	public long lastVoiceStartIndex() {
		return pstart;
	}

	public long lastVoiceStopIndex() {
		return pstop;
	}

	private void fireVADStatusChanged(VADEvent e) {
		for (VADListener l : listeners) {
			l.vadStatusChanged(e);
		}
	}

	private void fireVoiceStartDetected(VADEvent e) {
		for (VADListener l : listeners) {
			l.voiceStartDetected(e);
		}
	}

	private void fireVoiceStopDetected(VADEvent e) {
		for (VADListener l : listeners) {
			l.voiceStopDetected(e);
		}
	}

	private static class DemoVADListener implements VADListener {

		private static final long serialVersionUID = 24990294977229997L;
		private static final DecimalFormat UTTIDX_FORMAT = new DecimalFormat("0000");
		private static final int NBITS = 16;

		/**
		 * Endpoints in arrival order; cutData pairs the i-th start with the i-th stop.
		 */
		private List<Long> startl = new ArrayList<Long>();
		private List<Long> stopl = new ArrayList<Long>();

		public DemoVADListener() {
			// nothing to do
		}

		@Override
		public void vadStatusChanged(VADEvent e) {
			System.out.println(e);
		}

		@Override
		public void voiceStartDetected(VADEvent e) {
			startl.add(e.voiceStartIndex());
		}

		@Override
		public void voiceStopDetected(VADEvent e) {
			stopl.add(e.voiceStopIndex());
		}

		/**
		 * Reads x once from its beginning, counting frames in idx. Example: starts 100 and 900
		 * with one stop 500 give frames 100 to 500 inclusive, then 900 to the end of input; a
		 * start at or before the previous stop is cut from the first unread frame.
		 */
		public void cutData(double fs, SignalSource x, File savebase) throws IOException {
			long idx = 0;
			double[] frame = new double[x.numChannels()];

			// 遍历所有语句
			for (int uttidx = 0; uttidx < startl.size(); uttidx++) {
				// 起始/结束边界
				long startidx = startl.get(uttidx);
				if (startidx < 0) {
					startidx = 0;
				}
				long stopidx;
				// A start without a matching stop runs to the end of the input.
				if (uttidx >= stopl.size()) {
					stopidx = Long.MAX_VALUE;
				} else {
					stopidx = stopl.get(uttidx);
				}

				// skip to the start of the utterance
				try {
					while (idx < startidx) {
						x.readFrame(frame);
						idx++;
					}
				} catch (EOFException ex) {
					// Input ending before the start creates no file and ends the whole cut.
					return; // finished
				}

				// create accompany signal sink
				String uttname = "utterance_" + UTTIDX_FORMAT.format(uttidx) + ".wav";
				System.out.println(uttname);
				SignalSink y = new LightWaveSink(fs, NBITS, x.numChannels(), new File(savebase, uttname));

				// cut the data
				try {
					while (idx <= stopidx) {
						x.readFrame(frame);
						y.writeFrame(frame);
						idx++;
					}
				} catch (EOFException ex) {
					return; // finished
				} finally {
					y.flush();
					y.close();
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		double[] data = null;
		SignalSource x = new PCMSource(16, 1, new BufferedInputStream(new FileInputStream("lib/vad/test.pcm")));
		// The recording is loaded whole so the same samples can be fed to the detector and then
		// cut.
		data = x.toArray(data);
		x.close();
		VQEVADSink vad = new VQEVADSink();
		DemoVADListener l = new DemoVADListener();
		vad.addVADListener(l);
		vad.writeSamples(data);
		// Sends the last partial block so the tail of the recording also gets a result.
		vad.flush();
		vad.close();
		l.cutData(16000.0, new ArraySignalSource(data), new File("D:/"));
	}

}
