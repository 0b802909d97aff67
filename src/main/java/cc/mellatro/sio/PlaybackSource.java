package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A playback signal source for dual purpose.<br>
 * Apart from reading sample source, it will send data to speaker for playback.
 * 
 */
/**
 * @Class PlaybackSource
 * @Description 一种回放的信号源，除了读取采样源之外还将数据发送到扬声器进行回放
 */
public class PlaybackSource extends SignalSource {

	/**
	 * Source the frames are read from and passed through unchanged.
	 */
	private SignalSource source;   //采样源
	/**
	 * Mono output line; only one channel of each frame is played.
	 */
	private PlaybackSink sink;     //回放
	private int playbackidx=0;
	
	/**
	 * Constructs a playback source.
	 * @param source Sample source
	 * @param fs   Sample rate of the source data
	 * @param nbits No. of bits in integer PCM format
	 * @throws LineUnavailableException
	 */
	public PlaybackSource(SignalSource source, double fs, int nbits) throws LineUnavailableException {
        this.source = source;
        // The line is mono, signed, little-endian PCM at the source's rate and bit depth.
        sink = new PlaybackSink(new AudioFormat((float)fs, nbits, 1, true, false));
    }

	public int numChannels() { return source.numChannels(); }

	public void close() throws IOException {
	    source.close();
	    sink.close();
	}

	/**
	 * Returns the current channel index for playback.
	 * @return Current channel index
	 */
	public int getPlaybackChannel() { return playbackidx; }
    
	/**
	 * Sets the current channel for playback.
	 * @param index Channel index
	 */
	public void setPlaybackChannel(int index) { playbackidx=index; }
	
	/**
	 * Read a sample frame from source and send it to speaker.
	 */
	public void readFrame(double[] frame) throws IOException, EOFException {
	    source.readFrame(frame);
        // Runs after the frame is filled; if the source throws EOFException, nothing is played.
        sink.writeSample(frame[playbackidx]);
	}
	
    public static void main(String[] args) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        WaveSource ws = new WaveSource(new File("data/16k干净语音/f1.wav"));
        PlaybackSource ps = new PlaybackSource(ws, ws.sampleRate(), ws.bitsPerSample());
        // At 16 kHz, 1600 samples is 0.1 s of audio per read.
        double[][] buffer = new double[ps.numChannels()][1600];  // 0.1s
        int count=0;
        while ((count=ps.readSamples(buffer))>0) { System.out.println(count); }
        ps.close();
    }
    
}
