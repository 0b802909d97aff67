/*
 * Base for both ends of a voice session; it builds their audio paths. Playback goes to a 16 kHz,
 * 16-bit, mono, signed, little-endian sink. captureSource opens either the system microphone or
 * chosen channels of the disk array, depending on the CaptureType given at construction. It
 * records that raw signal to one WAV file, passes it through an AFESource set up from a per-type
 * conf file under democomm/conf, and records the AFESource output to a second WAV file. The
 * isserver flag only picks which pair of WAV names is used; subclasses supply close.
 */
package cc.mellatro.demo.comm;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.afe.AFESource;
import cc.mellatro.sio.CaptureSource;
import cc.mellatro.sio.PlaybackSink;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.SoundConnSource;
import cc.mellatro.sio.WaveSaveSource;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

public abstract class CommConnector 
extends ConnectionAdapter
{
	private static final long serialVersionUID = 2261959979154723667L;

	// -- RXTX parameters.
	private static final int FS = 16000;
	/**
	 * Shared by the capture formats, the playback sink and both WAV recordings, so every stage
	 * agrees on 16 kHz, 16-bit samples.
	 */
	private static final int NBITS = 16;
	
	// -- AFE configurations, and the reference channel of the disk array.
	private static final File AFE_CONF_DIR = new File("democomm/conf");
	/**
	 * Zero-based index into the array's ten outputs; 9 is the last one, LINE_R in the list on
	 * arraySource.
	 */
	private static final int REF = 9;

    // -- Configuration.
	private CaptureType ctype;
	private File wavinpath, wavoutpath;
    
    // -- Ctors.
	public CommConnector(
			boolean isserver, 
			CaptureType ctype)
	{
		this.ctype = ctype;
		// These are relative paths, resolved against the working directory; server and client use
		// different names, so both ends started from one directory write separate files.
		this.wavinpath = isserver? 
				new File("original_audio(server).wav"): new File("original_audio(client).wav");
		this.wavoutpath = isserver?
			new File("afe_output_audio(server).wav"): new File("afe_output_audio(client).wav");
	}
    
    // -- Interfaces.
    public abstract void close() 
    		throws IOException;
    
    public SignalSink playbackSink()
    		throws LineUnavailableException
    {
    	// Each call opens a new sink: 16000 Hz, 16 bits, one channel, signed, little-endian
    	// (bigEndian false).
    	return new PlaybackSink(new AudioFormat(FS, NBITS, 1, true, false));
    }
    
    public SignalSource captureSource()
    		throws LineUnavailableException, IOException
    {
    	// A null ctype makes this switch throw NullPointerException; default is reached only by a
    	// constant this switch does not list.
    	switch (ctype)
    	{
    	case SYSTEM: 
    		return afeCaptureSourceSystem();
    	case ARRAY_1MIC0REF:
    		return afeCaptureSourceArray1Mic0Ref();
    	case ARRAY_1MIC1REF:
    		return afeCaptureSourceArray1Mic1Ref();
    	case ARRAY_2MIC1REF:
    		return afeCaptureSourceArray2Mic1Ref();
    	case ARRAY_7MIC1REF:
    		return afeCaptureSourceArray();
    	default:
    		throw new IllegalArgumentException("Unknown capture type: " + ctype);
		}
    }
    
    public enum CaptureType
    {
    	SYSTEM, 
    	ARRAY_1MIC0REF,    // -- Disk array, AEC Off.
    	ARRAY_1MIC1REF,    // -- Disk array, 1 mic channel, 1 ref. channel.
    	ARRAY_2MIC1REF,    // -- Disk array, 2 mic channels, 1 ref. channel.
    	ARRAY_7MIC1REF     // -- Disk array, All mic channels, 1 ref. channel.
    }
    
    // -- Private methods.
    private SignalSource afeCaptureSourceSystem() 
    		throws LineUnavailableException, IOException
    {
    	// The system microphone is opened mono at the shared rate and uses 1mic0ref.conf, like
    	// ARRAY_1MIC0REF: one mic channel and no reference.
    	return afeCaptureSource(new CaptureSource(new AudioFormat(FS, NBITS, 1, true, false)), 
    			new AFEParams(1, 0, new File(AFE_CONF_DIR, "1mic0ref.conf"), null, null));
    }
    
    private SignalSource afeCaptureSourceArray1Mic0Ref()
    		throws LineUnavailableException, IOException
    {
        // Only channel 0 (MIC1) is kept and no reference is passed, which is the AEC-off case of
        // the enum.
        return afeCaptureSource(arraySource(0), 
    			new AFEParams(1, 0, new File(AFE_CONF_DIR, "1mic0ref.conf"), null, null));
    }

    private SignalSource afeCaptureSourceArray1Mic1Ref()
    		throws LineUnavailableException, IOException
    {
        return afeCaptureSource(arraySource(0, REF), 
    			new AFEParams(1, 1, new File(AFE_CONF_DIR, "1mic1ref.conf"), null, null));
    }
    
    private SignalSource afeCaptureSourceArray2Mic1Ref()
    		throws LineUnavailableException, IOException
    {
        // Keep the first two AFEParams arguments in step with the channel list: channels 0 and 3
        // are the two mics and REF the one reference, giving 2 and 1.
        return afeCaptureSource(arraySource(0, 3, REF), 
    			new AFEParams(2, 1, new File(AFE_CONF_DIR, "2mic1ref.conf"), null, null));
    }
    
    private SignalSource afeCaptureSourceArray()
    		throws LineUnavailableException, IOException
    {
        // Mics 0 to 6 plus REF: eight of the array's ten channels go to the AFE, as 7 and 1.
        return afeCaptureSource(arraySource(0, 1, 2, 3, 4, 5, 6, REF), 
    			new AFEParams(7, 1, new File(AFE_CONF_DIR, "7mic1ref.conf"), null, null));
    }
    
    /**
     * The disk array, as the flow opens it, with the given channels of its 10-channel output:
     * MIC1..MIC8, LINE_L and LINE_R, the reference.
     */
    private SignalSource arraySource(int... channels) 
    		throws LineUnavailableException
    {
    	// Each call opens its own SoundConnSource in ten-channel mode; SelectedSource is given the
    	// listed indices, and every caller here puts REF last.
    	return new SelectedSource(new SoundConnSource(SoundConnSource.OutputMode.OUTPUT10CH), channels);
    }
    
    /**
     * Runs the capture through the AFE, recording the capture to wavinpath and the AFE output to
     * wavoutpath while they are read.
     */
    private SignalSource afeCaptureSource(SignalSource capture, AFEParams params) 
    		throws IOException
    {
    	// Both recorders use FS and NBITS, matching the capture format set above; swapping the
    	// nesting would change which file holds raw samples and which holds processed ones.
    	return new WaveSaveSource(new AFESource(new WaveSaveSource(capture, FS, NBITS, wavinpath), params), 
    			FS, NBITS, wavoutpath);
    }
}
