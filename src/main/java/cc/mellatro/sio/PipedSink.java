package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;

import java.io.EOFException;
import java.io.IOException;

/**
 * A piped sample sink / source with releasable buffer.<br>
 * It behaviors like a pipe to connect to sample source to another.
 * 
 */
public class PipedSink extends SignalSink {
    
    /**
     * One row per channel, each used as a ring of buffersize frames; every channel shares the same
     * read and write positions.
     */
    private double[][] buffer;
    /**
     * idxr is the next frame to read and idxw the next slot to write; both wrap to 0 at the buffer
     * length.
     */
    private int idxr=0, idxw=0;
    /**
     * Needed because idxr==idxw holds both when the ring is empty and when it is full; this count
     * tells the two apart.
     */
    private int bufferedframes=0;
    
    private PipedSource source;
    
    private SinkBehavior behavior;
    
    private boolean isclosed=false;  // true when this pipe is closed
    
    /**
     * Constructs a piped sink with buffer.
     * @param numchs No. of channels
     * @param buffersize Buffer size in samples
     * @param mode   Sink mode 
     */
    public PipedSink(int numchs, int buffersize, SinkMode mode) {
        // buffersize must be at least 1, since maxNumBufferedFrames reads buffer[0] and a zero
        // length leaves no slot to write.
        buffer = new double[numchs][buffersize];
        source = new PipedSource();
        switch(mode) {
        case BLOCK:
            behavior = new Block(); break;
        case DISCARD:
            behavior = new Discard(); break;
        case OVERWRITE:
            behavior = new Overwrite(); break;
        default:
            throw new IllegalArgumentException("Unknown sink mode: "+mode);
        }
    }
    
    /**
     * Constructs a piped sink which blocks when the buffer is full.
     * @param numchs No. of channels
     * @param buffersize Buffer size in samples
     */
    public PipedSink(int numchs, int buffersize) { 
        this(numchs, buffersize, SinkMode.BLOCK); 
    }
    
    /** 
     * Returns the sink mode ({@link SinkMode#BLOCK}, {@link SinkMode#DISCARD} or {@link SinkMode#OVERWRITE}).
     *  By default it is {@link SinkMode#BLOCK}.
     * @return the sink mode  
     */
    public SinkMode sinkMode() {
        return behavior.sinkMode();
    }

    /**
     * Returns the number of channels. 
     */
    public int numChannels() { return buffer.length; }
    
    /**
     * Returns the number of sample frames buffered.
     */
    public int numBufferedFrames() { return bufferedframes; }
    
    /**
     * Returns the max number of sample frames can be fit into the buffer.
     */
    public int maxNumBufferedFrames() { return buffer[0].length; }
    
    /**
     * Returns the free buffer size in sample frames.
     */
    public int freeBufferSize() { return maxNumBufferedFrames()-numBufferedFrames(); }
    
    /**
     * Returns the linked signal source. 
     */
    public SignalSource pipedSource() { return source; }

    /**
     * Writes a sample frame to the pipe.
     * @exception IOException Pipe is closed.
     */
    public void writeFrame(double[] frame) throws IOException { behavior.writeFrame(frame); }
    
    /**
     * Does nothing.
     */
    public void flush() throws IOException { }

    /**
     * Clears all data in this sink.
     */
    public synchronized void clear() { idxr=0; idxw=0; bufferedframes=0; isclosed=false; notifyAll(); }

    public synchronized void close() throws IOException { 
        isclosed=true; 
        // notifyAll rather than notify, so that blocked readers and writers all wake and throw.
        notifyAll();
    }
    
