/*
 * Runs a wake and speech-recognition flow whose AFE steers its beam toward the speaker.
 * setSignalSource wraps the raw input in an AFESSLSource, which records it, runs the AFE, shows
 * the estimated direction in the GUI as frames are read, and listens to the flow: a wake locks the
 * beam at the current direction, and a stopped or canceled recognition frees it. main parses
 * arguments as the other demos do and starts the flow.
 */
package cc.mellatro.demo.flow.afe;

import cc.mellatro.afe.AFEParams;
import cc.mellatro.afe.AFESource;
import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.demo.flow.ASRWordSaver;
import cc.mellatro.demo.flow.Config;
import cc.mellatro.demo.flow.WakeWordSaver;
import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.demo.flow.WorkFlowGUI;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveSaveSource;
import cc.mellatro.wake.IOAWakeSink;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public class DominantWake extends WorkFlow
{
    private static final long serialVersionUID = 2015284065712402614L;

    private static final int FS = 16000;
    private static final int NBITS = 16;
    private static final String FILE_AFE_OUT = "afe_out.wav";
    
    public DominantWake(File base, File confpath, boolean wakeonly) throws IOException
    {
        super(base, confpath);
        
        WakeWordSaver wake = new WakeWordSaver(wakeWordDirectory(), 
                new IOAWakeSink());
        
        wake.setGlobalFrameCounter(this);
        
        // setSignalSource registers the AFE source on this wake status, so it has to be set before
        // any source; the ASR status stays unset in wake-only mode.
        setWakeStatus(wake);
        
        if(!wakeonly)
        {
            ASRWordSaver asr = new ASRWordSaver(asrDirectory(), 
                    new IFlyASRSink());

            asr.setGlobalFrameCounter(this);
            
            setASRStatus(asr);
        }
    }
    
    /**
     * Fallback flow for main: folder demoflow with its default config, ASR on.
     */
    public DominantWake() throws IOException
    {
        this(new File("demoflow"), new File("demoflow/conf/defaultflow.conf"), false);
    }
    
    /**
     * Puts the AFE in front of the source: the source is recorded to the given path, the AFE output,
     * which the flow takes, to FILE_AFE_OUT in the flow's folder.
     */
    @Override
    public void setSignalSource(SignalSource source, File playback) throws IOException
    {
        AFESSLSource afe = new AFESSLSource(new WaveSaveSource(source, FS, NBITS, playback), 
                Config.instance().afeParams(), gui());
        
        // The beam follows the wakes and the recognitions.
        getWakeStatus().addWakeListener(afe);
        // In wake-only mode there is no ASR status, so nothing in this class unlocks the beam
        // after a wake. Each call registers its new source; earlier ones are not removed here.
        if(getASRStatus() != null)
        {
            getASRStatus().addASRListener(afe);
        }
        
        super.setSignalSource(afe, new File(baseDirectory(), FILE_AFE_OUT));
    }
    
    private class AFESSLSource extends AFESource implements WakeListener, ASRListener
    {
        private static final long serialVersionUID = -3912331599503263093L;

        /**
         * Set from the flow's gui(); readFrame and processWaked write the direction to it.
         */
        private WorkFlowGUI gui;
        
        /**
         * Frames between direction updates, FS / 10 = 1600; trackingcount counts up to it and
         * resets.
         */
        private int trackinginterval;
        private int trackingcount;
        
        public AFESSLSource(SignalSource source, AFEParams params, WorkFlowGUI gui) throws IOException
        {
            super(source, params);
            this.gui = gui;
            // The tracked direction is shown ten times a second.
            trackinginterval = FS / 10;
        }
        
        @Override
        public void readFrame(double[] frame) throws IOException
        {
            super.readFrame(frame);
            // Starting from 0, the 1600th frame read triggers the first update, then every 1600th
            // after.
            if(++trackingcount >= trackinginterval)
            {
                trackingcount = 0;
                gui.setDOA(0, estimateDOA());
            }
        }
        
        /**
         * Locks the beam at the direction of the speaker who woke, and shows it.
         */
        @Override
        public void processWaked(WakeEvent event)
        {
            try
            {
                // The direction is estimated when the wake event arrives, then the beam is locked
                // there.
                double doa = estimateDOA();
                lockBeam(doa);
                gui.setLookDirection(doa);
            }
            catch(IOException e)
            {
                // Listener methods cannot throw IOException, so a failed lock is rethrown
                // unchecked to whoever fires the wake event.
                throw new RuntimeException("Failed to lock the beam.", e);
            }
        }

        /**
         * Nothing happens at start or on partial results; the beam stays as processWaked left it.
         */
        @Override
        public void asrStarted(ASREvent event)
        {
        }

        @Override
        public void asrStopped(ASREvent event)
        {
            unlock();
        }

        @Override
        public void asrCanceled(ASREvent event)
        {
            unlock();
        }

        @Override
        public void asrPieceReturned(ASREvent event)
        {
        }
        
        /**
         * Shared by stop and cancel, with the same unchecked rethrow as processWaked.
         */
        private void unlock()
        {
            try
            {
                unlockBeam();
            }
            catch(IOException e)
            {
                throw new RuntimeException("Failed to unlock the beam.", e);
            }
        }

    }
    
    public static void usage() 
    {
        System.err.println("先声互联流程演示程序。");
        System.err.println("使用方法：");
        System.err.println("DominantWake [-w] <流程工作目录> <配置文件路径> [回放音频路径]");
        System.err.println("-w: 只测试唤醒操作，回声需外放");
    }
    
    /**
     * Argument counts as in the other demos; no arguments throws at args[0] and the catch runs the
     * default flow with live input.
     */
    public static void main(String[] args) throws IOException, LineUnavailableException 
    {
        DominantWake demo = null;
        
        try
        {
            if("-w".equals(args[0]))
            {
                if(args.length == 3)
                {
                    demo = new DominantWake(new File(args[1]), new File(args[2]), true);
                    
                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 4)
                {
                    demo = new DominantWake(new File(args[1]), new File(args[2]), true);
                
                    demo.setSignalSourcePlayback(new File(args[3]));
                }
            }
            else
            {
                if(args.length == 2)
                {
                    demo = new DominantWake(new File(args[0]), new File(args[1]), false);
                    
                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 3)
                {
                    demo = new DominantWake(new File(args[0]), new File(args[1]), false);
                    
                    demo.setSignalSourcePlayback(new File(args[2]));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            demo = new DominantWake();

            demo.setSignalSourceSoundConn();
        }
        
        if(demo == null)
        {
            usage();
            return;
        }
        demo.start();
    }
    
}
