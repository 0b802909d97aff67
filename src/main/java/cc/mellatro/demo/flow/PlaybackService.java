package cc.mellatro.demo.flow;

import cc.mellatro.sio.PlaybackSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveSource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays signal sources one after another on a background thread, at most one running at a time;
 * later sources wait in a FIFO queue.
 */
public class PlaybackService implements Serializable {

	private static final long serialVersionUID = 6200051461042554339L;
	private static final double FS = 16000;
	private static final int NBITS = 16;
	private static final int BUFFER_SIZE = 1600;

	private PlaybackThread pth = null;
	private List<SignalSource> pqueue = new LinkedList<SignalSource>();

	public synchronized boolean isPlaying() {
		if (pth != null)
			return true;
		else
			return false;
	}

	public synchronized void addPlayback(SignalSource source) {
		if (isPlaying())
			// currently there is a playback, queue it to the queue end.
			pqueue.add(source);
		else
			// no currently playback, start now !
			playback(source);
	}

	/**
	 * Starts the source right away, telling any current playback to stop; the queue is left alone,
	 * so queued sources still follow.
	 */
	public synchronized void playback(SignalSource source) {
		if (pth != null)
			// currently there is a playback, stop it
			pth.stopPlayback();
		// Two-channel sources use the stereo thread; every other channel count is played as mono.
		if (source.numChannels() == 2)
			pth = new PlaybackThreadStereo(source);
		else
			pth = new PlaybackThreadMono(source);
		pth.start();
	}

	public synchronized void stopCurrentPlayback() {
		if (pth != null)
			// currently there is a playback, stop it
			pth.stopPlayback();
	}

	/**
	 * Closes and drops all queued sources first, so the stopping thread finds the queue empty and
	 * starts nothing new.
	 */
	public synchronized void stopAllPlaybacks() {
		for (SignalSource s : pqueue)
			try {
				s.close();
			} catch (IOException e) {
			}
		pqueue.clear();
		stopCurrentPlayback();
	}

	private class PlaybackThread extends Thread {

		/**
		 * Checked once per buffer, so a stop takes effect after the current buffer is written, not
		 * at once.
		 */
		protected volatile boolean running = true;
		protected SignalSource source;

		public PlaybackThread(SignalSource source) {
			this.source = source;
		}

		public void stopPlayback() {
			running = false;
		}

	}

	private class PlaybackThreadMono extends PlaybackThread {

		private AudioFormat aformat;
		private PlaybackSink psink;

		public PlaybackThreadMono(SignalSource source) {
			super(source);
		}

		public void run() {
			try {
				// do playback
				aformat = new AudioFormat((float) FS, NBITS, 1, true, false);
				// 1600 samples at 16 kHz is 0.1 s of audio per read.
				double[] buffer = new double[BUFFER_SIZE];
				int count = 0;
				psink = new PlaybackSink(aformat);
				// Stops when asked or when the source returns zero or fewer samples.
				while (running && (count = source.readSamples(buffer)) > 0)
					psink.writeSamples(buffer, 0, count);
				psink.flush();
			} catch (LineUnavailableException e) {
				throw new RuntimeException("Failed to playback.", e);
			} catch (IOException e) {
				throw new RuntimeException("Failed to playback.", e);
			} finally {
				try {
					source.close();
				} catch (IOException e) {
				}
				try {
					if (psink != null)
						psink.close();
				} catch (IOException e) {
				}
				// playback stopped, can we start a new playback ?
				synchronized (PlaybackService.this) {
					// Only clear the slot and chain the next queued source if no newer playback
					// has replaced this thread in the meantime, so a queue drains one source per
					// finished thread.
					if (pth == this)
						pth = null;
					if (pth == null && !pqueue.isEmpty())
						playback(pqueue.remove(0));
				}
			}
		}

	}

	private class PlaybackThreadStereo extends PlaybackThread {

		private AudioFormat aformat;
		private PlaybackSink psink;

		public PlaybackThreadStereo(SignalSource source) {
			super(source);
		}

		public void run() {
			try {
				// do playback
				aformat = new AudioFormat((float) FS, NBITS, 2, true, false);
				// One row per channel, 1600 samples (0.1 s) each.
				double[][] buffer = new double[2][BUFFER_SIZE];
				int count = 0;
				psink = new PlaybackSink(aformat);
				while (running && (count = source.readSamples(buffer)) > 0)
					psink.writeSamples(buffer, 0, count);
				psink.flush();
			} catch (LineUnavailableException e) {
				throw new RuntimeException("Failed to playback.", e);
			} catch (IOException e) {
				throw new RuntimeException("Failed to playback.", e);
			} finally {
				try {
					source.close();
				} catch (IOException e) {
				}
				try {
					if (psink != null)
						psink.close();
				} catch (IOException e) {
				}
				// playback stopped, can we start a new playback ?
				synchronized (PlaybackService.this) {
					// Same handoff as the mono thread: only a thread still in its slot clears it
					// and starts the next queued source.
					if (pth == this)
						pth = null;
					if (pth == null && !pqueue.isEmpty())
						playback(pqueue.remove(0));
				}
			}
		}

	}

	public static void main(String[] args) throws IOException,
			UnsupportedAudioFileException {
		PlaybackService ps = new PlaybackService();
		SignalSource s1 = new WaveSource(new File("data/16k干净语音/f1.wav")), s2 = new WaveSource(
				new File("data/16k干净语音/m1.wav"));
		ps.playback(s1);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		ps.addPlayback(s2);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		ps.stopCurrentPlayback();
	}

}
