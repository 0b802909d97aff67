/*
 * Plays a list of clip files as one continuous signal source, opening one clip at a time through
 * the subclass's initSignalClip and moving on when the current clip hits end of file. The
 * constructor expands directories one level and probes each file. It keeps only files that open
 * and pass isCompatible, then opens the first. With looping on, reading wraps from the last clip
 * back to the first.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * 信号集合，提供信号片段循环功能
 */
public abstract class AbstractSignalClips extends SignalSource {
	private boolean loop;
	private File[] clips;
	private int clipidx = 0;
	private SignalSource ss = null;
	
	/**
	 * 用若干信号或信号目录初始化，可指定信号片段是否循环
	 * @param loop 是否循环
	 * @param clipfiles 文件列表
	 * @throws IOException IO异常
	 */
	public AbstractSignalClips(boolean loop, File... clipfiles) throws IOException {
		this.loop = loop;
		List<File> datalist = new LinkedList<File>();
		SignalSource ts = null;
		for (final File df : clipfiles) {
			if (df.isDirectory()) {
				// A file whose probe returns null or throws IOException is skipped silently. An
				// incompatible clip aborts construction with IllegalArgumentException, after
				// finally has closed the probe.
				for (final File f : df.listFiles()) {
					try {
						ts = initSignalClip(f);
						if (ts==null) continue;
						if (!isCompatible(ts)) throw new IllegalArgumentException("Incompatible signal clip: " + f);
						datalist.add(f);
					} catch (IOException e) {
					} finally {
						try {if (ts!=null) ts.close();} catch (IOException e) {}
					}
				}
			} else {
				try {
					ts = initSignalClip(df);
					if (ts==null) continue;
					if (!isCompatible(ts)) throw new IllegalArgumentException("Incompatible signal clip: " + df);
					datalist.add(df);
				} catch (IOException e) {
				} finally {
					try {if (ts!=null) ts.close();} catch (IOException e) {}
				}
			}
		}
		clips = new File[datalist.size()];
		clips = datalist.toArray(clips);
		ss = initSignalClip(clips[clipidx]);
	}
	
	/**
	 * 指定信号片段初始化信号源，无法解析则返回null，抛出IO异常
	 * @param file 信号源文件
	 * @return 信号源
	 * @throws IOException IO异常
	 */
	public abstract SignalSource initSignalClip(File file) throws IOException;
	
	/**
	 * 信号源是否兼容，否则将抛出异常
	 * @param signal 信号源
	 * @return 是否兼容
	 */
	public abstract boolean isCompatible(SignalSource signal);

	public int numClips() {
		return clips.length;
	}

	public File clipFile(int idx) {
		return clips[idx];
	}

	public int currentClipIndex() {
		return clipidx;
	}

	@Override
	public int numChannels() {
		return ss.numChannels();
	}

	@Override
	public void close() throws IOException {
		ss.close();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		// The recursive call retries the read on the newly opened clip, so an empty clip just
		// hands over to the next one. With three clips and loop off, EOF in clip 2 sets clipidx to
		// 3 and rethrows; with loop on it reopens clip 0.
		try {ss.readFrame(frame);}
		catch (EOFException e) {
			// The exhausted clip is closed and replaced.
			clipidx++;
			if (!loop && clipidx>=clips.length) throw e;
			if (loop && clipidx>=clips.length) clipidx = 0;
			ss.close();
			ss = initSignalClip(clips[clipidx]);
			readFrame(frame);
		}
	}
	
}
