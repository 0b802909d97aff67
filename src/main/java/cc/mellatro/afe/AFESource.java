package cc.mellatro.afe;

import cc.mellatro.sio.SignalSource;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

import unnamed.AFEParams;

/**
 * {@link AFESource} wraps a {@link SignalSource} so that it can be passed through an {@link AFE} object.
 * 
 * @see AFE
 */
public class AFESource extends SignalSource {
    /**
     * Fixed value so that serialized instances remain readable across builds. Change it only when
     * the serialized field layout changes in an incompatible way.
     */
    private static final long serialVersionUID = -4388264663907561576L;

    private SignalSource source;
    private double[] uframe;
    private AFE afe;
    private double[] datain;
    private double[] aecout;
    private double[] afeout;
    private int frameidxout;
    private int blocksizein;
    private int blocksizeout;
    private int numchout;

    private AFESource(SignalSource src, AFE afe, boolean mrc, boolean aec) {
        throw new Error("Unresolved compilation problems: \n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tAFEInterface cannot be resolved to a type\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numRefs() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n\tType mismatch: cannot convert from double to int\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

    public AFESource(SignalSource src, File licence, boolean mrc, boolean aec) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tAFEInterface cannot be resolved to a type\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numRefs() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n\tType mismatch: cannot convert from double to int\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }
    public AFESource(SignalSource src, File licence) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tAFEInterface cannot be resolved to a type\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numRefs() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n\tType mismatch: cannot convert from double to int\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

    public AFESource(SignalSource src, AFEParams params, boolean mrc, boolean aec) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tAFEInterface cannot be resolved to a type\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numRefs() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n\tType mismatch: cannot convert from double to int\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

    public AFESource(SignalSource src, AFEParams params) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tThe import cc.mellatro.afe.AFEParams cannot be resolved\n\tAFEInterface cannot be resolved to a type\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numChannels() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numRefs() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n\tType mismatch: cannot convert from double to int\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

    @Override
    public int numChannels() {
        throw new Error("Unresolved compilation problem: \n");
    }

    @Override
    public void close() throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    @Override
    public void readFrame(double[] dest) throws IOException, EOFException {
        throw new Error("Unresolved compilation problems: \n\tThe method process(double[], double[]) in the type AFE is not applicable for the arguments (double[], double[], double[])\n\tThe method numMics() is undefined for the type AFE\n\tThe method numMics() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n\tThe method numAFEOuts() is undefined for the type AFE\n");
    }

    public int numMics() {
        throw new Error("Unresolved compilation problem: \n\tThe method numMics() is undefined for the type AFE\n");
    }
    public int numRefs() {
        throw new Error("Unresolved compilation problem: \n\tThe method numRefs() is undefined for the type AFE\n");
    }
    public int numAFEOuts() {
        throw new Error("Unresolved compilation problem: \n\tThe method numAFEOuts() is undefined for the type AFE\n");
    }

    public String version() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public String licenceInfo() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public double getLook(int ch) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    public void setLook(int ch, double theta) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    public double getLook() throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    public void setLook(double theta) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public double estimateDOA() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method estimateDOA(int) in the type AFE is not applicable for the arguments ()\n");
    }
    public void clearSSL() throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    public int delay() throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    public int volume(int ch) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from double to int\n");
    }

    public void lockBeam() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments ()\n");
    }
    public void lockBeam(double theta) throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method lockBeam(int, double) in the type AFE is not applicable for the arguments (double)\n");
    }
    public void unlockBeam() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method unlockBeam(int) in the type AFE is not applicable for the arguments ()\n");
    }
    public boolean isBeamLocked() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method isBeamLocked(int) in the type AFE is not applicable for the arguments ()\n");
    }
    public boolean[] testMicAmplitudeConsistency() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method testMicAmplitudeConsistency() is undefined for the type AFE\n");
    }

    public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
        throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tAFEParams cannot be resolved to a type\n\tAFE_MODE cannot be resolved to a variable\n\tBF_ALGORITHM cannot be resolved to a variable\n");
    }

}
