/*
 * Swing window that draws one bar per microphone with JFreeChart. It colours each bar by the
 * pass/fail result of its own ModuleTest, shows the mean, median and standard deviation of the
 * latest powers, and lets the user edit params.amp_devth. The constructor builds and shows the
 * window at once. setMicPowerDB is the only update path, and the chart, flags and label change
 * only on the event thread. The internal ModuleTest is never bound to a source; it supplies
 * numMics and checkMicPowerDB.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.blas.BLAS;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 模块测试图形用户界面。
 */


public class ModuleTestGUI extends JFrame {

	private static final long serialVersionUID = 7522875305447797869L;

	/**
	 * The value axis is fixed from 0 to this value and does not rescale to the data.
	 */
	private static final double MAX_POWDB = 100;
	private static final Paint[] PAINT = ChartColor.createDefaultPaintArray();
	/**
	 * Passed and failed bars take two fixed entries of JFreeChart's default paint sequence.
	 */
	private static final Paint PAINT_PASSED = PAINT[2];
	private static final Paint PAINT_FAILED = PAINT[0];
	
	private static final DecimalFormat FMT_DOUBLE = new DecimalFormat("0.00");
	
	private ModuleTestParams params;
	private ModuleTest test;
	
	private DefaultCategoryDataset dspowdb;
	private MicPowerDBBarRenderer rendererpowdb;
	private CategoryPlot plotpowdb;

	private JLabel lstat;

	public ModuleTestGUI(ModuleTestParams params) {
		super("远岚科技前端模组测试工具");
		this.params = params;
		// This must be assigned before initGUI, which sizes the dataset and the renderer's flags
		// from test.numMics. params is shared, so threshold edits reach every holder of the same
		// object on their next check.
		this.test = new ModuleTest(params);
		initGUI();
	}

