package cc.mellatro.wake;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Wakes on energy: the mono input is taken in blocks of 160 samples, and a wake fires when at least
 * the back tolerance share of the last wake-up blocks lie above -40 dBFS. The raw audio of each wake
 * is kept for replay, in this order: its head, as many blocks before the ones that woke, the frames
 * of the blocks that woke, read one by one, and its tail, the blocks after the wake up to the first
 * quiet one; head and tail are keyed by the wake time in seconds at 16 kHz.
 */
public class EnergyWakeSink extends WakeSink
{

	private static final long serialVersionUID = 2470520913082766815L;

	private static final int FS = 16000;
	private static final int BLOCK_SIZE = 160;
	private static final double THRESHOLD_DB = -40;
	private static final String WAKE_WORD = "ENERGY";

	private int wakeupblocks = 10;
	private double backtolerance = 1.0;

	private double[] block = new double[BLOCK_SIZE];
	private int blockidx = 0;
	private long frameidx = -1;
	private LinkedList<double[][]> history = new LinkedList<double[][]>();
	private LinkedList<Boolean> loudness = new LinkedList<Boolean>();

	private Map<Double, List<double[][]>> head = new LinkedHashMap<Double, List<double[][]>>();
	private Map<Double, List<double[][]>> tail = new LinkedHashMap<Double, List<double[][]>>();
	private List<double[][]> currenttail = null;
	private Deque<double[]> rawframes = new ArrayDeque<double[]>();

	/**
	 * Sets the number of blocks that a wake is decided on.
	 */
	public synchronized void setWakeupBlocks(int blocks)
	{
		wakeupblocks = blocks;
	}

	/**
	 * Sets the share of loud blocks, 0 to 1, that makes a wake.
	 */
	public synchronized void setBackTolerance(double tolerance)
	{
		backtolerance = tolerance;
	}

	@Override
	public String wakeWord()
	{
		return WAKE_WORD;
	}

	@Override
	public int numChannels()
	{
		return 1;
	}

	@Override
	public synchronized void writeFrame(double[] frame) throws IOException
	{
		frameidx++;
		// Only channel 0 is used, so a frame needs at least one value.
		block[blockidx++] = frame[0];
		if (blockidx < BLOCK_SIZE) return;
		blockidx = 0;

		double power = 0;
		for (double s : block) power += s * s;
		// The 1e-20 keeps log10 finite on an all-zero block, giving -200 dB. -40 dBFS is a mean
		// square of 1e-4, an RMS of 0.01.
		boolean loud = 10 * Math.log10(power / BLOCK_SIZE + 1e-20) > THRESHOLD_DB;
		// Cloned because block is overwritten by the next 160 frames.
		double[][] copy = {block.clone()};
		// While a tail is open, blocks go only to it, so no new wake can fire. The quiet block
		// that closes it is kept as its last block.
		if (currenttail != null)
		{
			currenttail.add(copy);
			if (!loud) currenttail = null;
			return;
		}
		history.add(copy);
		loudness.add(loud);
		// Twice the window is kept, so up to wakeupblocks blocks before the waking ones survive as
		// the head.
		if (history.size() > 2 * wakeupblocks) history.removeFirst();
		if (loudness.size() > wakeupblocks) loudness.removeFirst();
		int count = 0;
		for (boolean b : loudness) if (b) count++;
		// A wake needs a full window; with a tolerance of 1.0 every block in it must be loud.
		if (loudness.size() < wakeupblocks || count < backtolerance * wakeupblocks) return;

		// Time just after the last frame of the waking block. Example: frameidx 10879 gives 10880
		// / 16000 = 0.68 s.
		double key = (double) (frameidx + 1) / FS;
		// The last wakeupblocks entries of history woke; anything earlier is the head.
		int woke = history.size() - wakeupblocks;
		head.put(key, new ArrayList<double[][]>(history.subList(0, woke)));
		for (double[][] b : history.subList(woke, history.size()))
			for (double s : b[0]) rawframes.add(new double[] {s});
		currenttail = new ArrayList<double[][]>();
		tail.put(key, currenttail);
		// Both are emptied, so the next wake needs a whole new window.
		history.clear();
		loudness.clear();
		// Start is the first frame of the waking blocks. Example: 20 blocks ending at frame 10879
		// start at 10880 - 3200 = 7680.
		WakeEvent e = new WakeEvent(frameidx + 1 - wakeupblocks * BLOCK_SIZE, frameidx, (double) count / wakeupblocks);
		e.setWakeAnswer(WAKE_WORD);
		fireProcessWaked(e);
	}

	/**
	 * The blocks before the ones that woke, [channel][sample] each, per wake.
	 */
	public synchronized Map<Double, List<double[][]>> rawWakeDataHead()
	{
		// The map and lists are copied; the sample arrays inside are shared.
		return copy(head);
	}

	/**
	 * The blocks after each wake up to the first quiet one.
	 */
	public synchronized Map<Double, List<double[][]>> rawWakeDataTail()
	{
		return copy(tail);
	}

	private static Map<Double, List<double[][]>> copy(Map<Double, List<double[][]>> data)
	{
		Map<Double, List<double[][]>> c = new LinkedHashMap<Double, List<double[][]>>();
		for (Map.Entry<Double, List<double[][]>> e : data.entrySet())
			c.put(e.getKey(), new ArrayList<double[][]>(e.getValue()));
		return c;
	}

	/**
	 * Takes the next frame of the blocks that woke.
	 * @throws NoSuchElementException when none is left
	 */
	public synchronized double[] readRawWakeFrame()
	{
		return rawframes.remove();
	}

	public synchronized void rawWakeDataClear()
	{
		// An open tail stays open: its blocks keep going to a list no longer held in tail until a
		// quiet block.
		head.clear();
		tail.clear();
		rawframes.clear();
	}

	@Override
	public void flush() throws IOException
	{
	}

	@Override
	public void close() throws IOException
	{
	}
}
