/*
 * Saves each detected wake word to its own wave file while passing the audio on to a wake sink.
 * Every frame goes both to a bounded utterance buffer and to the wake sink. When the sink reports
 * a wake, an inner listener marks the wake span as a paused utterance. If the buffer then holds
 * that utterance complete, the listener writes the waked channel to a mono file under the given
 * directory. Listener, wake-word and channel queries go to the wake sink, and the frame index
 * comes from a global counter when one is set.
 */
package cc.mellatro.demo.flow;

import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.SelectedSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.vad.VADEvent;
import cc.mellatro.vad.VADStatus;
import cc.mellatro.vad.VADUtteranceBuffer;
import cc.mellatro.wake.IOAWakeSink;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;
import cc.mellatro.wake.WakeSink;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

public class WakeWordSaver extends WakeStatus {

	private static final int FS = 16000;
	private static final int NBITS = 16;
	private static final DecimalFormat FMT_DOA = new DecimalFormat("0");
	private static final DecimalFormat FMT_UTT_IDX = new DecimalFormat("0000");

	/**
	 * Utterance buffer capacity: 48000 samples, which is 3 s at 16 kHz.
	 */
	private static final int MAX_WAKE_UTT_LEN = FS * 3;

	private File basewake;
	private WakeSink wake;
	private VADUtteranceBuffer uttbuffer;
	/**
	 * Counts this saver's own frames, -1 before the first one; it is read only while no global
	 * frame counter is set.
	 */
	private long frameidx = -1;
	private int uttidx = 0;
	/**
	 * Frames since speech was last enabled, 0 while it is enabled.
	 */
	private long monitorinterval = 0;

	public WakeWordSaver(File basewake, WakeSink wake) {
		this.basewake = basewake;
		this.wake = wake;
		// The buffer is created after the wake sink is stored because numChannels() reads the
		// sink.
		uttbuffer = new VADUtteranceBuffer(numChannels(), MAX_WAKE_UTT_LEN);
		// This listener is registered on the wake sink itself, so it runs alongside any listener
		// added later.
		addWakeListener(new MonoWakeListener());
	}

	@Override
	public void addWakeListener(WakeListener l) {
		wake.addWakeListener(l);
	}

	@Override
	public boolean removeWakeListener(WakeListener l) {
		return wake.removeWakeListener(l);
	}

	@Override
	public Set<WakeListener> wakeListeners() {
		return wake.wakeListeners();
	}

	@Override
	public String wakeWord() {
		return wake.wakeWord();
	}

	/**
	 * Tells whether the current frame holds speech; called once per frame.
	 */
	public void setSpeechEnabled(boolean enabled) {
		// Worked case: calls with false, false leave it at 2, and a call with true resets it to 0.
		monitorinterval = enabled ? 0 : monitorinterval + 1;
	}

	/**
	 * Returns the number of frames since speech was last enabled, 0 while it is enabled.
	 */
	public long monitorInterval() {
		return monitorinterval;
	}

	@Override
	public long frameIndex() {
		GlobalFrameCounter counter = getGlobalFrameCounter();
		if (counter == null)
			return frameidx;
		return counter.frameIndex();
	}

	@Override
	public int numChannels() {
		return wake.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		// If the wake sink fires its listeners during writeFrame, the buffer already holds this
		// frame when the listener reads it.
		uttbuffer.writeFrame(frame);
		wake.writeFrame(frame);
		frameidx++;
	}

	@Override
	public void flush() throws IOException {
		uttbuffer.flush();
		wake.flush();
	}

	@Override
	public void close() throws IOException {
		uttbuffer.close();
		wake.close();
	}

	private class MonoWakeListener implements WakeListener {

		private static final long serialVersionUID = 8606234653619050970L;

		@Override
		public void processWaked(WakeEvent e) {
			// close uncompleted utterance
			uttbuffer.updateEndPoints(new VADEvent(VADStatus.VOICE_PAUSE, e
					.startPoint(), e.stopPoint()));
			// Only a complete buffered utterance is saved; otherwise this wake produces no file.
			if (uttbuffer.isBufferedUtteranceComplete()) {
				// save utterance
				try {
					StringBuilder fname = new StringBuilder();
					// For example, index 7 with span 12000 to 28000 and DOA 45.6 gives
					// act_utt(0007)_begin(12000)_end(28000)_doa(46).wav; the index advances even
					// if the write later fails.
					fname.append("act").append("_utt(")
							.append(FMT_UTT_IDX.format(uttidx++))
							.append(")_begin(").append(e.startPoint())
							.append(")_end(").append(e.stopPoint())
							.append(")_doa(")
							.append(FMT_DOA.format(e.getDOA()))
							.append(").wav");
					SignalSink sink = new LightWaveSink(FS, NBITS, 1,
							new File(basewake, fname.toString()));
					// Only the waked channel is passed through, which is why the wave file is
					// declared with one channel.
					sink = new SelectedSink(uttbuffer.numChannels(), sink,
							new int[] { e.getWakedChannelIndex() });
					try {
						uttbuffer.dumpUtterance(sink);
						sink.flush();
					} finally {
						// The file sink is closed even when dumping fails; an IO error is printed
						// and the wake is not retried.
						sink.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	public static void main(String[] args) throws IOException,
			LineUnavailableException {
		// Captures mono 16 kHz audio and feeds it in 160-sample blocks until capture returns no
		// samples, printing every wake event.
		SignalSource x = new CaptureSource(new AudioFormat(FS, NBITS, 1, true,
				false));
		WakeWordSaver wake = new WakeWordSaver(new File("demoflow/rec/1_wake"),
				new IOAWakeSink());
		wake.addWakeListener(new WakeListener() {

			private static final long serialVersionUID = 9130721436460935440L;

			@Override
			public void processWaked(WakeEvent e) {
				System.out.println(e);
			}

		});
		double[] buffer = new double[FS / 100];
		int count = 0;
		while ((count = x.readSamples(buffer)) > 0)
			wake.writeSamples(buffer, 0, count);
		x.close();
		wake.flush();
		wake.close();
	}

}
