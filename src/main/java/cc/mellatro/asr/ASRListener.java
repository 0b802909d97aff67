/*
 * Callbacks for a recognition session's start, stop, cancellation and each partial text piece.
 */
package cc.mellatro.asr;

import java.io.Serializable;

public interface ASRListener extends Serializable
{
	public void asrStarted(ASREvent e);
	
	public void asrStopped(ASREvent e);

	public void asrCanceled(ASREvent e);
	
	public void asrPieceReturned(ASREvent e);
}
