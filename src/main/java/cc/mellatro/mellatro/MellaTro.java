package cc.mellatro.mellatro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The {@link MellaTro} class represents the MellaTro tool box
 * advanced front-end speech signal processing.<br>
 * Note: instances of this class are managed by the native library.
 * Hence MellaTro must be explicitly closed while not in use in order to
 * free the instance for another use.
 */
public class MellaTro implements Serializable {
    private static final long serialVersionUID = 4638623280073614804L;

    /*
     * The MellaTro library name.
     */
    private static final String LIB_NAME = "MellaTro";

    /*
     * Load the MellaTro library.
     */
    static {
        System.loadLibrary(LIB_NAME);
    }

    /*
     * Maximum number of MellaTro instances.
     */
    private static native int maxNumInstances();

    /*
     * Initialize a MellaTro instance. Return 0 if success, non-zero
     * otherwise.
     */
    private native int init(int id, String confPath);

    /*
     * Close a MellaTro instance.
     */
    private native void free(int id);

    /*
     * Get version.
     */
    private native String version(int id);

    /*
     * Get licence information.
     */
    private native String licenceInfo(int id);

    /*
     * Get number of microphones.
     */
    private native int numMics(int id);

    /*
     * Get number of reference signal channels.
     */
    private native int numRefs(int id);

    /*
     * Get number of input channels.
     */
    private native int numIns(int id);

    /*
     * Get number of output channels.
     */
    private native int numOuts(int id);

    /*
     * Get sample rate of input signal.
     */
    private native int sampleRateIn(int id);

    /*
     * Get sample rate of output signal.
     */
    private native int sampleRateOut(int id);

    /*
     * Get bits per sample of input signal.
     */
    private native int bitsPerSampleIn(int id);

    /*
     * Get bits per sample of output signal.
     */
    private native int bitsPerSampleOut(int id);

    /*
     * Get the block size of the input signal.
     */
    private native int blockSizeIn(int id);

    /*
     * Get the block size of the output signal.
     */
    private native int blockSizeOut(int id);

    /*
     * Get the co-channel look direction in unit of azimuth angle (degree) for
     * the specific output channel. Return NaN if invalid.
     */
    private native float getLook(int id, int channel);

    /*
     * Set the co-channel look direction in unit of azimuth angle (degree) for
     * the specific output channel.
     */
    private native void setLook(int id, int channel, float look);

    /*
     * Process the input signal and get the processed output signal. AEC and
     * the beamformer output can be disabled by passing null to aecout and
     * dataout. Length of the array datain must be no less than
     * num_in * block_size_in, length of the array aecout (if not null) must
     * be no less than num_mic * block_size_out and length of the array
     * dataout (if not null) must be no less than num_out * block_size_out.
     * Return a positive value when there is something wrong about the input
     * stream, for example, clipping. Return 0 if success, return a negative
     * value if failed.
     */
    private native int process(int id, float[] datain, float[] aecout, float[] dataout, int blockSize);

    /*
     * Process the input signal and get the processed output signal.
     * Main-reference delay should be provided as a multiple of block size.
     */
    private native int process(int id, short[] datain, short[] aecout, short[] dataout, int blockSize);

    /*
     * Process the input signal and get the processed output signal.
     * Main-reference delay should be provided as a multiple of block size.
     */
    private native int process(int id, byte[] datain, byte[] aecout, byte[] dataout, int blockSize);

    /*
     * Estimate direction of arrival (DOA). Return the DOA angle in degree
     * towards the center of the mic-array. Return NaN if failed.
     */
    private native float estimateDOA(int id);

    /*
     * Clear the sound source localization (SSL) blacklist.
     */
    private native void clearSSL(int id);

    /*
     * Estimate the delay between main and reference signals.
     */
    private native int delay(int id);

    /*
     * Get current volume (dB) of the output signal on the specific channel.
     */
    private native int volume(int id, int channel);

    /*
     * Lock the beamformer at the specific look direction.
     */
    private native void lockBeam(int id, float look);

    /*
     * Unlock the beamformer.
     */
    private native void unlockBeam(int id);

    /*
     * Check whether the beamformer is locked.
     */
    private native boolean isBeamLocked(int id);

    /*
     * Test amplitude consistency across microphones.
     */
    private native void testMicAmplitudeConsistency(int id, boolean[] flags);

    /*
     * A one-one id allocator.
     */
    private static class IDAllocator implements Serializable {
        private static final long serialVersionUID = -1672150292945822557L;
        private Set<Integer> avaids;

