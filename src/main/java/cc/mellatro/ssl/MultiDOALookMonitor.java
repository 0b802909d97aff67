/*
 * Shows a window with a circular dial and a table of direction-of-arrival angles, each with its
 * own coloured pointer, plus a grey "look" pointer that the user can drag with the mouse. Callers
 * set, read and remove DOA values by small integer id. Each value is wrapped by DOASpectrum.doaMod
 * and stored in a JFreeChart value dataset, and the matching table row is refreshed. Public
 * mutators, the table model's getters and renderer, and the dial's draw all synchronize on the
 * monitor instance, so painting never interleaves with an update. Look changes are passed on to
 * registered LookDirectionListeners.
 */
package cc.mellatro.ssl;

import cc.mellatro.array.CartesianPoint;
import cc.mellatro.array.SphericalPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * Dataset indices 0 to MAX_NUM_DOAS - 1 belong to DOA pointers, and index MAX_NUM_DOAS belongs to
 * the look pin, so the two never collide. The palette length caps how many DOAs can be shown at
 * once.
 */
public class MultiDOALookMonitor extends JFrame {

	private static final long serialVersionUID = 3323764744370889023L;

	/* DOA指针和表格文字所用的颜色数组 */
	private static final Paint[] PAINT = ChartColor.createDefaultPaintArray();

	/* look指针和表格文字的颜色 */
	private static final Color LOOK_PAINT = Color.GRAY;

	/* 表格数值输出格式 */
	private static final DecimalFormat DOA_FORMAT = new DecimalFormat("0.0");

	/* 界面最多可以同时显示的DOA数目 */
	private static final int MAX_NUM_DOAS = PAINT.length;

	// 扇形界面
	private ConcurrentDialPlot dialplot;

	// 图表界面
	private JFreeChart chart;

	// 使用的图表面板
	private ChartPanel chartpanel;

	// DOAINFO表格集合
	private Map<Integer, DOAInfo> doamap = new HashMap<>();

	// look方向数据
	private DefaultValueDataset look;

	// 表格数据（DOA和look信息）
	private DOATableModel tablemodel;

	// 自定义Look事件的监听器
	private Set<LookDirectionListener> lookls = new HashSet<>();

	// 时间戳显示界面（00:00:00.000 形式）
	private JLabel ltime;

	// 时间戳的各个单位的格式
	private Format hmsformat = new DecimalFormat("00");
	/**
	 * Zero-padded unit formats: 5 prints as "05" under the two-digit form and "005" under the
	 * three-digit form, and wider values are printed in full.
	 */
	private Format msformat = new DecimalFormat("000");

	/**
	 * 构造函数
	 */
	public MultiDOALookMonitor() {
		// Building the frame also lays it out, centres it and makes it visible, so a new instance
		// appears on screen at once.
		super("DOA & Look Monitor");

		/* 图形化界面初始化 */
		initGUI();
	}

