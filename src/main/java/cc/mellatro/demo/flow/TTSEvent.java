/*
 * Carries one speech-synthesis result to a TTSListener: the file holding the returned PCM audio,
 * or an error object; WorkFlow plays the file only when the error is null.
 */
package cc.mellatro.demo.flow;

import com.iflytek.cloud.speech.SpeechError;

import java.io.File;
import java.io.Serializable;

public class TTSEvent implements Serializable {

	private static final long serialVersionUID = 8566072035857549242L;

	private File pcmpath;
	private SpeechError error;

	public TTSEvent(File pcmpath, SpeechError error) {
		this.pcmpath = pcmpath;
		this.error = error;
	}

	public File pcmPath() {
		return pcmpath;
	}

	public SpeechError errorInfo() {
		return error;
	}

}