        public IDAllocator() {
            avaids = new HashSet<Integer>();
            // Every id from 0 up to maxNumInstances() - 1 starts out free. This runs during class
            // initialization, after the static block has loaded the library, so the native call is
            // already available.
            for (int i = 0; i < maxNumInstances(); i++)
                avaids.add(i);
        }

        /**
         * Synchronized so two constructors running at once can never receive the same id.
         */
        public synchronized int allocate() {
            // Throws once every native slot is in use; a slot becomes free again only through
            // close(), never through garbage collection.
            if (avaids.isEmpty())
                throw new RuntimeException("Maximum no. of MellaTro instances reached: "
                        + maxNumInstances());

            // A HashSet has no defined order, so which free id is handed out is arbitrary; callers
            // must not rely on getting ids in sequence.
            Iterator<Integer> it = avaids.iterator();
            Integer id = it.next();
            it.remove();
            return id;
        }

        /**
         * Sets scid to -1 inside the same lock that returns the id to the pool. After that, every
         * closed check on the instance sees it as closed.
         */
        public synchronized void recycle(MellaTro sc) {
            avaids.add(sc.scid);
            sc.scid = -1;
        }
    }

    /*
     * The ID allocator.
     */
    private static IDAllocator ID_ALLOC = new IDAllocator();

    /*
     * The MellaTro id.
     */
    private int scid;

    /*
     * The float-typed auxiliary AEC output buffer of the output signal (only
     * when AEC is enabled).
     */
    private float[] aecfbuf;

    /*
     * The float-typed auxiliary buffer of the input signal.
     */
    private float[] scfbuf;

    /*
     * The buffer storing the flag indicating whether there is amplitude
     * inconsistency across microphones.
     */
    private boolean[] micampcflag;

    /**
     * Construct a {@link MellaTro} instance from the specific
     * configuration file.
     * 
     * @param confpath
     *        The specific configuration file path,
     *        {@code confpath.getAbsolutePath()} is supposed to be supported
     *        by the underlying system.
     * 
     * @throws IOException
     *         if an I/O error occurs.
     */
    public MellaTro(File confpath) throws IOException {
        // The id is taken before init is called. If init fails, the id goes back to the pool
        // before the exception below, because no instance remains that could close it.
        scid = ID_ALLOC.allocate();

        // The native side needs the absolute path, so a relative File is resolved against the
        // current working directory.
        int retcode = init(scid, confpath.getAbsolutePath());
        if (retcode != 0) {
            ID_ALLOC.recycle(this);
            throw new RuntimeException("Failed to initialize MellaTro, return code: " + retcode);
        }

        // The buffer sizes come from the native configuration, so they are fixed for the life of
        // the instance. Example: 4 mics with a block size of 256 give an AEC buffer of 1024
        // floats.
        aecfbuf = new float[numMics() * blockSizeOut()];
        scfbuf = new float[numIns() * blockSizeIn()];
        micampcflag = new boolean[numMics()];
    }

    /**
     * Return the number of microphones, or -1 if closed.
     */
    public int numMics() {
        // scid is negative only after close(). This is the closed check shared by all the
        // accessors in this class.
        if (scid < 0)
            return -1;
        else
            return numMics(scid);
    }

    /**
     * Return the number of reference signal channels, or -1 if closed.
     */
    public int numRefs() {
        if (scid < 0)
            return -1;
        else
            return numRefs(scid);
    }

    /**
     * Return the number of input signal channels, or -1 if closed.
     */
    public int numIns() {
        if (scid < 0)
            return -1;
        else
            return numIns(scid);
    }

    /**
     * Return the number of output channels, or -1 if closed.
     */
    public int numOuts() {
        if (scid < 0)
            return -1;
        else
            return numOuts(scid);
    }

    /**
     * Return the sampling rate (Hz) of the input signal, or -1 if closed.
     */
    public int sampleRateIn() {
        if (scid < 0)
            return -1;
        else
            return sampleRateIn(scid);
    }

    /**
     * Return the sampling rate (Hz) of the output signal, or -1 if closed.
     */
    public int sampleRateOut() {
        if (scid < 0)
            return -1;
        else
            return sampleRateOut(scid);
    }

    /**
     * Return bits per sample of the input signal, return -1 if not
     * applicable, or -1 if closed.
     */
    public int bitsPerSampleIn() {
        if (scid < 0)
            return -1;
        else
            return bitsPerSampleIn(scid);
    }