    /**
     * Dumps all buffered data in the piped sink to other sink.
     * @param dumpsink A sample sink for getting the dumped data
     * @throws IOException 
     */
    public synchronized void dump(SignalSink dumpsink) throws IOException {
    	double[] dumpframe = new double[numChannels()];
    	// Walks the ring from idxr without moving it, so the frames stay buffered for the reader;
    	// with 5 slots, idxr=3 and 4 frames it reads slots 3,4,0,1.
    	for (int i=idxr, count=0; count<numBufferedFrames(); count++) {
    		for (int m=0; m<numChannels(); m++) { dumpframe[m] = buffer[m][i]; }
    		if (++i>=maxNumBufferedFrames()) i=0;
    		// The same array is reused for every frame, so the receiving sink must copy it before
    		// the next call.
    		dumpsink.writeFrame(dumpframe);
    	}
    }
    
    /**
     * Returns a signal source of existing buffered data.
     * @return signal source of existing buffered data
     */
    public SignalSource dumpSource() { return new DumpSource(); }
    
    private class PipedSource extends SignalSource {

        @Override
        public int numChannels() { return PipedSink.this.numChannels(); }

        @Override
        public void close() throws IOException { PipedSink.this.close(); }

        @Override
        public void readFrame(double[] frame) throws IOException, EOFException {
            synchronized(PipedSink.this) {
                // Once closed, reading ends even if frames are still buffered.
                if (isclosed) throw new EOFException();
                while (true) {
                    if (bufferedframes > 0) {
                        for (int m=0; m<numChannels(); m++) frame[m] = buffer[m][idxr];
                        if (++idxr>=maxNumBufferedFrames()) idxr=0;
                        --bufferedframes;
                        // Wakes a writer blocked on a full buffer. All waiters share one monitor,
                        // so notify may wake another reader instead.
                        PipedSink.this.notify();
                        break;
                    }
                    else {
                        // An interrupt only ends the wait early; the loop then retests the buffer,
                        // so readFrame returns only with data or on close.
                        try { PipedSink.this.wait(); } catch (InterruptedException e) { }
                        if (isclosed) throw new EOFException();
                    }
                }
            }
        }
        
    }
    
    private class DumpSource extends SignalSource {

        private int dumpidx;
        private int dumpcount=0;
        private int dumplen;
        
        /**
         * Captures the read position and count at creation; later writes or reads do not change
         * how many frames this source returns.
         */
        public DumpSource() { dumpidx=idxr; dumplen=numBufferedFrames(); }
        
        @Override
        public int numChannels() { return PipedSink.this.numChannels(); }

        @Override
        public void close() throws IOException { }

        @Override
        public void readFrame(double[] frame) throws IOException, EOFException {
            // Reads without locking, so a writer running at the same time may change the slots
            // being read.
            if (dumpcount>=dumplen) throw new EOFException();
            for (int m=0; m<numChannels(); m++) frame[m] = buffer[m][dumpidx];
            if (++dumpidx>=maxNumBufferedFrames()) dumpidx=0;
            ++dumpcount;
        }
        
    }
    
    private interface SinkBehavior {
        /**
         * Returns the sink mode. 
         * @return {@link SinkMode#BLOCK}, {@link SinkMode#DISCARD} or {@link SinkMode#OVERWRITE}
         * @see SinkMode
         */
        public SinkMode sinkMode();
        
        /**
         * Writes a sample frame into the buffer.
         * @param frame sample frame
         * @return false when the buffer is full during writing, otherwise true
         * @throws IOException if this pipe is closed
         */
        public boolean writeFrame(double[] frame) throws IOException;  
    }
    
    private class Block implements SinkBehavior {

        public SinkMode sinkMode() { return SinkMode.BLOCK; }
        
        public boolean writeFrame(double[] frame) throws IOException {
            synchronized(PipedSink.this) {
                // Checked before waiting so a write to a closed pipe fails at once rather than
                // blocking.
                if (isclosed) throw new IOException("Pipe is closed.");
                while (true) {
                    if (bufferedframes < maxNumBufferedFrames()) {
                        for (int m=0; m<numChannels(); m++) buffer[m][idxw] = frame[m];
                        if (++idxw>=maxNumBufferedFrames()) idxw=0;
                        ++bufferedframes;
                        PipedSink.this.notify();
                        return true;
                    }
                    else {  // wait for free space if the buffer is full
                        // Interrupts are ignored; the loop retests free space, so a writer leaves
                        // only after storing the frame or when the pipe closes.
                        try { PipedSink.this.wait(); } catch (InterruptedException e) { }
                        if (isclosed) throw new IOException("Pipe is closed.");
                    }
                }
            }
        }
        
    }
    
