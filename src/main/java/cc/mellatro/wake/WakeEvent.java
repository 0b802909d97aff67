/*
 * Holds one wake detection: its start and stop points, a score, a direction value, the channel it
 * came from and an optional answer text. Producers set the channel through setWakedChannelIndex
 * after construction, and listeners read the values back through the getters or print them with
 * toString.
 */
package cc.mellatro.wake;

import java.io.Serializable;

public class WakeEvent implements Serializable
{
	private static final long serialVersionUID = -8423150184795538691L;
	
	/**
	 * Stays 0 unless setWakedChannelIndex is called.
	 */
	private int chidx = 0;
	
	private long pstart = 0;
	private long pstop = 0;
	private double score = 0;
	/**
	 * -181.0 whenever the constructor is not given a direction.
	 */
	private double doa = -181.0;
	/**
	 * The answer that the wake stands for, such as the word woken by; null when unknown.
	 */
	private String answer = null;
	
	public WakeEvent(long pstart, long pstop, double score, double doa)
	{
		this.pstart = pstart;
		this.pstop = pstop;
		this.score = score;
		this.doa = doa;
	}
	
	public WakeEvent(long pstart, long pstop, double score)
	{
		this(pstart, pstop, score, -181.0);
	}
	
	public WakeEvent()
	{
		this(0, 0, 0, -181.0);
	}
	
	public long startPoint()
	{
		return this.pstart;
	}
	
	public long stopPoint()
	{
		return this.pstop;
	}
	
	public double score()
	{
		return this.score;
	}
	
	public double getDOA()
	{
		return this.doa;
	}
	
	public void setDOA(double doa)
	{
		this.doa = doa;
	}
	
	public String wakeAnswer()
	{
		return this.answer;
	}
	
	public void setWakeAnswer(String answer)
	{
		this.answer = answer;
	}
	
	public int getWakedChannelIndex()
	{
		return this.chidx;
	}
	
	public void setWakedChannelIndex(int chidx)
	{
		this.chidx = chidx;
	}
	
	@Override
	public String toString()
	{
		// Example output: Waked! chidx=0, start=-11401, stop=1599, score=0.0125, doa=-181.0; the
		// answer is not printed.
		return "Waked! chidx=" + this.chidx + ", start=" + this.pstart + ", stop=" + this.pstop + ", score=" + this.score + ", doa=" + this.doa;
	}
}