    /**
     * Return bits per sample of the output signal, return -1 if not
     * applicable, or -1 if closed.
     */
    public int bitsPerSampleOut() {
        if (scid < 0)
            return -1;
        else
            return bitsPerSampleOut(scid);
    }

    /**
     * Close a MellaTro instance and recycle its id. If the MellaTro
     * instance has been closed then nothing is done.
     */
    public void close() {
        // Makes close() idempotent: a second call returns early instead of freeing the native slot
        // twice or putting the same id back into the pool twice.
        if (scid < 0)
            return;
        // The native instance is freed before its id goes back into the pool, so another thread
        // can never initialize that id while it is still live.
        free(scid);
        ID_ALLOC.recycle(this);
    }

    /**
     * Return version of MellaTro, or null if closed.
     */
    public String version() {
        if (scid < 0)
            return null;
        else
            return version(scid);
    }

    /**
     * Return licence info of MellaTro, or null if closed.
     */
    public String licenceInfo() {
        if (scid < 0)
            return null;
        else
            return licenceInfo(scid);
    }

    /**
     * Return the block size of the input signal which is in unit of time
     * frames per channels, or -1 if closed.
     */
    public int blockSizeIn() {
        if (scid < 0)
            return -1;
        else
            return blockSizeIn(scid);
    }

    /**
     * Return the block size of the output signal which is in unit of time
     * frames per channels, or -1 if closed.
     */
    public int blockSizeOut() {
        if (scid < 0)
            return -1;
        else
            return blockSizeOut(scid);
    }

    /**
     * Get the co-channel look direction in unit of azimuth angle (degree) for
     * the specific output channel.
     * 
     * @param n
     *        The output channel index.
     * 
     * @return The look direction in unit of azimuth angle (degree), or NaN if
     *         invalid.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     * @exception IndexOutOfBoundsException
     *            if check failed.
     */
    public double getLook(int n) throws IOException {
        // numOuts() is called again for the bound check, so channel indices go from 0 to numOuts()
        // - 1.
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else if (n < 0 || n >= numOuts())
            throw new IndexOutOfBoundsException("Output channel index out of bounds: " + n + ", " + numOuts());
        else
            return getLook(scid, n);
    }