	/**
	 * 图形化界面的初始化
	 */
	private void initGUI() {

		// 添加关闭窗口的监听器
		addWindowListener(new WindowAdapter() {

			// Closing the window ends the whole JVM, including any thread still feeding values.
			@Override
			public void windowClosing(WindowEvent e) {

				// 退出程序
				System.exit(0);
			}
		});

		// 设置窗口布局
		getContentPane().setLayout(new BorderLayout(5, 5));

		/* 生成表盘界面 */
		dialplot = new ConcurrentDialPlot();

		/* 向表盘传入look参数 */
		// look数据初始值为0，使用数据集索引MAX_NUM_DOAS
		look = new DefaultValueDataset(0.0);

		// 将传入的数据填入界面
		dialplot.setDataset(MAX_NUM_DOAS, look);

		/* 针对表盘界面背景进行设计 */
		// 设置单色边框
		StandardDialFrame simpledialframe = new StandardDialFrame();

		// 设置边框颜色属性
		simpledialframe.setBackgroundPaint(Color.LIGHT_GRAY);
		simpledialframe.setForegroundPaint(Color.DARK_GRAY);

		// 将设置好边框样式的界面放入绘图组件中
		dialplot.setDialFrame(simpledialframe);

		// 设置放入的样式为白色
		DialBackground dialbackground = new DialBackground(Color.WHITE);

		// 将设置好颜色的样式改为纵向
		dialbackground
				.setGradientPaintTransformer(new StandardGradientPaintTransformer(
						GradientPaintTransformType.VERTICAL));

		// 将设置好样式的background放入绘图pane中
		dialplot.setBackground(dialbackground);

		/* 刻度盘设置 */
		// 刻度范围为-180~179，起始角度90°，跨度360°
		// 主刻度间隔为10，每个间隔9个次刻度
		StandardDialScale standarddialscale = new StandardDialScale(-180D,
				179D, 90D, 360D, 10D, 9);

		// 设置刻度半径
		standarddialscale.setTickRadius(0.90D);

		// 设置刻度
		standarddialscale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14));
		standarddialscale.setTickLabelPaint(Color.BLACK);
		// Tick labels show whole degrees with no decimal part.
		standarddialscale.setTickLabelFormatter(new DecimalFormat("0"));
		dialplot.addScale(0, standarddialscale);

		/* 添加指针 */
		addOrUpdateLookPin();

		/* 表盘中心盖设置 */
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.08D);
		dialplot.setCap(dialcap);

		/* 绘图图例设置 */
		chart = new JFreeChart(dialplot);

		/* 绘图面板设置 */
		// 设置绘图面板
		chartpanel = new ChartPanel(chart);

		// 添加鼠标拖曳设置
		chartpanel.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(MouseEvent e) {

				// 将鼠标位置平移到面板中心
				// 在XY坐标轴中的坐标
				double x = e.getY() - chartpanel.getHeight() / 2;
				// Integer division halves the panel size. For a 600x600 panel, a drag at screen
				// (400, 100) gives x = 100 - 300 = -200 and y = 400 - 300 = 100: screen rows
				// become x and columns become y before the azimuth is taken.
				double y = e.getX() - chartpanel.getWidth() / 2;

				// 根据坐标确定角度并设置
				SphericalPoint q = new SphericalPoint(new CartesianPoint(x, y,
						0D));
				// Dragging goes through setLookDirection, so wrapping, the no-change check, the
				// table refresh and listener events all apply here too, on the Swing event thread.
				setLookDirection(q.getAzimuth());
			}
		});

		// 面板尺寸设置
		chartpanel.setPreferredSize(new Dimension(600, 600));

		// 界面设置，包括扇形的绘图界面和时间戳
		JPanel pct = new JPanel();
		pct.setLayout(new BorderLayout(5, 5));
		getContentPane().add(pct, BorderLayout.CENTER);
		pct.add(chartpanel, BorderLayout.CENTER);

		// 添加时间戳显示界面
		ltime = new JLabel(" Time: ");
		pct.add(ltime, BorderLayout.SOUTH);

		// 图形界面设置
		JPanel pt = new JPanel();
		pt.setLayout(new BorderLayout(5, 5));
		pt.setBorder(new TitledBorder("DOA Table"));

		// 添加图形界面
		getContentPane().add(pt, BorderLayout.EAST);

		// 添加表格数据集
		tablemodel = new DOATableModel();

		// 将表格数据集放入table
		JTable doatable = new JTable(tablemodel);
		// The model doubles as renderer for String cells, which covers every column because
		// getColumnClass always answers String.class.
		doatable.setBackground(chartpanel.getBackground());
		doatable.setDefaultRenderer(String.class, tablemodel);
		// A row height of 45 leaves room for the 32-point labels the model renders.
		doatable.setRowHeight(45);
		JScrollPane doascroll = new JScrollPane(doatable);
		doascroll.setPreferredSize(new Dimension(220, 100));
		pt.add(doascroll, BorderLayout.CENTER);

		// 图形界面打包
		pack();

		// 获取当前可用的显示模式
		DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDisplayMode();

		// 设置位置
		setLocation(Math.max((dmode.getWidth() - getWidth()) / 2, 0),
				Math.max((dmode.getHeight() - getHeight()) / 2, 0));

		// 设置可见性
		setVisible(true);
	}

	/**
	 * 返回绘图面板
	 * 
	 * @return
	 */
	public ChartPanel chartPanel() {
		// Hands out the live panel, not a copy.
		return chartpanel;
	}

	/**
	 * 添加look指针，已存在时重新添加已有指针
	 */
	private void addOrUpdateLookPin() {

		// 查找已有的look指针
		// An existing look pin is reused, so hiding and showing it keeps the radius and paint set
		// on first creation.
		DialPointer pin = dialplot.getPointerForDataset(MAX_NUM_DOAS);
		// With no pointer registered for the look dataset, a new pin is built with radius 0.6 and
		// grey paint, shorter than the 0.75 DOA pointers. addPointer then attaches it.
		if (pin == null) {
			pin = new DialPointer.Pin(MAX_NUM_DOAS);
			pin.setRadius(0.6D);
			((DialPointer.Pin) pin).setPaint(LOOK_PAINT);
		}

		// 将指针添加到表盘
		dialplot.addPointer(pin);
	}

	/**
	 * 添加doa指针，指针中为doainfo
	 * 
	 * @param id
	 * @param doa
	 */
	private void addDOA(int id, double doa) {
		if (doamap.containsKey(id)) {
			return;
		}

		// Ids at or above MAX_NUM_DOAS are dropped silently: they would fall outside the palette
		// and the table's preallocated rows, or reach the look pin's dataset index.
		if (id >= MAX_NUM_DOAS) {
			return;
		}

		// 将doa数据添加到doainfo中
		DOAInfo doainfo = new DOAInfo(id, doa);

		// 向doahashmap中的doamap添加存入doainfo数据
		doamap.put(id, doainfo);

		// 向dialplot中添加doainfo数据
		dialplot.setDataset(id, doainfo.doads);
		// The pointer is built for the same index as the dataset and goes in as a layer, so
		// removeDOA takes it out with removeLayer rather than removePointer.
		dialplot.addLayer(doainfo.pointer);

		// 将dia设置更新到tablemodel中
		tablemodel.addDOA(id);
	}

	/**
	 * 删除doa指针，利用其id来删除指针集合中对应的doa指针和盘中的doa标记
	 * 
	 * @param id
	 * @return 被删除指针的doa数值，不存在时返回NaN
	 */
	public synchronized double removeDOA(int id) {

		// 检测指针集合中是否有此id的doa指针
		DOAInfo doainfo = doamap.remove(id);
		// An unknown id changes nothing and reports NaN, which callers can test with Double.isNaN.
		if (doainfo == null) {
			return Double.NaN;
		}

		// 将回收的doa指针从dial盘中去除
		dialplot.removeLayer(doainfo.pointer);

		// 将回收的doa指针选择记录从table中去除
		tablemodel.removeDOA(id);

		// 返回被删除指针的doa数值
		return doainfo.doads.getValue().doubleValue();
	}

	/**
	 * 回收记录在doa集合中的所有doa指针
	 */
	public synchronized void removeDOAs() {
		// The keys are copied first because removeDOA deletes from doamap; iterating the live key
		// set would fail after the first removal.
		Set<Integer> keyset = new HashSet<>(doamap.keySet());

		for (Integer id : keyset) {
			removeDOA(id);
		}
	}

	/**
	 * 返回指定指针中记录的doa数值
	 * 
	 * @param id
	 * @return
	 */
	public synchronized double getDOA(int id) {
		DOAInfo doainfo = doamap.get(id);
		if (doainfo == null) {
			return Double.NaN;
		}
		// This is the value after wrapping, which may differ from what was passed to setDOA.
		return doainfo.doads.getValue().doubleValue();
	}

	/**
	 * 设置指定指针的doa数值，指针不存在时添加
	 * 
	 * @param id
	 * @param doa
	 */
	public synchronized void setDOA(int id, double doa) {
		// A new id goes through addDOA, which ignores out-of-range ids. A known id gets its
		// wrapped value, and only its own table row is refreshed.
		DOAInfo doainfo = doamap.get(id);
		if (doainfo == null) {
			addDOA(id, doa);
		} else {
			doainfo.doads.setValue(DOASpectrum.doaMod(doa));
			tablemodel.updateDOA(id);
		}
	}

	/**
	 * 添加自定义look事件监听器
	 * 
	 * @param listener
	 */
	public void addLookDirectionListener(LookDirectionListener listener) {
		lookls.add(listener);
	}

	/**
	 * 自定义look事件移除
	 * 
	 * @param listener
	 * @return
	 */
	public boolean removeLookDirectionListener(LookDirectionListener listener) {
		return lookls.remove(listener);
	}

	/**
	 * 返回look角度
	 * 
	 * @return
	 */
	public synchronized double getLookDirection() {
		return look.getValue().doubleValue();
	}

	/**
	 * 设置look方向，并传递look事件
	 * 
	 * @param look
	 */
	public synchronized void setLookDirection(double look) {
		// An unchanged angle returns early, so listeners are notified only on a real change. The
		// input is wrapped first, so one equal to the stored value modulo 360 is unchanged.
		look = DOASpectrum.doaMod(look);
		if (this.look.getValue().doubleValue() == look) {
			return;
		}

		this.look.setValue(look);
		tablemodel.updateLookDirection();

		// The event carries the wrapped value stored in the dataset.
		LookDirectionEvent e = new LookDirectionEvent(look);
		// Listeners run on the calling thread while the monitor lock is held. They are kept in a
		// HashSet, so their order is unspecified.
		for (LookDirectionListener l : lookls) {
			l.lookDirectionChanged(e);
		}
	}

	/**
	 * 设置look指针的可见性
	 * 
	 * @param visible
	 */
	public synchronized void setLookPinVisible(boolean visible) {

		// 暂存指针
		// 绘图对象中获取dial指针
		DialPointer pin = dialplot.getPointerForDataset(MAX_NUM_DOAS);

		// 可见性
		if (visible) {
			// Showing adds a pin only when none is attached. Hiding removes the attached pin by
			// its index in the plot's pointer list.
			if (pin == null)
				addOrUpdateLookPin();
		} else {
			if (pin != null)
				dialplot.removePointer(dialplot.getPointerIndex(pin));
		}
	}

	/**
	 * 默认时间戳设置
	 * 
	 * @param t
	 */
	public void setFrameTime(long t) {
		// t is split into hours, minutes, seconds and milliseconds. For example, 3723004 gives h =
		// 1, then 123004 gives m = 2, then 3004 gives s = 3 and 4 ms left, shown as
		// "01:02:03.004". Hours do not wrap at 24.
		long h = t / 3600000L;
		t %= 3600000L;
		long m = t / 60000L;
		t %= 60000L;
		long s = t / 1000L;
		t %= 1000L;
		ltime.setText(" Time: " + hmsformat.format(h) + ":" + hmsformat.format(m) + ":"
				+ hmsformat.format(s) + "." + msformat.format(t));
	}

	/**
	 * Pairs a DOA's value dataset with its dial pointer. The pointer's colour PAINT[id] matches
	 * that id's table labels.
	 */
	private class DOAInfo implements Serializable {

		private static final long serialVersionUID = -8944859554703034721L;

		DefaultValueDataset doads;

		DialPointer.Pointer pointer;

		/**
		 * 记录doa数值数据集和对应的表盘指针
		 * 
		 * @param id
		 * @param doa
		 */
		public DOAInfo(int id, double doa) {
			doads = new DefaultValueDataset(DOASpectrum.doaMod(doa));
			pointer = new DialPointer.Pointer(id);
			pointer.setRadius(0.75D);
			pointer.setFillPaint(PAINT[id]);
		}
	}

	/**
	 * 记录table中的行，存储信息包括doaid,namelabel和valuelabel
	 * 
	 */
	private class RowModel implements Serializable {

		private static final long serialVersionUID = -6480227178994008360L;

		// 记录doa收到的标签
		private int doaid;
		// 显示doa名称的标签
		private JLabel namelabel;
		// 记录doa对应的数值
		private JLabel valuelabel;

		/**
		 * 每个table插入一行数据，数据格式为doaid和指针所产生的两个label
		 * 
		 * @param doaid
		 * @param namelabel
		 * @param valuelabel
		 */
		public RowModel(int doaid, JLabel namelabel, JLabel valuelabel) {
			this.doaid = doaid;
			this.namelabel = namelabel;
			this.valuelabel = valuelabel;
		}

		/**
		 * 设置两个RowModel对象相同的判断依据，本类中认为其doaid相同即为相同对象
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (this == o) {
				return true;
			}
			// Rows are equal when their doaid matches, and hashCode uses the same field, so the
			// two stay consistent. The cast assumes the other object is a RowModel.
			RowModel r = (RowModel) o;
			if (doaid == r.doaid) {
				return true;
			}
			return false;
		}

		/**
		 * 返回RowModel对象的哈希码
		 */
		@Override
		public int hashCode() {
			return Integer.valueOf(doaid).hashCode();
		}
	}

	/**
	 * Row 0 is always the look row; DOA rows follow in the order they were added. Removing a row
	 * shifts the later ones up, which is why row indices are looked up each time rather than
	 * stored.
	 */
	private class DOATableModel implements Serializable, TableModel,
			TableCellRenderer {

		private static final long serialVersionUID = -7057805013474602026L;

		// 本doa表格的监听器
		private Set<TableModelListener> listener = new HashSet<TableModelListener>();

		// 记录doa条目
		private RowModel[] doaentries;

		// 记录每个doa指针的rowmodel
		private Map<Integer, RowModel> id2row = new HashMap<>();

		// 表格中的行
		private List<RowModel> rows = new ArrayList<>(MAX_NUM_DOAS + 1);

		public DOATableModel() {
			Font font = new Font("Dialog", Font.PLAIN, 32);

			// 记录doa数组
			doaentries = new RowModel[MAX_NUM_DOAS];
			for (int i = 0; i < doaentries.length; i++) {
				JLabel name = new JLabel();
				name.setFont(font);
				name.setForeground((Color) PAINT[i]);
				JLabel value = new JLabel();
				value.setFont(font);
				value.setForeground((Color) PAINT[i]);
				doaentries[i] = new RowModel(i, name, value);
			}

			// 记录look值
			JLabel name = new JLabel();
			name.setFont(font);
			name.setForeground(LOOK_PAINT);
			JLabel value = new JLabel();
			value.setFont(font);
			value.setForeground(LOOK_PAINT);
			// The look row uses id -1 and is added first. getValueAt relies on it sitting at index
			// 0.
			RowModel row = new RowModel(-1, name, value);
			rows.add(row);
			id2row.put(-1, row);
		}

		/**
		 * 添加doa数据到table中
		 * 
		 * @param doaid
		 */
		public void addDOA(int doaid) {
			if (id2row.containsKey(doaid)) {
				return;
			}

			RowModel row = doaentries[doaid];
			id2row.put(doaid, row);
			rows.add(row);

			// The new row is appended, so its index is the last one, size() - 1.
			TableModelEvent e = new TableModelEvent(this, rows.size() - 1,
					rows.size() - 1, TableModelEvent.ALL_COLUMNS,
					TableModelEvent.INSERT);

			for (TableModelListener l : listener) {
				l.tableChanged(e);
			}
		}

		/**
		 * 获取指定行在表格中的序号
		 * 
		 * @param row
		 * @return
		 */
		public int rowIndex(RowModel row) {
			int idx = -1;

			if (row == null) {
				return -1;
			}

			// A linear search by doaid, which is cheap because the list holds at most MAX_NUM_DOAS
			// + 1 rows.
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).equals(row)) {
					idx = i;
					break;
				}
			}

			return idx;
		}

		/**
		 * 回收指定条目的doa源
		 * 
		 * @param doaid
		 */
		public void removeDOA(int doaid) {
			RowModel row = id2row.remove(doaid);
			if (row == null) {
				return;
			}

			int rowidx = rowIndex(row);
			if (rowidx < 0) {
				return;
			}

			// The DELETE event reports the index the row had before removal.
			rows.remove(rowidx);

			TableModelEvent e = new TableModelEvent(this, rowidx, rowidx,
					TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);

			for (TableModelListener l : listener) {
				l.tableChanged(e);
			}
		}

		/**
		 * 对table内的look数值修改
		 */
		public void updateLookDirection() {

			// Only column 1 of row 0, the look value cell, is marked changed.
			TableModelEvent e = new TableModelEvent(this, 0, 0, 1);

			for (TableModelListener l : listener) {
				l.tableChanged(e);
			}
		}

		/**
		 * 修改指定id的doa数值到table中
		 * 
		 * @param doaid
		 */
		public void updateDOA(int doaid) {
			RowModel row = id2row.get(doaid);
			if (row == null) {
				return;
			}

			int rowidx = rowIndex(row);
			if (rowidx < 0) {
				return;
			}

			TableModelEvent e = new TableModelEvent(this, rowidx, rowidx, 1);

			for (TableModelListener l : listener) {
				l.tableChanged(e);
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Runs under the monitor lock so rows cannot shrink between the size check and the
			// get.
			synchronized (MultiDOALookMonitor.this) {
				JLabel entry = null;

				if (row >= rows.size()) {
					return null;
				}

				RowModel r = rows.get(row);

				switch (column) {
				case 0:
					entry = r.namelabel;
					break;
				case 1:
					entry = r.valuelabel;
					break;
				default:
					entry = null;
				}

				// The shared row label is reused for every paint of that cell. A leading space
				// pads the text, and a null value shows as a single space.
				if (entry != null) {
					if (value == null) {
						entry.setText(" ");
					} else {
						entry.setText(" " + value.toString());
					}
				}

				return entry;
			}
		}

		@Override
		public int getRowCount() {
			synchronized (MultiDOALookMonitor.this) {
				return rows.size();
			}
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "ID";
			case 1:
				return "DOA (Degree)";
			default:
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			synchronized (MultiDOALookMonitor.this) {
				// Row 0 is answered straight from the look dataset rather than from its RowModel.
				if (rowIndex == 0) {
				
					switch (columnIndex) {
					case 0:
						return "Look";
					case 1:
						return DOA_FORMAT.format(look.getValue().doubleValue());
					default:
						return null;
					}
				}

				if (rowIndex >= rows.size()) {
					return null;
				}
			
				RowModel row = rows.get(rowIndex);

				switch (columnIndex) {
				case 0:
					return Integer.toString(row.doaid);
				case 1: {
					// The id column still reads correctly, but the value cell is left empty if
					// doamap no longer holds the id.
					DOAInfo doainfo = doamap.get(row.doaid);
					if (doainfo == null) {
						return null;
					}
					return DOA_FORMAT
							.format(doainfo.doads.getValue().doubleValue());
				}
				default:
					return null;
				}
			}
		}

		/**
		 * Intentionally empty: isCellEditable returns false for every cell, so the table never
		 * writes back.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			listener.add(l);
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listener.remove(l);
		}
	}

	private class ConcurrentDialPlot extends DialPlot {

		private static final long serialVersionUID = -3859454683710545849L;

		@Override
		public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
				PlotState parentState, PlotRenderingInfo info) {
			// Painting takes the same lock as the mutators, so a frame never mixes old and new
			// datasets or layers.
			synchronized (MultiDOALookMonitor.this) {
				super.draw(g2, area, anchor, parentState, info);
			}
		}
	}

	/**
	 * A demo: it hides the look pin, shows DOAs 0, 1 and 2, then sweeps DOA 2 one degree every 50
	 * ms.
	 */
	public static void main(String[] args) throws IOException {

		/* 局部变量定义 */
		double doaval = 0D;
		boolean pinvisible = false;

		/* DOA初始化赋值 */
		MultiDOALookMonitor monitor = new MultiDOALookMonitor();
		monitor.setLookPinVisible(pinvisible);
		pinvisible = !pinvisible;

		/* 手动输入模拟值 */
		monitor.setDOA(0, 10D);
		monitor.setDOA(1, 70D);
		monitor.setDOA(2, 170D);

		while (true) {

			/* 数值循环输入测试 */
			monitor.setDOA(2, doaval++ % 360D);
			// doaval is passed before incrementing and then reduced mod 360. After the value 359
			// it returns to 0, so the sweep repeats.
			doaval %= 360D;

			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}

			// This is reached once per 360-step cycle, after DOA 2 was set to 49.
			if (doaval == 50D) {
				monitor.removeDOA(1);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				// DOA 1 comes back at -100, passed through doaMod. The look pin then flips
				// visibility, so it shows on one cycle and hides on the next.
				monitor.setDOA(1, -100D);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				monitor.setLookPinVisible(pinvisible);
				pinvisible = !pinvisible;
			}
		}
	}
}