	private void initGUI() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole process, including any thread still reading
				// blocks.
				System.exit(0);
			}
		});
		setLayout(new BorderLayout(5,5));
		
		// 居中区域
		final JPanel pcenter = new JPanel();
		pcenter.setLayout(new BorderLayout(5,5));
		getContentPane().add(pcenter, BorderLayout.CENTER);
		
		// 功率分布直方图
		final JPanel ppow = new JPanel();
		ppow.setLayout(new BorderLayout(5,5));
		pcenter.add(ppow, BorderLayout.CENTER);
		
		dspowdb = new DefaultCategoryDataset();
		for(int m = 0; m < test.numMics(); m++) {
			// One unnamed row with columns "Mic 0", "Mic 1", and so on; setMicPowerDB updates
			// values by these same keys, so the two must match.
			dspowdb.addValue(0.0, "", "Mic " + m);
		}
		
		final CategoryAxis daxis = new CategoryAxis();
		
		final NumberAxis raxis = new NumberAxis();
		raxis.setRange(0, MAX_POWDB);
		raxis.setLabel("麦克风信号功率（dB）");
		
		rendererpowdb = new MicPowerDBBarRenderer();
		plotpowdb = new CategoryPlot(dspowdb, daxis, raxis, rendererpowdb);
		
		final JFreeChart spchart = new JFreeChart(plotpowdb);
		spchart.removeLegend();
		
		final ChartPanel sppanel = new ChartPanel(spchart);
		sppanel.setMinimumDrawWidth(10);
		ppow.add(sppanel, BorderLayout.CENTER);
		
		// 下方的控制台
		
		final JPanel pctrl = new JPanel();
		pctrl.setLayout(new GridLayout(1,2,5,5));
		ppow.add(pctrl, BorderLayout.SOUTH);
		
		// 左侧显示统计数据
		final JPanel pstat = new JPanel();
		pstat.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		pctrl.add(pstat);
		lstat = new JLabel("均值 = , 中值 = , 标准差 = ");
		pstat.add(lstat);
		
		// 右侧
		
		final JPanel pdevth = new JPanel();
		pdevth.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		pctrl.add(pdevth);
		
		final JLabel ldevth = new JLabel("偏差范围阀值：");
		pdevth.add(ldevth);
		
		final JTextField tfdevth = new JTextField(5);
		tfdevth.setText(FMT_DOUBLE.format(params.amp_devth));
		tfdevth.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Only Enter commits the text. Unparsable text keeps the previous threshold, and
				// in either case the field is rewritten with two decimals, so "3" shows as "3.00".
				if (e.getKeyChar() == '\r' || e.getKeyChar() == '\n') {
					final JTextField tf = (JTextField) e.getSource();
					double value;
					try {
						value = Double.parseDouble(tf.getText());
						params.amp_devth = value;
					} catch (final NumberFormatException ex) {
						value = params.amp_devth;
					}
					tf.setText(FMT_DOUBLE.format(value));
				}
			}
			
		});
		pdevth.add(tfdevth);
		
		// pack & center
		
		pack();
		final DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDisplayMode();
		// Centres the window on the default screen, clamped to 0 when the window is larger than
		// the screen.
		setLocation(Math.max((dmode.getWidth() - getWidth()) / 2, 0), Math.max((dmode.getHeight() - getHeight()) / 2, 0));
		setVisible(true);
	}

	public void setMicPowerDB(final double[] powdb) {
		// Reading threads call this on every block; the chart is changed on the event thread,
		// while they wait, as they refill powdb for the next block.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						setMicPowerDB(powdb);
					}
				});
			} catch (InterruptedException e) {
				// The interrupt flag is restored and this call returns without an update.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				// Exceptions thrown by the update on the event thread are rethrown unchecked on
				// the calling thread.
				throw new RuntimeException(e.getCause());
			}
			return;
		}
		// Notifications are off while the values change, so the chart redraws once when they are
		// switched back on.
		dspowdb.setNotify(false);
		// The flags are written into the renderer's own array, which getItemPaint reads when the
		// chart redraws.
		test.checkMicPowerDB(powdb, rendererpowdb.passFlag());
		for(int m = 0; m < test.numMics(); m++) {
			dspowdb.setValue(powdb[m], "", "Mic " + m);
		}
		dspowdb.setNotify(true);

		double stddev = 0;
		final double mean = BLAS.mean(powdb);
		
		for (int i = 0; i < powdb.length; i++) {
			final double temp = powdb[i] - mean;
			stddev += temp * temp;
		}
		// Population deviation (divides by n, not n - 1).
		stddev = Math.sqrt(stddev / powdb.length);

		// A sorted copy is used so the caller's array, whose indices match the bars, keeps its
		// order; the median follows the same length/2 rule as ModuleTest.
		final double[] bakup = new double[powdb.length];
		System.arraycopy(powdb, 0, bakup, 0, powdb.length);
		Arrays.sort(bakup);
		final double median = bakup[bakup.length / 2];

		lstat.setText("均值 = " + FMT_DOUBLE.format(mean) + ", 中值 = " + FMT_DOUBLE.format(median) + ", 标准差 = " + FMT_DOUBLE.format(stddev));
	}

	// ********** private classes ********** //

	private class MicLabelGenerator extends StandardCategoryItemLabelGenerator {

		private static final long serialVersionUID = -8696340898800812354L;

		@Override
		public String generateLabel(final CategoryDataset dataset, final int series, final int category) {
			// Bar labels show the bar's value with two decimals.
			return FMT_DOUBLE.format(dataset.getValue(series, category).doubleValue());
		}

	}

	private class MicPowerDBBarRenderer extends BarRenderer {

		private static final long serialVersionUID = -7417549116326972010L;

		private boolean[] passflag;

		public MicPowerDBBarRenderer() {
			this.setBarPainter(new StandardBarPainter());
			this.setShadowVisible(false);
			setBaseItemLabelGenerator(new MicLabelGenerator());
			setBaseItemLabelsVisible(true);

			// Uses the outer test, which is why that field must be set before initGUI creates this
			// renderer.
			passflag = new boolean[test.numMics()];
		}

		public boolean[] passFlag() {
			return passflag;
		}
		
		@Override
		public Paint getItemPaint(final int row, final int column) {
			// Columns were added in microphone order, so the column index is the microphone index.
			if (passflag[column]) {
				return PAINT_PASSED;
			} else {
				return PAINT_FAILED;
			}
		}

	}

	
	// ********** for unit test ********** //
	
	
	public static void main(String[] args) {
		// Sample data in which index 4 lies 72.39 dB above the median of 10.95, so its bar is
		// drawn as failed unless amp_devth is at least that; it needs a default nummics of at
		// least 7.
		ModuleTestParams params = new ModuleTestParams();
		ModuleTestGUI gui = new ModuleTestGUI(params);
		double[] powdb = new double[params.nummics];
		powdb[0] = 10.95;
		powdb[1] = 10.771245;
		powdb[2] = 11.4315614;
		powdb[3] = 10.0;
		powdb[4] = 83.34312;
		powdb[5] = 10.0;
		powdb[6] = 12.43111;
		gui.setMicPowerDB(powdb);
	}
}
