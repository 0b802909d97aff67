/*
 * Runs a voice demo on its own thread. run() reads blocks of 160 samples from the signal source,
 * records them, feeds them to the wake status and then to the ASR status, and advances the frame
 * counter that both statuses may read through GlobalFrameCounter. An accepted wake event cancels
 * ASR, stops all playback, plays a beep and restarts ASR toward the reported direction. A
 * non-empty ASR result goes to TTS, and the returned TTS audio is played with a music file queued
 * after it. The signal source must be set before start(); when the loop ends, the flow closes
 * everything and exits the JVM.
 */
package cc.mellatro.demo.flow;

import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.sio.ArraySignalSource;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.PCMSource;
import cc.mellatro.sio.PlaybackSource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveClips;
import cc.mellatro.sio.WaveSource;
import cc.mellatro.util.Util;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;
import cc.mellatro.wake.WakeSink;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WorkFlow extends Thread implements WakeListener, ASRListener,
		TTSListener, GlobalFrameCounter {

	private static final long serialVersionUID = -6347689429223238636L;

	private static final int FS = 16000;
	private static final int NBITS = 16;
	private static final int VQE_BLOCK_SIZE = 160;
	private static final File DEFAULT_BASE = new File("demoflow");
	private static final String FILE_DEFAULT_CONF = "conf/defaultflow.conf";
	private static final String FILE_BEEP = "audio/beep16k.wav";
	private static final String FILE_DEMO_MUSIC = "audio/xiangnisuoxiang_L.wav";
	/**
	 * 8000 samples, 0.5 s at 16 kHz: wake events arriving sooner than this after the last ASR
	 * start are ignored.
	 */
	private static final int WAKE_SKIP = FS / 2;
	/**
	 * 14000 samples, 0.875 s: for this long after an ASR start, the ASR input is replaced by
	 * Gaussian noise with standard deviation ASR_SKIP_DEV.
	 */
	private static final int ASR_SKIP = (int) (FS * 0.875);
	private static final double ASR_SKIP_DEV = 0.002;
	private static final Random ASR_SKIP_RAND = new Random();

	private static final String FILE_ORI = "rec/original_audio.wav";
	private static final String BASE_WAKE = "rec/1_wake";
	private static final String BASE_ASR = "rec/2_asr";
	private static final String BASE_TTS = "rec/3_tts";
	private static final String BASE_AFE_WAKE = "rec/2_afewake";
	private static final String BASE_AFE_ASR = "rec/2_afe";

	private File base;
	private SignalSource xsource;
	private SignalSink xsave;

	private WorkFlowGUI gui;
	private WakeStatus wake;
	private ASRStatus asr;
	/**
	 * Frame index at which ASR was last started, -1 until the first accepted wake; both the
	 * debounce and the noise window are measured from it.
	 */
	private long asrstart = -1;
	private double[] beepdata;
	private PlaybackService playback;
	private IFlyTTS tts;

	/**
	 * Index of the last sample read. It starts at -1 and grows by each block's count, so after the
	 * first 160-sample block it is 159.
	 */
	private long frameidx = -1;
	/**
	 * Written by the window-closing handler on the AWT event thread and read by the flow thread,
	 * hence volatile.
	 */
	private volatile boolean running = true;

	public WorkFlow() throws IOException {
		this(DEFAULT_BASE);
	}

	public WorkFlow(File base) throws IOException {
		this(base, new File(base, FILE_DEFAULT_CONF));
	}

	public WorkFlow(File base, File conf) throws IOException {
		this.base = base;
		// Set before any later Config.instance() call, such as those in setSignalSourceSoundConn
		// and setAFEStatuses.
		Config.setConfFilePath(conf);
		gui = new WorkFlowGUI();
		gui.setTitle("先声互联流程演示程序");
		gui.setLookPinVisible(false);
		// After this, the only window listener sets running to false, so the read loop ends at its
		// next block and run() then closes everything and exits.
		for (WindowListener l : gui.getWindowListeners())
			gui.removeWindowListener(l);
		gui.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				running = false;
			}

		});
		beepdata = Util.loadAudio(new File(base, FILE_BEEP));
		playback = new PlaybackService();
		// The TTS engine gets the rec/3_tts directory and this flow as its listener, so results
		// arrive in ttsDataReturned.
		tts = new IFlyTTS(ttsDirectory());
		tts.addTTSListener(this);
		// Cleared before the stages open their files here, such as the ASR result log.
		clearRecordings();
	}

	public SignalSource getSignalSource() {
		return xsource;
	}

	public void setSignalSource(SignalSource xsource, File xsavepath)
			throws IOException {
		this.xsource = xsource;
		// The recording takes the source's channel count; close() flushes and closes this sink.
		xsave = new LightWaveSink(FS, NBITS, xsource.numChannels(),
				xsavepath);
	}

	public void setSignalSource(SignalSource xsource) throws IOException {
		setSignalSource(xsource, new File(base, FILE_ORI));
	}

	public void setSignalSourceSoundConn() throws IOException,
			LineUnavailableException {
		setSignalSource(Config.instance().soundConnSource());
	}

	public void setSignalSourcePlayback(File path) throws IOException,
			LineUnavailableException {
		// The file is read as clips and then wrapped in a PlaybackSource at 16 kHz and 16 bits;
		// the wrapper becomes the flow's source and is recorded to rec/original_audio.wav.
		SignalSource x = new WaveClips(false, path);
		x = new PlaybackSource(x, FS, NBITS);
		setSignalSource(x);
	}

	public File baseDirectory() {
		return base;
	}

	public File wakeWordDirectory() {
		return new File(base, BASE_WAKE);
	}

	public File asrDirectory() {
		return new File(base, BASE_ASR);
	}

	public File ttsDirectory() {
		return new File(base, BASE_TTS);
	}

	public File originalAudioSavePath() {
		return new File(base, FILE_ORI);
	}

	public void setChineseTTS() {
		tts.setChinese();
	}

	public void setEnglishTTS() {
		tts.setEnglish();
	}

	public void clearRecordings() {
		// listFiles returns null for a missing directory, so a first run makes the three first.
		wakeWordDirectory().mkdirs();
		asrDirectory().mkdirs();
		ttsDirectory().mkdirs();
		// Deletes each entry directly inside the three directories; the original audio file and
		// the AFE recording directories are left as they are.
		for (File f : wakeWordDirectory().listFiles())
			f.delete();
		for (File f : asrDirectory().listFiles())
			f.delete();
		for (File f : ttsDirectory().listFiles())
			f.delete();
	}

	@Override
	public long frameIndex() {
		// Read by every status that was given this flow as its global counter, such as the AFE
		// statuses.
		return frameidx;
	}

	/**
	 * Sets the wake status over the wake sink and, unless wake only, the ASR status, each through
	 * an AFE of the flow's AFE parameters and recording under rec/2_afewake and rec/2_afe; both
	 * share the flow's frame counter.
	 */
	public void setAFEStatuses(WakeSink wakesink, boolean wakeonly) throws IOException {
		AFEWakeStatus afewake = new AFEWakeStatus(new File(base, BASE_AFE_WAKE),
				Config.instance().afeParams(), wakesink);
		afewake.setGlobalFrameCounter(this);
		setWakeStatus(afewake);
		if (!wakeonly) {
			AFEASRStatus afeasr = new AFEASRStatus(new File(base, BASE_AFE_ASR),
					Config.instance().afeParams(), new IFlyASRSink());
			afeasr.setGlobalFrameCounter(this);
			setASRStatus(afeasr);
		}
	}

	public WakeStatus getWakeStatus() {
		return wake;
	}

	public void setWakeStatus(WakeStatus wake) {
		// Registers this flow on the new status so its wake events reach processWaked; with null,
		// run() skips wake detection.
		this.wake = wake;
		if (wake != null)
			wake.addWakeListener(this);
	}

	public ASRStatus getASRStatus() {
		return asr;
	}

	public void setASRStatus(ASRStatus asr) {
		// Registers this flow for ASR callbacks; with null, run() sends no audio to ASR.
		this.asr = asr;
		if (asr != null)
			asr.addASRListener(this);
	}

	public WorkFlowGUI gui() {
		return gui;
	}

	public PlaybackService playbackService() {
		return playback;
	}

	/**
	 * Closes, in order, the source, the recording after a flush, and the wake and ASR statuses,
	 * then stops current and queued playback; run() calls this from its finally block.
	 */
	public void close() throws IOException {
		if (xsource != null)
			xsource.close();
		if (xsave != null) {
			xsave.flush();
			xsave.close();
		}
		if (wake != null)
			wake.close();
		if (asr != null)
			asr.close();
		playback.stopAllPlaybacks();
	}

	/**
	 * Overwrites the given range of every channel in place with Gaussian noise of standard
	 * deviation 0.002.
	 */
	private void randomize(double[][] buffer, int offset, int len) {
		for (int m = 0; m < buffer.length; m++)
			for (int t = offset; t < offset + len; t++)
				buffer[m][t] = ASR_SKIP_RAND.nextGaussian() * ASR_SKIP_DEV;
	}

	@Override
	public void run() {
		if (xsource == null)
			throw new NullPointerException("Signal source is not set.");
		// One reusable buffer of 160 samples per channel, 10 ms at 16 kHz, handed to each consumer
		// in turn.
		double[][] buffer = new double[xsource.numChannels()][VQE_BLOCK_SIZE];
		int count = 0;
		try {
			while (running && (count = xsource.readSamples(buffer)) > 0) {
				// update frame index
				frameidx += count;
				// Milliseconds by integer division: a frameidx of 159 shows 9 ms.
				gui.setFrameTime(frameidx * 1000 / FS);
				// save original audio
				xsave.writeSamples(buffer, 0, count);
				// wake
				if (wake != null) {
					// The recording and wake detection see the real samples; the noise step after
					// this overwrites the same buffer in place, so this order must hold.
					wake.writeSamples(buffer, 0, count);
				}
				// randomize ASR input 
				if (frameIndex() < asrstart + ASR_SKIP)
					randomize(buffer, 0, count);
				// asr
				if (asr != null) {
					// Within the noise window ASR gets noise instead: with asrstart 32000, blocks
					// whose last index is below 46000 are replaced.
					asr.writeSamples(buffer, 0, count);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop; it is printed, and the flow still closes and exits.
			e.printStackTrace();
		} finally {
			try {
				close();
			} catch (IOException e) {
			} finally {
				// Runs even if close() fails, so the process always ends here.
				System.exit(0);
			}
		}
	}

	/**
	 * Debounce example: with asrstart 32000, wakes are ignored until the frame index reaches
	 * 40000.
	 */
	@Override
	public void processWaked(WakeEvent e) {
		// debounce
		if (frameIndex() - asrstart < WAKE_SKIP)
			return;
		// if asr started, cancel it
		if (asr != null)
			asr.cancelASR();
		// stop any playbacks
		playback.stopAllPlaybacks();
		// beep
		playback.playback(new ArraySignalSource(beepdata));
		// start asr
		if (asr != null) {
			// The ASR is steered toward the wake's direction of arrival before it starts, and
			// asrstart is taken afterwards so the noise window and debounce count from now.
			asr.setLook(e.getDOA());
			asr.startASR();
		}
		asrstart = frameIndex();
		// update GUI
		gui.setLookDirection(e.getDOA());
		gui.setLookPinVisible(true);
	}

	@Override
	public void asrStarted(ASREvent e) {
	}

	@Override
	public void asrPieceReturned(ASREvent e) {
	}

	@Override
	public void asrStopped(ASREvent e) {
		// update GUI
		gui.setLookPinVisible(false);
		// check whether there was an error
		if (e.asrException() != null) {
			e.asrException().printStackTrace();
		} else {
			String ttsstr = e.asrResult();
			// An empty result or one equal to the wake word is not spoken; the TTS request is
			// tagged with the ASR status's frame index.
			if (ttsstr != null && ttsstr.length() > 0
					&& !ttsstr.equals(wake.wakeWord()))
				tts.tts(asr.frameIndex(), ttsstr); // ask TTS to ttsstr
		}
	}

	@Override
	public void asrCanceled(ASREvent e) {
		// update GUI
		gui.setLookPinVisible(false);
	}

	@Override
	public void ttsDataReturned(TTSEvent e) {
		// check whether there was an error
		if (e.errorInfo() != null)
			e.errorInfo().printStackTrace();
		else {
			// play TTS result
			try {
				// playback() stops whatever is playing and starts the TTS audio as mono 16-bit
				// PCM; because a thread is now active, the addPlayback below queues the music to
				// follow it.
				playback.playback(new PCMSource(NBITS, 1,
						new BufferedInputStream(new FileInputStream(e
								.pcmPath()))));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				playback.addPlayback(new WaveSource(new File(base,
						FILE_DEMO_MUSIC)));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (UnsupportedAudioFileException e1) {
				e1.printStackTrace();
			}
		}
	}

}