    /**
     * Set the co-channel look direction in unit of azimuth angle (degree) for
     * the specific output channel.
     * 
     * @param n
     *        The output channel index.
     * @param look
     *        The input look direction in unit of azimuth angle (degree).
     * 
     * @exception IOException
     *            if MellaTro is closed.
     * @exception IndexOutOfBoundsException
     *            if check failed.
     */
    public void setLook(int n, double look) throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else if (n < 0 || n >= numOuts())
            throw new IndexOutOfBoundsException("Output channel index out of bounds: " + n + ", " + numOuts());
        else
            setLook(scid, n, (float) look);
    }

    /**
     * Process the input signal and get the processed output signal. The main
     * signal must be passed to datain which includes all the reference signal
     * (if any), AEC and LSS can be disabled by passing null to aecout and
     * dataout. Main-reference delay should be provided as a multiple of block
     * size. Length of the array datain must be no less than
     * num_ins * block_size_in, length of the array aecout (if not null) must
     * be no less than num_mics * block_size_out and length of the array
     * dataout (if not null) must be no less than num_outs * block_size_out.
     * 
     * @param datain
     *        The input signal. To represent n consecutive samples within the
     *        'ch'-th channel of the interleaved 'datain' buffer, use:
     *        datain[ch + (n * num_ins)]
     * @param aecout
     *        The buffer storing the AEC output signal. To represent n
     *        consecutive samples within the 'ch'-th channel of the interleaved
     *        'aecout' buffer, use: aecout[ch + (n * num_mics)].
     * @param dataout
     *        The buffer storing the LBF output. To represent n consecutive
     *        samples within the 'ch'-th channel of the interleaved 'dataout'
     *        buffer, use: dataout[ch + (n * num_outs)].
     * 
     * @return 0 if success.
     * @return A positive value when there is something wrong about the input
     *         stream, for example, clipping.
     * @return A negative value if failed.
     */
    public int process(double[] datain, double[] aecout, double[] dataout) {
        // Copies exactly numIns() * blockSizeIn() samples, so datain shorter than that throws
        // ArrayIndexOutOfBoundsException; extra elements are ignored. Calling this after close()
        // leaves the loop empty, since numIns() returns -1.
        for (int i = 0; i < numIns() * blockSizeIn(); i++)
            scfbuf[i] = (float) datain[i];
        float[] aecfout = aecout == null ? null : aecfbuf;
        // The beamformer output is written back into scfbuf, the same array that carries the
        // input, so the native call reads and writes one buffer. Its size is numIns() *
        // blockSizeIn(), which must be able to hold numOuts() * blockSizeOut() samples.
        float[] scfout = dataout == null ? null : scfbuf;

        // Unlike the short and byte overloads, the native call receives the float scratch buffers,
        // not the caller's arrays; results reach the caller only through the copy loops below.
        int retcode = process(scid, scfbuf, aecfout, scfout, blockSizeIn());
        // On any non-zero code, including the positive "input problem" codes, aecout and dataout
        // are left untouched, so they still hold whatever the caller put there before.
        if (retcode != 0)
            return retcode;

        // The AEC output is copied only when the caller asked for it; with a null aecout the
        // native side got null and never wrote aecfbuf.
        if (aecout != null)
            for (int i = 0; i < numMics() * blockSizeOut(); i++)
                aecout[i] = aecfbuf[i];
        if (dataout != null)
            for (int i = 0; i < numOuts() * blockSizeOut(); i++)
                dataout[i] = scfbuf[i];

        return retcode;
    }

    /**
     * Process the input signal and get the processed output signal. The main
     * signal must be passed to datain which includes all the reference signal
     * (if any), AEC and LSS can be disabled by passing null to aecout and
     * dataout. Main-reference delay should be provided as a multiple of block
     * size. Length of the array datain must be no less than
     * num_ins * block_size_in, length of the array aecout (if not null) must
     * be no less than num_mics * block_size_out and length of the array
     * dataout (if not null) must be no less than num_outs * block_size_out.
     * 
     * @param datain
     *        The input signal. To represent n consecutive samples within the
     *        'ch'-th channel of the interleaved 'datain' buffer, use:
     *        datain[ch + (n * num_ins)]
     * @param aecout
     *        The buffer storing the AEC output signal. To represent n
     *        consecutive samples within the 'ch'-th channel of the interleaved
     *        'aecout' buffer, use: aecout[ch + (n * num_mics)].
     * @param dataout
     *        The buffer storing the LBF output. To represent n consecutive
     *        samples within the 'ch'-th channel of the interleaved 'dataout'
     *        buffer, use: dataout[ch + (n * num_outs)].
     * 
     * @return 0 if success.
     * @return A positive value when there is something wrong about the input
     *         stream, for example, clipping.
     * @return A negative value if failed.
     */
    public int process(short[] datain, short[] aecout, short[] dataout) {
        // No closed check here: after close() scid is -1 and that id goes straight to the native
        // side. The arrays are passed through without any length check, so the length rules in the
        // javadoc are the caller's responsibility.
        return process(scid, datain, aecout, dataout, blockSizeIn());
    }

    /**
     * Process the input signal and get the processed output signal. The main
     * signal must be passed to datain which includes all the reference signal
     * (if any), AEC and LSS can be disabled by passing null to aecout and
     * dataout. Main-reference delay should be provided as a multiple of block
     * size. Length of the array datain must be no less than
     * num_ins * block_size_in, length of the array aecout (if not null) must
     * be no less than num_mics * block_size_out and length of the array
     * dataout (if not null) must be no less than num_outs * block_size_out.
     * 
     * @param datain
     *        The input signal. To represent n consecutive samples within the
     *        'ch'-th channel of the interleaved 'datain' buffer, use:
     *        datain[ch + (n * num_ins)]
     * @param aecout
     *        The buffer storing the AEC output signal. To represent n
     *        consecutive samples within the 'ch'-th channel of the interleaved
     *        'aecout' buffer, use: aecout[ch + (n * num_mics)].
     * @param dataout
     *        The buffer storing the LBF output. To represent n consecutive
     *        samples within the 'ch'-th channel of the interleaved 'dataout'
     *        buffer, use: dataout[ch + (n * num_outs)].
     * 
     * @return 0 if success.
     * @return A positive value when there is something wrong about the input
     *         stream, for example, clipping.
     * @return A negative value if failed.
     */
    public int process(byte[] datain, byte[] aecout, byte[] dataout) {
        // Same as the short overload: no closed check and no length check. For byte data the
        // lengths are in bytes, so the sample counts are multiplied by bitsPerSample / 8, as the
        // test in main does.
        return process(scid, datain, aecout, dataout, blockSizeIn());
    }

    /**
     * Estimate direction of arrival (DOA).
     * 
     * @return The DOA angle in degree towards the center of the mic-array.
     * @return NaN if failed.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public double estimateDOA() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            return estimateDOA(scid);
    }

    /**
     * Clear the sound source localization (SSL) blacklist.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public void clearSSL() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            clearSSL(scid);
    }

    /**
     * Get the delay between the main and reference signals (sample points).
     * Delay 0 means main and reference are synchronized.
     * 
     * @return The delay between the main and reference signals.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public int delay() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            return delay(scid);
    }

    /**
     * Get current volume (dB) of the output signal on the specific output
     * channel.
     * 
     * @param n
     *        The output channel index.
     * 
     * @return Volume of the specific output channel.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     * @exception IndexOutOfBoundsException
     *            if check failed.
     */
    public int volume(int n) throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else if (n < 0 || n >= numOuts())
            throw new IndexOutOfBoundsException("Output channel index out of bounds: " + n + ", " + numOuts());
        else
            return volume(scid, n);
    }

    /**
     * Lock the beamformer at the current look direction of the first output.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public void lockBeam() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            lockBeam(scid, getLook(scid, 0));
    }

    /**
     * Lock the beamformer at the specific look direction.
     * 
     * @param look
     *        Beamformer look direction.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public void lockBeam(double look) throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            lockBeam(scid, (float) look);
    }

    /**
     * Unlock the beamformer.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public void unlockBeam() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            unlockBeam(scid);
    }

    /**
     * Check whether the beamformer is locked.
     * 
     * @return {@code true} if the beamformer is locked; {@code false}
     *         otherwise.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public boolean isBeamLocked() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else
            return isBeamLocked(scid);
    }

    /**
     * Test amplitude consistency across microphones.
     * 
     * @return The flags, one per microphone, indicating whether there is
     *         amplitude inconsistency.
     * 
     * @exception IOException
     *            if MellaTro is closed.
     */
    public boolean[] testMicAmplitudeConsistency() throws IOException {
        if (scid < 0)
            throw new IOException("MellaTro is closed.");
        else {
            testMicAmplitudeConsistency(scid, micampcflag);
            // Returns the shared internal array, not a copy, so the next call overwrites flags a
            // caller may still be holding.
            return micampcflag;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("The advanced front-end tool. Acme Acoustics Inc.\n");
        // After close(), version() and licenceInfo() return null, so the text shows "null" instead
        // of throwing.
        s.append("Version: " + version() + "\n");
        s.append("Licence: " + licenceInfo() + "\n");
        return s.toString();
    }

    // for test
    public static void main(String[] args) throws IOException {
        MellaTro sc = new MellaTro(new File("D:/200_401.conf"));
        // The byte buffer size is channels * frames * bytes per sample. Example: 2 channels, 256
        // frames and 16 bits give 1024 bytes. A bitsPerSampleIn() of -1 would make this size
        // invalid.
        byte[] pcmin = new byte[sc.numIns() * sc.blockSizeIn() * sc.bitsPerSampleIn() / 8];
        byte[] aecout = null;
        byte[] pcmout = new byte[sc.numOuts() * sc.blockSizeOut() * sc.bitsPerSampleOut() / 8];

        InputStream in = new BufferedInputStream(new FileInputStream("D:/music(65dBA)-move-001.pcm"));
        OutputStream out = new BufferedOutputStream(new FileOutputStream("D:/testscjava.pcm"));

        // Stops at the first short read, so a trailing partial block is dropped. A short read in
        // the middle of the stream also ends the loop.
        while (in.read(pcmin) == pcmin.length) {
            int retcode = sc.process(pcmin, aecout, pcmout);
            if (retcode != 0) {
                System.err.println("Failed to process, return code: " + retcode);
                break;
            } else
                out.write(pcmout);

            // Assumes at least two output channels; with fewer, volume(1) throws
            // IndexOutOfBoundsException.
            System.out.println(sc.volume(0) + " " + sc.volume(1));
        }
        System.out.println("delay=" + sc.delay());
        // The instance is closed only when the loop ends normally. If an exception is thrown, the
        // native slot and its id are never released.
        sc.close();
        in.close();
        out.flush();
        out.close();
        System.out.println("Completed.");
    }
}
