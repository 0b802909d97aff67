/*
 * Declares a wake-test step that can run as a program through main and exec, and can also receive
 * wake results as a WakeListener through processWaked. Its private helpers work on files:
 * openInputAudio yields a SignalSource, openOutputAudio yields a SignalSink, and process takes an
 * input file and an audio output file. As written, each constructor and method body throws
 * java.lang.Error as soon as it is entered. So no instance can be built, and every field keeps its
 * declared initial value.
 */
package cc.mellatro.wake;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.afe.AFESource;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.toolkit.ExperimentalStep;
import cc.mellatro.vad.VADUtteranceBuffer;

import java.io.File;
import java.io.IOException;

public class AFEWake extends ExperimentalStep implements WakeListener
{
	private static final long serialVersionUID = -57355978487096251L;

	/**
	 * Samples per block, the same 1600 used as WAKE_BLOCK_SIZE in SnowBoyWakeTest and as the PCM
	 * block size in SnowBoyWakeSink.
	 */
	private static final int WAKE_BLOCK_SIZE = 1600;
	
	private AFEParams afeparams = null;
	private AFESource afex = null;
	
	private File wakeres = null;
	private File wakemodel = null;
	/**
	 * Declared as 0; like the other fields, no shown body ever changes it.
	 */
	private double wakesen = 0;
	private VADUtteranceBuffer uttbuffer = null;
	private int uttidx;
	private double[] wakemask = null;
	private boolean owav = false;
	
	public AFEWake()
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}
		
	private SignalSource openInputAudio(File finraw) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}	
	
	private SignalSink openOutputAudio(File faud) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}	
	
	/**
	 * Takes one input file and one audio output file, the same kinds of file that openInputAudio
	 * and openOutputAudio each accept.
	 */
	private void process(File fin, File faud) throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}	

	@Override
	public void processWaked(WakeEvent e)
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}	
	
	private void usage()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public void exec(String... args)
	{
		throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n");
	}
	
	public static void main(String[] args)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
}
