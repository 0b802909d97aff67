/*
 * Base for sinks that turn written audio into recognized text and report it as events. Subclasses
 * drive sessions through startASR, stopASR and cancelASR and call the fire methods. Each fire
 * method runs every registered listener on the caller's thread.
 */
package cc.mellatro.asr;

import cc.mellatro.sio.SignalSink;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ASRSink extends SignalSink
{
	/**
	 * A LinkedHashSet notifies listeners in registration order and ignores a second add of the
	 * same listener. asrListeners hands out this live set.
	 */
	private Set<ASRListener> listeners=
			new LinkedHashSet<ASRListener>();
	
	public void addASRListener(ASRListener l)
	{
		this.listeners.add(l);
	}
	
	public boolean removeASRListener(ASRListener l)
	{
		return this.listeners.remove(l);
	}
	
	public Set<ASRListener> asrListeners()
	{
		return this.listeners;
	}
	
	public void fireASRStarted(ASREvent e)
	{
		for(ASRListener l : listeners)
			l.asrStarted(e);
	}

	public void fireASRStopped(ASREvent e)
	{
		for(ASRListener l : listeners)
			l.asrStopped(e);
	}
	
	public void fireASRCanceled(ASREvent e)
	{
		for(ASRListener l : listeners)
			l.asrCanceled(e);
	}
	
	public void fireASRPieceReturned(ASREvent e)
	{
		for(ASRListener l : listeners)
			l.asrPieceReturned(e);
	}
	
	public abstract void startASR();
	
	public abstract void stopASR();
	
	public abstract void cancelASR();
	
	public abstract boolean isASRListening();
}
