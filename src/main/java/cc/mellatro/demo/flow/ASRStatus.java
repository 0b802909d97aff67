package cc.mellatro.demo.flow;

import cc.mellatro.asr.ASRListener;

import java.util.Set;

/**
 * Base for flow stages that expose ASR control, listener management and a look direction.
 */
public abstract class ASRStatus extends WorkFlowStatus 
{
	/**
	 * Add an ASR handler
	 */
	public abstract void addASRListener(ASRListener l);

	/**
	 * Remove an ASR handler
	 */
	public abstract boolean removeASRListener(ASRListener l);
	
	/**
	 * Get all the installed ASR listeners
	 */
	public abstract Set<ASRListener> asrListeners();

	/**
	 * Get the look direction
	 */
	public abstract double getLook();

	/**
	 * Set the look direction
	 */
	public abstract void setLook(double look);

	/**
	 * ASR mark
	 * @return TRUE if ASR is on
	 */
	public abstract boolean isASRListening();

	/**
	 * Start ASR
	 */
	public abstract void startASR();
	
	/**
	 * Stop ASR
	 */
	public abstract void stopASR();

	/**
	 * Cancel ASR
	 */
	public abstract void cancelASR();
}
