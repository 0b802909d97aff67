package cc.mellatro.demo.flow;

import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUtility;
import com.iflytek.cloud.speech.SynthesizeToUriListener;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Synthesizes text to PCM files and forwards completion to registered listeners.
 */
public class IFlyTTS implements Serializable, SynthesizeToUriListener 
{
	/**
	 * UID
	 */
	private static final long serialVersionUID = 7079297613618072851L;

	/**
	 * iFlytek app ID
	 */
	private static final String IFLY_APPID = "YOUR_IFLY_APPID";
	
	/**
	 * Speaker characters
	 */
	private static final String SPEAKER_CHINESE = "xiaoyan";
	private static final String SPEAKER_ENGLISH = "Catherine";

	/**
	 * Base TTS directory
	 */
	private File basetts;

	/**
	 * TTS instance synthesizing...
	 */
	private SpeechSynthesizer mtts;
	
	/**
	 * TTS listeners
	 */
	private Set<TTSListener> listeners;
	
	/**
	 * Constructing with a base TTS folder
	 */
	public IFlyTTS(File basetts, String speaker) 
	{
		// base folder
		this.basetts = basetts;
		
		// listeners
		listeners = new HashSet<TTSListener>();
		
		// create repeatedly for multiple instances...
		SpeechUtility.createUtility("appid=" + IFLY_APPID);
	    mtts = SpeechSynthesizer.createSynthesizer();
	    mtts.setParameter("voice_name", speaker);
	    mtts.setParameter("speed", "50");
	    mtts.setParameter("volume", "50");
	}
	
	/**
	 * Constructing with Chinese speaker
	 */
	public IFlyTTS(File basetts) 
	{
		this(basetts, SPEAKER_CHINESE);
	}

	/**
	 * Set Chinese to speak
	 */
	public void setChinese() 
	{
		mtts.setParameter("voice_name", SPEAKER_CHINESE);
	}

	/**
	 * Set English to speak
	 */
	public void setEnglish() 
	{
		mtts.setParameter("voice_name", SPEAKER_ENGLISH);
	}
	
	/**
	 * Add a new listener
	 */
	public void addTTSListener(TTSListener l) 
	{
		listeners.add(l);
	}
	
	/**
	 * Remove an existing listener
	 */
	public boolean removeTTSListener(TTSListener l) 
	{
		return listeners.remove(l);
	}

	@Override
	public void onBufferProgress(int progress) 
	{
	}

	/**
	 * The callback gets a File built from the returned uri along with the error, so listeners must
	 * check the error themselves.
	 */
	@Override
	public void onSynthesizeCompleted(String uri, SpeechError error) 
	{
		// generate the event
		TTSEvent e = new TTSEvent(new File(uri), error);
		for (TTSListener l : listeners) 
			l.ttsDataReturned(e);
	}
	
	/**
	 * Read text aloud
	 * 
	 * @param sampleidx the index of the text speaking to start (use the global frame index)
	 * @param text the text to speak
	 */
	public void tts(long sampleidx, String text) 
	{
		// For example, sampleidx 1600 gives tts_begin(1600).pcm in the base folder.
		StringBuilder s = new StringBuilder("tts_begin(");
		s.append(sampleidx);
		s.append(").pcm");
		mtts.synthesizeToUri(text, new File(basetts, s.toString()).getAbsolutePath(), this);
	}
	
	/**
	 * Test the TTS process
	 */
    public static void main(String[] args) 
    {
    	IFlyTTS tts = new IFlyTTS(new File("D:/"));
    	tts.setEnglish();
    	tts.tts(0, "Ladies and gentlemen, may I have your attention, please?");
    }
}
