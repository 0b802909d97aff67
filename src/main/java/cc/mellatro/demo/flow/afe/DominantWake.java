package cc.mellatro.demo.flow.afe;

import cc.mellatro.afe.AFESource;
import cc.mellatro.asr.ASREvent;
import cc.mellatro.asr.ASRListener;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.demo.flow.ASRWordSaver;
import cc.mellatro.demo.flow.WakeWordSaver;
import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.demo.flow.WorkFlowGUI;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.wake.IOAWakeSink;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

import unnamed.AFEParams;

/**
 * Single-channel flow: one wake sink and, unless wake-only, one ASR sink, both counting frames on
 * this flow.
 */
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
        
        // Shares the flow's frame counter, so wake positions line up with the flow's frame index.
        wake.setGlobalFrameCounter(this);
        
        setWakeStatus(wake);
        
        // In wake-only mode no ASR sink is built, so only wake words are saved.
        if(!wakeonly)
        {
            ASRWordSaver asr = new ASRWordSaver(asrDirectory(), 
                    new IFlyASRSink());

            // ASR uses the same frame counter as wake, so their frame positions can be compared.
            asr.setGlobalFrameCounter(this);
            
            setASRStatus(asr);
        }
    }
    
    /**
     * Defaults to the demoflow working directory with defaultflow.conf, with ASR on.
     */
    public DominantWake() throws IOException
    {
        this(new File("demoflow"), new File("demoflow/conf/defaultflow.conf"), false);
    }
    
    @Override
    public void setSignalSource(SignalSource source, File playback) throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tThe method afeParams() from the type Config refers to the missing type AFEParams\n\tAFEParams cannot be resolved to a variable\n\tAFEParams cannot be resolved to a variable\n\tAFEParams cannot be resolved to a variable\n");
    }
    
    /**
     * Audio source that also listens for wake and ASR events; the tracking interval and tracking
     * count fields hold its tracking state.
     */
    private class AFESSLSource extends AFESource implements WakeListener, ASRListener
    {
        private static final long serialVersionUID = -3912331599503263093L;

        private WorkFlowGUI gui;
        
        private int trackinginterval;
        private int trackingcount;
        
        public AFESSLSource(SignalSource source, AFEParams params, WorkFlowGUI gui) throws IOException
        {
            super(null, (AFEParams) null);
            throw new Error("Unresolved compilation problems: \n\tAFEParams cannot be resolved to a type\n\tThe method afeParams() from the type Config refers to the missing type AFEParams\n\tAFEParams cannot be resolved to a variable\n\tAFEParams cannot be resolved to a variable\n\tAFEParams cannot be resolved to a variable\n\tThe hierarchy of the type AFESSLSource is inconsistent\n\tAFEParams cannot be resolved to a type\n");
        }
        
        @Override
        public void readFrame(double[] frame) throws IOException
        {
            throw new Error("Unresolved compilation problem: \n");
        }
        
        @Override
        public void processWaked(WakeEvent event)
        {
            throw new Error("Unresolved compilation problem: \n");
        }

        @Override
        public void asrStarted(ASREvent event)
        {
            throw new Error("Unresolved compilation problem: \n");
        }

        @Override
        public void asrStopped(ASREvent event)
        {
            throw new Error("Unresolved compilation problem: \n");
        }

        @Override
        public void asrCanceled(ASREvent event)
        {
            throw new Error("Unresolved compilation problem: \n");
        }

        @Override
        public void asrPieceReturned(ASREvent event)
        {
            throw new Error("Unresolved compilation problem: \n");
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
     * The optional -w comes first; three or four arguments with it, two or three without, and the
     * last optional one picks playback input.
     */
    public static void main(String[] args) throws IOException, LineUnavailableException 
    {
        DominantWake demo = null;
        
        try
        {
            // A missing first argument throws here and lands in the default setup below.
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
        
        demo.start();
    }
    
}
