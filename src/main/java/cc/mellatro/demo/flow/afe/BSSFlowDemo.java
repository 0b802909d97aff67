/*
 * Runs a two-channel flow in which the wake sink and the ASR saver take the AFE output, and the
 * ASR listens on one chosen channel. The overridden setSignalSource records the raw input, passes
 * it through an AFESource and hands that to the flow. Each wake goes to ChannelSelectListener,
 * which points the ASR at the waking channel, preferring higher scores among wakes close together.
 * main parses arguments as the other demos do.
 */
package cc.mellatro.demo.flow.afe;

import cc.mellatro.afe.AFESource;
import cc.mellatro.asr.IFlyASRSink;
import cc.mellatro.demo.flow.ASRWordSaver;
import cc.mellatro.demo.flow.Config;
import cc.mellatro.demo.flow.WakeWordSaver;
import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.sio.WaveSaveSource;
import cc.mellatro.wake.IOAWakeSink;
import cc.mellatro.wake.WakeEvent;
import cc.mellatro.wake.WakeListener;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public class BSSFlowDemo extends WorkFlow
{
    private static final long serialVersionUID = 8796947992932317170L;

    /**
     * Shared by the wake sink and the ASR saver; FS and NBITS set the format of the raw recording.
     */
    private static final int NUM_CHANNELS = 2;
    private static final int FS = 16000;
    private static final int NBITS = 16;
    private static final String FILE_AFE_OUT = "afe_out.wav";
    private static final int WAKE_SKIP = 8000;

    /**
     * Stays null in wake-only mode, which the listener checks before switching channels.
     */
    private ASRWordSaver asr = null;

    public BSSFlowDemo(File base, File confpath, boolean wakeonly) throws IOException
    {
        super(base, confpath);

        WakeWordSaver wake = new WakeWordSaver(wakeWordDirectory(), 
                new IOAWakeSink(NUM_CHANNELS));

        wake.setGlobalFrameCounter(this);

        setWakeStatus(wake);
        
        // The listener reads asr at each wake, not at creation, so it sees the saver set below.
        wake.addWakeListener(new ChannelSelectListener());

        if(!wakeonly)
        {
            asr = new ASRWordSaver(NUM_CHANNELS, asrDirectory(), new IFlyASRSink());

            asr.setGlobalFrameCounter(this);

            setASRStatus(asr);
        }
    }

    public BSSFlowDemo() throws IOException, LineUnavailableException
    {
        this(new File("demoflow"), new File("demoflow/conf/stereoflow.conf"), false);

        // Unlike the other demos, this constructor sets live input itself, so main's catch only
        // builds it.
        setSignalSource(Config.instance().soundConnSource());
    }

    /**
     * Puts the AFE in front of the source: the source is recorded to the given path, the AFE output,
     * one channel per beam, to FILE_AFE_OUT in the flow's folder.
     */
    @Override
    public void setSignalSource(SignalSource source, File playback) throws IOException
    {
        SignalSource afe = new AFESource(new WaveSaveSource(source, FS, NBITS, playback), 
                Config.instance().afeParams());
        
        super.setSignalSource(afe, new File(baseDirectory(), FILE_AFE_OUT));
    }

    // Within WAKE_SKIP frames of the previous wake, the ASR channel only
    // switches to a wake with a higher score.
    private class ChannelSelectListener implements WakeListener
    {
        private static final long serialVersionUID = -577251844552104567L;

        /**
         * -1 before any wake; with it, a first wake at frame index 7999 or below counts as inside
         * the window and must beat maxscore 0.
         */
        private long pwakeframe = -1;

        private double maxscore = 0;

        @Override
        public void processWaked(WakeEvent e)
        {
            // Example: previous wake at frame 10000; a wake at 15000 is 5000 apart, inside the
            // window, and switches only if its score beats maxscore, say 0.7 over 0.5. A wake at
            // 30000 is 15000 apart and switches at once, resetting maxscore to its own score.
            if(frameIndex() - pwakeframe <= WAKE_SKIP)
            {
                if(e.score() > maxscore)
                {
                    if(asr != null)
                    {
                        asr.setASRChannelIndex(e.getWakedChannelIndex());
                    }

                    maxscore = e.score();
                }
            }
            else
            {
                if(asr != null)
                {
                    asr.setASRChannelIndex(e.getWakedChannelIndex());
                }

                maxscore = e.score();
            }

            // Updated on every wake, switched or not, so a run of wakes each within WAKE_SKIP of
            // the last keeps the window open and maxscore kept.
            pwakeframe = frameIndex(); 
        }

    }

    public static void usage() 
    {
        System.err.println("先声互联流程演示程序。");
        System.err.println("使用方法：");
        System.err.println("BSSFlowDemo [-w] <流程工作目录> <配置文件路径> [回放音频路径]");
        System.err.println("-w: 只测试唤醒操作，回声需外放");
    }

    /**
     * Argument counts as in the other demos; no arguments throws at args[0] and the catch builds
     * the default flow.
     */
    public static void main(String[] args) throws IOException, LineUnavailableException 
    {
        BSSFlowDemo demo = null;

        try
        {
            if("-w".equals(args[0]))
            {
                if(args.length == 3)
                {
                    demo = new BSSFlowDemo(new File(args[1]), new File(args[2]), true);

                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 4)
                {
                    demo = new BSSFlowDemo(new File(args[1]), new File(args[2]), true);

                    demo.setSignalSourcePlayback(new File(args[3]));
                }
            }
            else
            {
                if(args.length == 2)
                {
                    demo = new BSSFlowDemo(new File(args[0]), new File(args[1]), false);

                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 3)
                {
                    demo = new BSSFlowDemo(new File(args[0]), new File(args[1]), false);

                    demo.setSignalSourcePlayback(new File(args[2]));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            demo = new BSSFlowDemo();
        }

        if(demo == null)
        {
            usage();
            return;
        }
        demo.start();
    }

}
