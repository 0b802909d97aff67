/*
 * Processes audio one sample at a time: each input is divided by the largest magnitude seen so
 * far, scaled by a user-chosen dB gain and clipped to [-1,1]. Squared input and output samples are
 * summed into ring-buffer slots of frameshift samples. Every frameshift samples, the whole buffer
 * yields the input's equivalent sound pressure level and the output's level in dB, and both are
 * shown as bar charts. A slider, the mouse wheel and a reset button set the gain through
 * setVolumeGain, which also moves the slider. The constructor builds and shows the window before
 * any sample is processed.
 */
package cc.mellatro.agc;

import cc.mellatro.blas.BLAS;
import cc.mellatro.sio.PlaybackSink;
import cc.mellatro.sio.WaveSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 避免波形幅值突变和等效声压级越过阈值。
 * 在使用之前，首先将一个双精度浮点数归一到[-1,1]之间，且参考声压定义为p0=0.00002(Pa)。
 */
public class VolumeAGC extends AutomaticGainControl {

	private static final long serialVersionUID = 786260902687677784L;
	
	/**
	 * Holds log10 of the squared reference pressure, so 10*(log10(meanSquare) - LOGP0SQUARE) is a
	 * level in dB; a steady full-scale amplitude of 1.0 gives about 94 dB.
	 */
	private static final double LOGP0SQUARE = 2 * Math.log10(0.00002);
	
	private static final double MAX_LEQ = 120.0;
	
	private static final double MIN_VOLUME = -100;
	
	private static final int GAIN_RADIUS = 50;
	
	private static final double[] VOLUME_GAIN = new double[2 * GAIN_RADIUS + 1];
	
	static {
		// precompute all possible volume gain
		for (int g = -GAIN_RADIUS; g <= GAIN_RADIUS; ++g) {
			// Gains are in whole dB steps, indexed by dB plus GAIN_RADIUS, and divided by 20
			// because they scale amplitude; index 70 (20 dB) holds 10.
			VOLUME_GAIN[g + GAIN_RADIUS] = Math.pow(10, g / 20.0);
		}
	}
		
	/////////////// inner data structure and its access methods //////////////
	
	private int frameshift;
	private int framesize;
	
	/**
	 * Each slot sums the squared input (ebuffer) or the clipped output (vbuffer) over one frame
	 * shift; bufferidx is the slot being filled.
	 */
	private double[] ebuffer;
	private double[] vbuffer;
	private int bufferidx = 0;
	private int scount = 0;
	
	/////////////////// Leq sound pressure level bar ////////////////////

	private DefaultCategoryDataset spval;
	private CategoryPlot spplot;
	/**
	 * Starts at 0, but the constructor sets it to 1.0 and normalize only raises it, so it tracks
	 * the largest input magnitude, never below 1.0.
	 */
	private double agcth = 0;
	
	////////////////// volume amplitude bar ////////////////////
	
	private DefaultCategoryDataset volval;
	private CategoryPlot volplot;
	private double volgain = 1.0;
	private JSlider volslider;
	
	////////////////////// MAIN APP //////////////////////////
	
	/**
	 * 构建自动音量增益控制系统。
	 * @param frameshift 监测帧移。
	 * @param framesize  监测帧长。这里以样本点数为单位。
	 */
	public VolumeAGC(int frameshift, int framesize) {
		// The window must be a whole number of shifts, e.g. 1600/400 gives 4 slots; a zero
		// frameshift throws ArithmeticException here.
		if (framesize % frameshift != 0) {
			throw new IllegalArgumentException(
					"frame size must be multiples of frame shift: "
					+ frameshift + ", " + framesize);
		}
		
		this.frameshift = frameshift;
		this.framesize = framesize;
		this.ebuffer = new double[framesize/frameshift];
		this.vbuffer = new double[framesize/frameshift];
		
		// initGUI must run first because setAGCThreshold and setVolumeGain use the plot and slider
		// it creates.
		initGUI();
		setAGCThreshold(1.0);
		setVolumeGain(0);
	}
	
	/**
	 * 以默认条件构建自动音量增益控制器，帧移为400个样本点，帧长为1600个样本点。
	 */
	public VolumeAGC() {
		this(400, 1600);
	}
	
