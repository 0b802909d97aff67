/*
 * Runs a two-channel wake and speech-recognition flow from the command line, where setAFEStatuses
 * gets IOAWakeSink(2), the value BSSFlowDemo names NUM_CHANNELS. main reads the flow folder,
 * config file, wake-only flag and an optional playback file, builds the flow, sets live or
 * played-back input, then calls start().
 */
package cc.mellatro.demo.flow.afe;

import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.wake.IOAWakeSink;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public class AFEStereoDemo extends WorkFlow 
{
    private static final long serialVersionUID = -1681065621235799448L;

    public AFEStereoDemo(File base, File confpath, boolean wakeonly) throws IOException
    {
        super(base, confpath);
        
        // Wake and ASR each run through an AFE of the flow's AFE parameters.
        setAFEStatuses(new IOAWakeSink(2), wakeonly);
    }
    
    /**
     * Fallback flow for main: folder demoflow with its stereo config, ASR on.
     */
    public AFEStereoDemo() throws IOException
    {
        this(new File("demoflow"), new File("demoflow/conf/stereoflow.conf"), false);
    }
    
    public static void usage() 
    {
        System.err.println("先声互联流程演示程序。");
        System.err.println("使用方法：");
        System.err.println("AFEStereoDemo [-w] <流程工作目录> <配置文件路径> [回放音频路径]");
        System.err.println("-w: 只测试唤醒操作，回声需外放");
    }
    
    public static void main(String[] args) throws IOException, LineUnavailableException 
    {
        AFEStereoDemo demo = null;
        
        try
        {
            // With no arguments args[0] throws and the catch runs the default flow. With -w, 3
            // arguments mean live input and 4 add a playback file; without it, 2 or 3.
            if("-w".equals(args[0]))
            {
                if(args.length == 3)
                {
                    demo = new AFEStereoDemo(new File(args[1]), new File(args[2]), true);
                    
                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 4)
                {
                    demo = new AFEStereoDemo(new File(args[1]), new File(args[2]), true);
                
                    demo.setSignalSourcePlayback(new File(args[3]));
                }
            }
            else
            {
                if(args.length == 2)
                {
                    demo = new AFEStereoDemo(new File(args[0]), new File(args[1]), false);
                    
                    demo.setSignalSourceSoundConn();
                }
                else if(args.length == 3)
                {
                    demo = new AFEStereoDemo(new File(args[0]), new File(args[1]), false);
                    
                    demo.setSignalSourcePlayback(new File(args[2]));
                }
            }
        }
        catch (Exception e)
        {
            // If the fallback itself fails, its exception leaves main.
            e.printStackTrace();
            
            demo = new AFEStereoDemo();

            demo.setSignalSourceSoundConn();
        }
        
        // Null only when the argument count fit no branch, e.g. 4 arguments without -w.
        if(demo == null)
        {
            usage();
            return;
        }
        demo.start();
    }
    
}
