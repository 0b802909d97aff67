/*
 * Carries one recognition outcome to listeners: a text result that may be null, and an optional
 * exception. toString returns the bare result, so it yields null when no text was set.
 */
package cc.mellatro.asr;

import java.io.Serializable;

public class ASREvent implements Serializable
{
	private static final long serialVersionUID = -4321302409247927345L;
	
	private String result=null;
	
	private Exception exc=null;
	
	public ASREvent()
	{
	}

	public ASREvent(String result)
	{
		this.result=result;
	}
	
	public ASREvent(String result, Exception exc)
	{
		this.result=result;
		this.exc=exc;
	}
	
	public String asrResult()
	{
		return this.result;
	}
	
	public Exception asrException()
	{
		return this.exc;
	}
	
	@Override
	public String toString()
	{
		return this.result;
	}
}
