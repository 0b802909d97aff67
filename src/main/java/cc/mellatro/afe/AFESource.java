/*
 * Runs a wrapped SignalSource through a MellaTro engine and exposes the result as another
 * SignalSource. Each readFrame call hands out one output frame; when the current output block is
 * used up, it first reads a full input block frame by frame from the wrapped source, interleaves
 * it, and processes it in one engine call. frameidxout is the shared cursor into the output block.
 * The remaining methods forward queries and beam or look control straight to the engine.
 */
package cc.mellatro.afe;

import cc.mellatro.mellatro.MellaTro;
import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * {@link AFESource} wraps a {@link SignalSource} so that it can be passed through a {@link MellaTro} object.
 * 
 * @see MellaTro
 */
public class AFESource extends SignalSource {
    private static final long serialVersionUID = -4388264663907561576L;

    /**
     * Wrapped input; the constructor requires its channel count to equal the engine's input count.
     */
    private SignalSource source;
    /**
     * One-frame buffer, reused for every frame read from the source.
     */
    private double[] uframe;
    private MellaTro afe;
    /**
     * Interleaved input block: frame t, channel m sits at numIns*t+m, so with 4 inputs, frame 2
     * channel 1 is index 9.
     */
    private double[] datain;
    /**
     * Null when aec is off, which readFrame checks to skip the extra channels.
     */
    private double[] aecout;
    private double[] afeout;
    /**
     * Index of the next frame to hand out from the current output block, from 0 up to
     * blocksizeout.
     */
    private int frameidxout;
    private int blocksizein;
    private int blocksizeout;
    /**
     * For example, 2 engine outputs and 4 mics with aec on give 6 channels per frame.
     */
    private int numchout;

    private AFESource(SignalSource src, MellaTro afe, boolean mrc, boolean aec) {
        // The source's frames are the AFE input, so the counts must agree.
        if (src.numChannels() != afe.numIns()) {
            throw new IllegalArgumentException("No. of channels not match: "+src.numChannels()+", "+afe.numIns());
        }
        this.source = src;
        this.afe = afe;
        blocksizein = afe.blockSizeIn();
        blocksizeout = afe.blockSizeOut();
        // The AFE outputs, followed by the echo-cancelled mics when aec is set.
        numchout = afe.numOuts() + (aec ? afe.numMics() : 0);
        uframe = new double[afe.numIns()];
        datain = new double[afe.numIns() * blocksizein];
        aecout = aec ? new double[afe.numMics() * blocksizeout] : null;
        afeout = new double[afe.numOuts() * blocksizeout];
        // No block is processed yet: the first read processes one.
        frameidxout = blocksizeout;
    }

    public AFESource(SignalSource src, File licence, boolean mrc, boolean aec) throws IOException {
        // licence: the engine's configuration
        this(src, new MellaTro(licence), mrc, aec);
    }
    public AFESource(SignalSource src, File licence) throws IOException {
        this(src, licence, false, false);
    }

    /**
     * The params' array path is passed as the engine's configuration file.
     */
    public AFESource(SignalSource src, AFEParams params, boolean mrc, boolean aec) throws IOException {
        this(src, params.arrayPath(), mrc, aec);
    }

    public AFESource(SignalSource src, AFEParams params) throws IOException {
        this(src, params, false, false);
    }

    @Override
    public int numChannels() {
        return numchout;
    }

    @Override
    public void close() throws IOException {
        // The engine is closed before the source.
        afe.close();
        source.close();
    }

    @Override
    public void readFrame(double[] dest) throws IOException, EOFException {
        // Reads and processes one input block once the last output block is handed out.
        if (frameidxout >= blocksizeout) {
            // An EOFException from the source leaves this method before process runs, so
            // frameidxout stays at blocksizeout.
            for (int t = 0; t < blocksizein; t ++) {
                source.readFrame(uframe);
                for (int m = 0; m < uframe.length; m ++) datain[uframe.length*t+m] = uframe[m];
            }
            // Both outputs come back interleaved by frame, like datain, with blocksizeout frames
            // each.
            afe.process(datain, aecout, afeout);
            frameidxout = 0;
        }
        // dest needs at least numChannels() entries; with 2 outputs, frame 3 channel 1 is read
        // from index 7.
        for (int m = 0; m < afe.numOuts(); m ++) dest[m] = afeout[afe.numOuts()*frameidxout+m];
        if (aecout != null) {
            // The aec channels go after the engine outputs in dest, matching numchout.
            for (int m = 0; m < afe.numMics(); m ++) dest[afe.numOuts()+m] = aecout[afe.numMics()*frameidxout+m];
        }
        frameidxout ++;
    }

    public int numMics() {
        return afe.numMics();
    }
    public int numRefs() {
        return afe.numRefs();
    }
    public int numAFEOuts() {
        return afe.numOuts();
    }

    public String version() {
        return afe.version();
    }

    public String licenceInfo() {
        return afe.licenceInfo();
    }

    public double getLook(int ch) throws IOException {
        return afe.getLook(ch);
    }
    public void setLook(int ch, double theta) throws IOException {
        afe.setLook(ch, theta);
    }
    /**
     * The forms without a channel argument act on channel 0.
     */
    public double getLook() throws IOException {
        return afe.getLook(0);
    }
    public void setLook(double theta) throws IOException {
        afe.setLook(0, theta);
    }

    public double estimateDOA() throws IOException {
        return afe.estimateDOA();
    }
    public void clearSSL() throws IOException {
        afe.clearSSL();
    }
    public int delay() throws IOException {
        return afe.delay();
    }
    public int volume(int ch) throws IOException {
        return afe.volume(ch);
    }

    public void lockBeam() throws IOException {
        afe.lockBeam();
    }
    /**
     * Passes the given angle to the engine's beam lock instead of using its own.
     */
    public void lockBeam(double theta) throws IOException {
        afe.lockBeam(theta);
    }
    public void unlockBeam() throws IOException {
        afe.unlockBeam();
    }
    public boolean isBeamLocked() throws IOException {
        return afe.isBeamLocked();
    }
    public boolean[] testMicAmplitudeConsistency() throws IOException {
        return afe.testMicAmplitudeConsistency();
    }

    public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
        throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

}