	@Override
	public double normalize(double s) {
		// The Leq meter measures the raw input, so its energy is taken before any scaling.
		ebuffer[bufferidx] += s * s;
		
		// handle volume
		double abss = Math.abs(s);
		if (abss > agcth) {
			// change agc threshold
			setAGCThreshold(abss);
		}
		
		// normalize to agc threshold
		s /= agcth;
		
		// agcth is now at least |s|, so the sample is within [-1,1] here; a positive gain can push
		// it past full scale, e.g. 0.5 at 20 dB becomes 5.0, which is clipped to 1.
		s *= volgain;
		
		// cut amplitude
		if (s < -1) {
			s = -1;
		} else if (s > 1) {
			s = 1;
		}
		
		vbuffer[bufferidx] += s * s;		
		
		if (++ scount >= frameshift) {
			// compute Leq
			scount = 0;
			// The sum over all slots divided by framesize is the mean square of the last framesize
			// samples; until every slot has been filled once, empty slots count as silence and the
			// level reads low.
			double p = 10 * (Math.log10(
					BLAS.sum(ebuffer) / framesize
			) - LOGP0SQUARE);
			setLeq(p);
			
			// The output level is relative to full scale, so a steady ±1 signal reads 0 dB;
			// silence gives -Infinity, which setVolume clamps.
			p = 10 * Math.log10(BLAS.sum(vbuffer) / framesize);
			setVolume(p);
			
			// Moving to the next slot and zeroing it drops the oldest shift from both windows, so
			// they slide by frameshift samples.
			if (++bufferidx >= ebuffer.length) bufferidx = 0;
			ebuffer[bufferidx] = 0.0;
			vbuffer[bufferidx] = 0.0;
		}
		
		return s;
	}

	/**
	 * 设置等效声压级，以响应系统的监测频率。
	 * @param spdb 等效声压级（dB）。
	 */
	private void setLeq(double spdb) {
		// Clamped to the axis range; a silent window's -Infinity becomes 0.
		if (spdb < 0) {
			spdb = 0;
		} else if (spdb > MAX_LEQ) {
			spdb = MAX_LEQ;
		}
		spval.setValue(spdb, "", "");
	}
	
	/**
	 * 设置等效声压门限，高于门限的声音需要降低音量，低于门限的声音可以进行音量增强，
	 * 音量增强通过调节音量进行。
	 * <p>
	 * 等效声压是进行音量控制的基础。
	 * @param amp 声压门限值。
	 */
	private void setAGCThreshold(double amp) {		
		amp = Math.abs(amp);
		// Skipping an unchanged value avoids rebuilding the marker.
		if (amp == agcth) return;
		
		agcth = amp;
		// Clearing first keeps exactly one threshold marker on the Leq chart.
		spplot.clearRangeMarkers();
		
		double markerdb 
				= 10 * (Math.log10(agcth * agcth) - LOGP0SQUARE);
		
		if (markerdb < 0) {
			markerdb = 0;
		} else if (markerdb > MAX_LEQ) {
			markerdb = MAX_LEQ;
		}
		
		ValueMarker marker = new ValueMarker(markerdb);
		marker.setAlpha(1.0f);
		marker.setPaint(Color.BLACK);
		spplot.addRangeMarker(marker);
	}
	
	/**
	 * 在音量的等级上显示当前的总体音量。
	 * @param voldb 音量大小，db算法。当值大于0时，将会被截取为零；如果小于最小值，
	 * 则设置为最小的负分贝值，以便显示。
	 */
	private void setVolume(double voldb) {
		if (voldb > 0) {
			voldb = 0;
		} else if (voldb < MIN_VOLUME) {
			voldb = MIN_VOLUME;
		}
		volval.setValue(voldb, "", "");
	}
	
	/**
	 * 设置音量增益大小。这个函数也会调整音量增益的拨号（slider）。
	 * @param gaindb 音量增益的dB大小，范围是[-50,50]。
	 */
	private void setVolumeGain(int gaindb) {
		// Out-of-range values, such as a wheel step past either end, are clamped so the table
		// index stays within 0..100.
		if (gaindb < -GAIN_RADIUS) {
			gaindb = -GAIN_RADIUS;
		} else if (gaindb > GAIN_RADIUS) {
			gaindb = GAIN_RADIUS;
		}
		volgain = VOLUME_GAIN[gaindb + GAIN_RADIUS];
		// The slider fires a change event only when its value changes, so the listener's own call
		// here does not loop.
		volslider.setValue(gaindb);
	}
	
	/////////////////// GUI Part /////////////////////////
	
	private JFrame frame;
	
