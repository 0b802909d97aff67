/*
 * Command-line entry for a wake-word demo flow. The arguments pick a work directory, a
 * configuration file, an optional playback file and a wake-only switch. The resulting WorkFlow is
 * built with a SnowBoyWakeSink and then started. Input comes from a live sound connection unless a
 * playback path is given.
 */
package cc.mellatro.demo.flow.afe;

import cc.mellatro.demo.flow.WorkFlow;
import cc.mellatro.wake.SnowBoyWakeSink;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

/**
 * 流程演示，由配置文件设定流程
 */
public class SnowBoyDemo extends WorkFlow {
	private static final long serialVersionUID = 1477202270856188365L;

	/**
	 * 流程演示构造函数
	 * @param workDir 工作路径
	 * @param conffile 配置文件
	 * @param justWake 是否只测试唤醒操作
	 * @throws IOException 
	 */
	public SnowBoyDemo(File workDir, File conffile, boolean justWake) throws IOException {
		super(workDir, conffile);
		// 唤醒与识别各经过一个AFE，使用流程的AFE参数
		setAFEStatuses(new SnowBoyWakeSink(), justWake);
	}
	
	public SnowBoyDemo() throws IOException {
		// These are relative paths, so they resolve against the process working directory; main
		// falls back to this constructor whenever argument handling throws.
		this(new File("demoflow"), new File("demoflow/conf/defaultflow.conf"), false);
	}

	public static void usage() {
		System.err.println("青禾科技流程演示程序。");
		System.err.println("使用方法：");
		System.err.println("SnowBoyDemo [-w] <流程工作目录> <配置文件路径> [回放音频路径]");
		System.err.println("-w: 只测试唤醒操作，回声需外放");		
	}
	
	/**
	 * 示例程序入口
	 * @param args 参数
	 * @throws IOException 
	 * @throws LineUnavailableException 
	 */
	public static void main(String[] args) throws IOException, LineUnavailableException {
		SnowBoyDemo demo = null;
		try {
			// With -w every argument shifts by one: "-w dir conf" selects live input and "-w dir
			// conf a.wav" selects playback. Any other count leaves demo null, so usage is printed.
			if ("-w".equals(args[0])) {
				if (args.length==3) {
					demo = new SnowBoyDemo(new File(args[1]), new File(args[2]), true);
					demo.setSignalSourceSoundConn();
				} else if (args.length==4) {
					demo = new SnowBoyDemo(new File(args[1]), new File(args[2]), true);
					demo.setSignalSourcePlayback(new File(args[3]));
				}
			} else {
				if (args.length==2) {
					demo = new SnowBoyDemo(new File(args[0]), new File(args[1]), false);
					demo.setSignalSourceSoundConn();
				} else if (args.length==3) {
					demo = new SnowBoyDemo(new File(args[0]), new File(args[1]), false);
					demo.setSignalSourcePlayback(new File(args[2]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including the one from args[0] on an empty array, runs the default
			// flow with live input instead of printing usage.
			demo = new SnowBoyDemo();
			demo.setSignalSourceSoundConn();
		}
		if (demo == null) {
			usage();
			return;
		}
		demo.start();
	}

}
