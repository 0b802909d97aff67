/*
 * STAND-IN for a sound card. These machines have no audio device, so Java Sound finds no mixer.
 * This provider adds one mixer, "Stand-in USB Audio Interface": its capture lines stream the
 * audio file named by -Dstubs.capture (converted to the asked format), paced in real time, and
 * then end; its playback lines are paced in real time and append what is played, as headerless
 * PCM in the line's format, to the file named by -Dstubs.playback, or drop it.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/** Registers the stand-in mixer with Java Sound through META-INF/services. */
public class StandInMixerProvider extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("Stand-in USB Audio Interface", "stubs",
      "Plays files in place of a sound card", "1.0") {
  };

  private static final StandInMixer MIXER = new StandInMixer();

  @Override
  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  @Override
  public Mixer getMixer(Mixer.Info info) {
    if (info == null || info.equals(INFO)) return MIXER;
    throw new IllegalArgumentException("Unknown mixer: " + info);
  }

  /** Any PCM format, either byte order. */
  private static final AudioFormat[] FORMATS = {
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, false),
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, true)};

  static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMATS,
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

  static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMATS,
      AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

  static class StandInMixer extends StandInLine implements Mixer {

    StandInMixer() {
      super(new Line.Info(Mixer.class));
    }

    @Override
    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {PLAYBACK};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[] {CAPTURE};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return info.matches(PLAYBACK) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return info.matches(CAPTURE) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
      return info.matches(PLAYBACK) || info.matches(CAPTURE);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (info.matches(CAPTURE)) return new StandInLine.Capture(info);
      if (info.matches(PLAYBACK)) return new StandInLine.Playback(info);
      throw new IllegalArgumentException("Line not supported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty in this stub, even while lines from getLine are open, unlike the Mixer
     * contract, which lists the source lines currently open.
     */
    @Override
    public Line[] getSourceLines() {
      return new Line[0];
    }

    /**
     * Likewise always empty here, where Mixer lists the open target lines.
     */
    @Override
    public Line[] getTargetLines() {
      return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }
  }
}