    private class Discard implements SinkBehavior {

        public SinkMode sinkMode() { return SinkMode.DISCARD; }
        
        public boolean writeFrame(double[] frame) throws IOException {
            synchronized(PipedSink.this) {
                if (isclosed) throw new IOException("Pipe is closed.");
                if (bufferedframes < maxNumBufferedFrames()) {
                    for (int m=0; m<numChannels(); m++) buffer[m][idxw] = frame[m];
                    if (++idxw>=maxNumBufferedFrames()) idxw=0;
                    ++bufferedframes;
                    PipedSink.this.notify();
                    return true;
                }
                else return false;
            }
        }
        
    }
    
    private class Overwrite implements SinkBehavior {

        public SinkMode sinkMode() { return SinkMode.OVERWRITE; }
        
        public boolean writeFrame(double[] frame) throws IOException {
            synchronized(PipedSink.this) {
                if (isclosed) throw new IOException("Pipe is closed.");
                for (int m=0; m<numChannels(); m++) buffer[m][idxw] = frame[m];
                if (++idxw>=maxNumBufferedFrames()) idxw=0;
                // When the buffer is full the oldest frame has just been overwritten, so the read
                // position moves past it and the count stays at the maximum.
                if (bufferedframes < maxNumBufferedFrames()) ++bufferedframes;
                else {
                    ++idxr;
                    if (idxr>=maxNumBufferedFrames()) { idxr=0; }
                }
                PipedSink.this.notify();
                return true;
            }
        }
        
    }
    
    private static class PipeReadThread extends Thread {

        private SignalSource source;
        
        public PipeReadThread(SignalSource source) {
            this.source = source;
        }
        
        /**
         * Prints one frame every 500 ms until the pipe closes; other IO errors are printed and
         * reading continues.
         */
        public void run() {
            double[] frame = new double[source.numChannels()];
            while(true) {
                try {
                    source.readFrame(frame);
                    BLAS.println(frame);
                    try { Thread.sleep(500); } catch (InterruptedException e) { }
                } catch (EOFException e) { break; }
                catch (IOException e) { e.printStackTrace(); }
            }
        }
        
    }
    
    /** Sink operation modes. See {@link PipedSink} for details. */
    public static enum SinkMode { 
        
        /** This piped sink type will make the thread wait in {@link cc.mellatro.sio.PipedSink.PipedSource#readFrame(double[])} 
         *  when the pipe is empty, and in {@link cc.mellatro.sio.PipedSink#writeFrame(double[])} when the pipe is full.<br>
         *  Read firstly when writing multiple frames in order to avoid buffer overflow. */
        BLOCK, 
        
        /** This piped sink type discards any coming samples when there is no free space.<br>
         *  It's safe to multiple frames if the pipe is unavailable while writing. */
        DISCARD, 

        /** This piped sink type will overwrite the reading position of the buffer when there is no free space. */
        OVERWRITE 
    }
    
    public static void main(String[] args) throws IOException {
        // Writes every 200 ms into 5 slots while the reader takes one frame per 500 ms, so in
        // OVERWRITE mode older frames are dropped.
        PipedSink pipe = new PipedSink(1, 5, SinkMode.OVERWRITE);
        PipeReadThread rth = new PipeReadThread(pipe.pipedSource());
        rth.start();
        for (int i=0; i<20; i++) {
            pipe.writeSample(i);
            try { Thread.sleep(200); } catch (InterruptedException e) { }
        }
        // Closing the pipe ends the reader thread.
        pipe.close();
        System.out.println("Completed.");
    }

}
