/*
 * STAND-IN for the lines of a sound card: see StandInMixerProvider.
 */
package stubs.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** A line with a real-time clock: frames move at the frame rate of its format. */
class StandInLine implements Line {

  private final Line.Info info;
  protected boolean open = false;
  protected boolean running = false;
  protected AudioFormat format;
  protected int bufferSize;
  /** Frames moved so far and the time at which frame 0 moved. */
  protected long frames = 0;
  protected long startNanos;

  StandInLine(Line.Info info) {
    this.info = info;
  }

  /** Frames that the clock allows since the start. */
  protected long clockFrames() {
    return (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
  }

  protected static LineUnavailableException unavailable(String message, Exception cause) {
    LineUnavailableException e = new LineUnavailableException(message);
    e.initCause(cause);
    return e;
  }

  protected static void pause() {
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
    this.format = format;
    this.bufferSize = bufferSize > 0 ? bufferSize
        : Math.max(format.getFrameSize(), (int) (format.getFrameRate() / 2) * format.getFrameSize());
    this.startNanos = System.nanoTime();
    this.open = true;
  }

  public void open(AudioFormat format) throws LineUnavailableException {
    open(format, AudioSystem.NOT_SPECIFIED);
  }

  @Override
  public void open() throws LineUnavailableException {
    // Opening without a format leaves the format and buffer size unset, whereas a Java Sound data
    // line opened this way takes a default format.
    open = true;
  }

  @Override
  public void close() {
    open = false;
    running = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public Line.Info getLineInfo() {
    return info;
  }

  @Override
  public Control[] getControls() {
    return new Control[0];
  }

  @Override
  public boolean isControlSupported(Control.Type control) {
    return false;
  }

  @Override
  public Control getControl(Control.Type control) {
    throw new IllegalArgumentException("No controls: " + control);
  }

  /**
   * Listeners are ignored here, while Java Sound lines send their listeners a LineEvent on open,
   * close, start and stop.
   */
  @Override
  public void addLineListener(LineListener listener) {
  }

  @Override
  public void removeLineListener(LineListener listener) {
  }

  public void start() {
    running = true;
  }

  public void stop() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Activity simply mirrors the running flag, while Java Sound reports a line active only while it
   * is actually moving data.
   */
  public boolean isActive() {
    return running;
  }

  public AudioFormat getFormat() {
    return format;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getFramePosition() {
    return (int) frames;
  }

  public long getLongFramePosition() {
    return frames;
  }

  public long getMicrosecondPosition() {
    return (long) (frames * 1e6 / format.getFrameRate());
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }

  /**
   * Nothing is discarded here, whereas a Java Sound data line's flush drops the data still queued
   * in its buffer.
   */
  public void flush() {
  }

  /** Streams the file of -Dstubs.capture in the line's format, then ends with -1. */
  static class Capture extends StandInLine implements TargetDataLine {

    private AudioInputStream in;

    Capture(Line.Info info) {
      super(info);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      String path = System.getProperty("stubs.capture");
      if (path == null) throw new LineUnavailableException("Set -Dstubs.capture=<audio file> to capture from it");
      try {
        in = AudioSystem.getAudioInputStream(new File(path));
        if (!in.getFormat().matches(format)) in = AudioSystem.getAudioInputStream(format, in);
      } catch (Exception e) {
        throw unavailable("Cannot capture " + path + " as " + format, e);
      }
      super.open(format, bufferSize);
    }

    @Override
    public void start() {
      if (frames == 0) startNanos = System.nanoTime();
      super.start();
    }

    @Override
    public int available() {
      return (int) Math.min(bufferSize, Math.max(0, clockFrames() - frames) * format.getFrameSize());
    }

    /** Blocks until len bytes have come in real time, or returns fewer, or -1, at the end. */
    @Override
    public int read(byte[] b, int off, int len) {
      int frameSize = format.getFrameSize();
      len -= len % frameSize;
      int total = 0;
      try {
        while (total < len && open) {
          long allowed = (clockFrames() - frames) * frameSize;
          if (allowed < frameSize) {
            pause();
            continue;
          }
          int n = in.read(b, off + total, (int) Math.min(len - total, allowed));
          if (n < 0) break;
          total += n;
          frames += n / frameSize;
        }
      } catch (IOException e) {
        // a broken file ends the capture like its end
      }
      return total == 0 && len > 0 ? -1 : total;
    }

    @Override
    public void drain() {
    }

    @Override
    public void close() {
      super.close();
      try {
        if (in != null) in.close();
      } catch (IOException e) {
        // nothing more to read anyway
      }
    }
  }

  /** Plays at the line's frame rate and appends the bytes to the file of -Dstubs.playback. */
  static class Playback extends StandInLine implements SourceDataLine {

    private OutputStream out;

    Playback(Line.Info info) {
      super(info);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
      String path = System.getProperty("stubs.playback");
      try {
        out = path == null ? null : new FileOutputStream(path, true);
      } catch (IOException e) {
        throw unavailable("Cannot write " + path, e);
      }
      super.open(format, bufferSize);
    }

    @Override
    public int available() {
      return (int) Math.max(0, bufferSize - (frames - clockFrames()) * format.getFrameSize());
    }

    /** Queues the bytes, waiting while more than a buffer's worth is still to be played. */
    @Override
    public int write(byte[] b, int off, int len) {
      int frameSize = format.getFrameSize();
      len -= len % frameSize;
      // after an underrun the line plays on from now
      if (clockFrames() > frames) startNanos = System.nanoTime() - (long) (frames / format.getFrameRate() * 1e9);
      try {
        if (out != null) out.write(b, off, len);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write the played data", e);
      }
      frames += len / frameSize;
      while (open && (frames - clockFrames()) * frameSize > bufferSize) pause();
      return len;
    }

    /** Waits until everything written has been played. */
    @Override
    public void drain() {
      while (open && clockFrames() < frames) pause();
    }

    @Override
    public void close() {
      super.close();
      try {
        if (out != null) out.close();
      } catch (IOException e) {
        throw new IllegalStateException("Cannot close the played data", e);
      }
    }
  }
}