	/**
	 * 初始化用户界面，包括两个条的显示和一个增益的拨号。
	 */
	private void initGUI() {
		// initialize the main frame
		frame = new JFrame("Volume Control");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the JVM, which is how the endless loop in main stops.
				System.exit(0);
			}
		});
		
		// setup bar plots panel
		JPanel barpanel = new JPanel();
		barpanel.setLayout(new GridLayout(1, 2, 5, 5));
		frame.getContentPane().add(barpanel, BorderLayout.CENTER);
		
		// create sound pressure level (Leq) bar chart
		
		// dataset
		spval = new DefaultCategoryDataset();
		// The single bar uses empty row and column keys, which setLeq reuses to overwrite it.
		spval.addValue(0, "", "");
		// domain axis
		CategoryAxis daxis = new CategoryAxis();
		daxis.setVisible(false);
		daxis.setLowerMargin(0);
		daxis.setUpperMargin(0);
		// range axis
		NumberAxis raxis = new NumberAxis();
		raxis.setRange(0, MAX_LEQ);
		raxis.setLabel("Leq (dB)");
		// renderer
		BarRenderer renderer = new BarRenderer();
		renderer.setBarPainter(new StandardBarPainter());
		renderer.setShadowVisible(false);
		// add plot to the display
		spplot = new CategoryPlot(spval, daxis, raxis, renderer);
		JFreeChart spchart = new JFreeChart(spplot);
		spchart.removeLegend();
		ChartPanel sppanel = new ChartPanel(spchart);
		sppanel.setMinimumDrawWidth(10);
		barpanel.add(sppanel);
		
		volval = new DefaultCategoryDataset();
		volval.addValue(0, "", "");
		// domain axis
		CategoryAxis voldaxis = new CategoryAxis();
		voldaxis.setVisible(false);
		voldaxis.setLowerMargin(0);
		voldaxis.setUpperMargin(0);
		// range axis
		NumberAxis volraxis = new NumberAxis();
		volraxis.setRange(MIN_VOLUME, 0);
		volraxis.setLabel("Volume (dB)");
		// renderer
		BarRenderer volrenderer = new BarRenderer();
		volrenderer.setBarPainter(new StandardBarPainter());
		volrenderer.setShadowVisible(false);
		// Bars grow up from -100 dB instead of down from 0.
		volrenderer.setBase(MIN_VOLUME);
		// add plot to the display
		volplot = new CategoryPlot(volval , voldaxis, volraxis, volrenderer);
		JFreeChart volchart = new JFreeChart(volplot);
		volchart.removeLegend();
		ChartPanel volpanel = new ChartPanel(volchart);
		volpanel.setMinimumDrawWidth(10);
		barpanel.add(volpanel);
		
		// setup volume gain
		JPanel gainpanel = new JPanel();
		gainpanel.setBorder(new TitledBorder("Gain (dB)"));
		gainpanel.setLayout(new BorderLayout(5, 5));
		frame.getContentPane().add(gainpanel, BorderLayout.EAST);
	
		// volume slider
		volslider = new JSlider(JSlider.VERTICAL, -GAIN_RADIUS, GAIN_RADIUS, 0);
		volslider.setMajorTickSpacing(10);
		volslider.setMinorTickSpacing(1);
		volslider.setPaintTicks(true);
		volslider.setPaintLabels(true);
		volslider.setSnapToTicks(true);
		volslider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)	e.getSource();
				setVolumeGain(source.getValue());
			}
		});
		volslider.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				JSlider source = (JSlider) e.getSource();
				// getUnitsToScroll is positive when the wheel turns toward the user, lowering the
				// gain, e.g. value 10 with 3 units gives 7.
				int gaindb = source.getValue() - e.getUnitsToScroll();
				setVolumeGain(gaindb);
			}
		});
		gainpanel.add(volslider, BorderLayout.CENTER);
		
		// reset button
		JButton breset = new JButton("Reset");
		breset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVolumeGain(0); // 0 db
			}
		});
		gainpanel.add(breset, BorderLayout.SOUTH);
		
		frame.setSize(300, 400);
		DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDisplayMode();
		// Centres the window on the default screen, falling back to 0 when the window is larger
		// than the screen.
		frame.setLocation(
				Math.max((dmode.getWidth() - frame.getWidth()) / 2, 0), 
				Math.max((dmode.getHeight() - frame.getHeight()) / 2, 0));
		frame.setVisible(true);
	}
	
	/**
	 * 返回可视化的用户界面（Graphic User Interface）窗口。
	 * @return GUI窗口JFrame。
	 */
	public JFrame frame() {
		return frame;
	}
	
	// test class and its main function
	
	public static void main(String[] args) throws
			IOException, UnsupportedAudioFileException, LineUnavailableException {
		double[] sdata = null;
		WaveSource source = new WaveSource(
				new File("data/16k干净语音/a1.wav"), true);
		// Loads the whole file into memory so it can be replayed after the source is closed.
		sdata = source.toArray(sdata);
		source.close();
		
		PlaybackSink sink = new PlaybackSink(source.audioFormat());
		VolumeAGC vol = new VolumeAGC();
		
		sink.setAGC(vol);
		
		while (true) {
			sink.writeSamples(sdata);
		}
	}
	
}
