package cc.mellatro.demo.flow;

import cc.mellatro.array.CartesianPoint;
import cc.mellatro.array.SphericalPoint;
import cc.mellatro.ssl.DOASpectrum;
import cc.mellatro.ssl.LookDirectionEvent;
import cc.mellatro.ssl.LookDirectionListener;

import java.awt.BasicStroke;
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
 * This monitor displays DOAs and look direction on a dial dialplot.
 * <p>
 * What it shows:
 * <ul>
 * <li>Up to one DOA per predefined paint, each pointed out by a color-coded pointer.
 * 		It is possible to insert or remove DOAs, that are represented by appearing or
 * 		disappearing pointers. IDs of DOAs are zero-based and need be unique.</li>
 * <li>A gray pin-like pointer showing the looking direction. This direction can be queried
 * 		and set by API function calls.</li>
 * <li>A table on the right side lists all currently visible sources, including its ID
 * 		(equivalent pointer color and DOA value) and the look direction.</li>
 * </ul>
 * </p><p>
 * What it does:
 * <ul>
 * <li>The user can drag on the dial dialplot to control the look direction.</li>
 * <li>The user can modify the look direction by calling API functions.</li>
 * <li>The user can toggle the visibility of the look pointer by calling API functions.</li>
 * <li>All dial plot modifications are done in synchronized state, hence it can be called by
 * 		different threads. Only one method can change the state of the dial plot at a time.</li>
 * <li>It also shows the time of the current signal frame.</li>
 * </ul>
 * </p>
 */
public class WorkFlowGUI extends JFrame
{
	private static final long serialVersionUID = -3253749200704938293L;

	/** The colors associated with each DOA are taken from this default paint list. */
	private static final Paint[] PAINT = ChartColor.createDefaultPaintArray();
	/** The color of the looking direction marker. */
	private static final Color LOOK_PAINT = Color.GRAY;

	/** DOA values are output with one decimal place. */
	private static final DecimalFormat DOA_FORMAT = new DecimalFormat("0.0");
	private Format hmsformat = new DecimalFormat("00");
	private Format msformat = new DecimalFormat("000");

	/** The maximum number of possible DOAs is the number of predefined paints by default. */
	private static final int MAX_NUM_DOAS = PAINT.length;
	/**
	 * DOA pointers are all of the same length, which is somewhat less than the radius of
	 * the dial scale.
	 */
	private static final double DOA_POINTER_RADIUS = 0.50;
	/** The length of the looking direction pin. */
	private static final double LOOK_POINTER_RADIUS = 0.7;
	/** The stroke width of the looking direction pin. */
	private static final int LOOK_PIN_STROKE = 5;

	/**
	 * The dial plot; its drawing is synchronized with the modifications of this monitor.
	 */
	private ConcurrentDialPlot dialplot;
	/** The dial chart is constructed on the basis of its plot. */
	private JFreeChart chart;
	/** The dial chart can be displayed on a panel. */
	private ChartPanel chartpanel;

	/*
	 * A map of all displayed DOAs with doa ID as key.
	 */
	private Map<Integer, DOAInfo> doamap = new HashMap<Integer, DOAInfo>();

	/*
	 * The look direction indication pin. Its color is also fixed and it always has a fixed ID.
	 */
	/** The looking direction pin is implemented by a single-valued dataset. */
	private DefaultValueDataset look;

	private DOATableModel tablemodel;

	private Set<LookDirectionListener> lookls = new HashSet<LookDirectionListener>();

	private JLabel ltime;	// the label for the current signal frame time

	public WorkFlowGUI()
	{
		super("DOA & Look Monitor");

		initGUI();
	}

	private void initGUI()
	{
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});

		getContentPane().setLayout(new BorderLayout(5, 5));

		/*
		 * Initialize an empty dial dialplot and then add its component as well as data item.
		 */
		dialplot = new ConcurrentDialPlot();
		// set up the value of the look direction marker and its associated dataset
		look = new DefaultValueDataset(0.0);
		// the look direction dataset takes the index after all possible DOA datasets
		dialplot.setDataset(MAX_NUM_DOAS, look);

		// decorate the dial dialplot
		StandardDialFrame simpledialframe = new StandardDialFrame();
		simpledialframe.setBackgroundPaint(Color.LIGHT_GRAY);
		simpledialframe.setForegroundPaint(Color.DARK_GRAY);
		dialplot.setDialFrame(simpledialframe);
		DialBackground dialbackground = new DialBackground(Color.WHITE);
		dialbackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(
														GradientPaintTransformType.VERTICAL));
		dialplot.setBackground(dialbackground);

		// prepare the dial scale
		StandardDialScale standarddialscale = new StandardDialScale(-180, 179, 90.0, 360.0, 10.0, 9);
		standarddialscale.setTickRadius(0.90);
		standarddialscale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14));
		standarddialscale.setTickLabelPaint(Color.BLACK);
		standarddialscale.setTickLabelFormatter(new DecimalFormat("0"));
		dialplot.addScale(0, standarddialscale);

		// add the looking direction pin onto the dial
		addOrUpdateLookPin();
		// create a cap for the pointer display as well
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.08);
		dialplot.setCap(dialcap);

		chart = new JFreeChart(dialplot);
		chartpanel = new ChartPanel(chart);

		// dragging the mouse on the chart panel sets the look direction
		chartpanel.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				// The panel's vertical offset becomes x and the horizontal offset becomes y, so
				// downward maps to the x axis and rightward to y; this swap makes dragging
				// clockwise on screen increase the azimuth to match the clockwise dial scale.
				double x = e.getY() - chartpanel.getHeight()/2;
				double y = e.getX() - chartpanel.getWidth()/2;

				// Observe clockwise relationship between Cartesian coordinate system and
				// polar coordinate system!
				SphericalPoint q = new SphericalPoint(new CartesianPoint(x, y, 0.0));
				setLookDirection(q.getAzimuth());
			}
		});

		chartpanel.setPreferredSize(new Dimension(600, 600));

		JPanel pct = new JPanel();
		pct.setLayout(new BorderLayout(5, 5));
		getContentPane().add(pct, BorderLayout.CENTER);
		pct.add(chartpanel, BorderLayout.CENTER);
		ltime = new JLabel(" Time: ");
		pct.add(ltime, BorderLayout.SOUTH);

		/*
		 * This panel contains explicit information about the DOAs and the looking direction.
		 */
		JPanel pt = new JPanel();
		pt.setLayout(new BorderLayout(5, 5));
		pt.setBorder(new TitledBorder("DOA Table"));
		getContentPane().add(pt, BorderLayout.EAST);

		tablemodel = new DOATableModel();
		JTable doatable = new JTable(tablemodel);
		// make the table display of the same background color as the panel
		doatable.setBackground(chartpanel.getBackground());
		// the table model also renders the colorized IDs and DOAs
		doatable.setDefaultRenderer(String.class, tablemodel);
		// Otherwise, table row height is far too narrow for colorized font!
		doatable.setRowHeight(45);
		JScrollPane doascroll = new JScrollPane(doatable);
		doascroll.setPreferredSize(new Dimension(220, 100));
		pt.add(doascroll, BorderLayout.CENTER);

		pack();

		/*
		 * Center the frame on the screen.
		 */
		DisplayMode dmode = GraphicsEnvironment.getLocalGraphicsEnvironment()
											   .getDefaultScreenDevice().getDisplayMode();
		setLocation(Math.max((dmode.getWidth()-getWidth())/2, 0),
					Math.max((dmode.getHeight()-getHeight())/2, 0));

		setVisible(true);
	}
	
	/**
	 * Returns the panel with the chart component.
	 * @return  The panel component with the dial chart.
	 */
	public ChartPanel chartPanel() { return chartpanel; }

	/**
	 * Add the looking direction pin the first time and update the pin thereafter.
	 * <p>
	 * Internally call addOrUpdateLookPin only when it's certain that it doesn't exist or it
	 * only needs modification.
	 * </p>
	 */
	private void addOrUpdateLookPin()
	{
		DialPointer pin = dialplot.getPointerForDataset(MAX_NUM_DOAS);
		if(pin == null)
		{
			// case: the look pin does not yet exist
			pin = new DialPointer.Pin(MAX_NUM_DOAS);
			pin.setRadius(LOOK_POINTER_RADIUS);
			((DialPointer.Pin) pin).setPaint(LOOK_PAINT);
			((DialPointer.Pin) pin).setStroke(new BasicStroke(LOOK_PIN_STROKE));
		}

		// If the pin already exists, it is added again rather than modified, which is why callers
		// should only invoke this when the pin is absent.
		dialplot.addPointer(pin);
	}

	/**
	 * Add a DOA to the display.
	 * @param id  The ID of this new DOA-location object, zero-based and unique.
	 * @param doa  The DOA in degrees.
	 */
	private void addDOA(int id, double doa)
	{
		// A duplicate ID is ignored, keeping the existing value; setDOA updates existing IDs
		// instead of calling this method.
		if(doamap.containsKey(id))
			return;
		// IDs at or beyond the paint count have no dataset slot or colour and are dropped
		// silently. A negative ID passes this check and would fail when indexing PAINT.
		if(id >= MAX_NUM_DOAS)
			return;

		DOAInfo doainfo = new DOAInfo(id, doa);

		doamap.put(id, doainfo);
		// The dataset index equals the DOA ID, which the pointer built in DOAInfo refers to.
		dialplot.setDataset(id, doainfo.doads);
		dialplot.addLayer(doainfo.pointer);
		
		// Update the table as well.
		tablemodel.addDOA(id);
	}

	/**
	 * Remove a DOA from the display.
	 * <p>
	 * The latest value of the removed DOA is returned, so that it is not lost.
	 * </p>
	 * @param  id  The ID of the DOA to remove.
	 * @return The DOA previously associated with this ID in degrees. If no DOA associated
	 * 		with this ID, NaN will be returned.
	 */
	public synchronized double removeDOA(int id)
	{
		DOAInfo doainfo = doamap.remove(id);
		if(doainfo == null) return Double.NaN;

		// Only the pointer layer is removed; the dataset stays registered at this index until a
		// later add for the same ID replaces it.
		dialplot.removeLayer(doainfo.pointer);
		tablemodel.removeDOA(id);
		return doainfo.doads.getValue().doubleValue();
	}

	/**
	 * Clear all the DOAs.
	 */
	public synchronized void removeDOAs()
	{
		// loop over a copy of the doa ID set because the removeDOA method will change
		// the underlying DOA ID set!
		Set<Integer> keyset = new HashSet<Integer>(doamap.keySet());

		for(Integer id : keyset)
			removeDOA(id);
	}

	/**
	 * Retrieves the DOA of the given ID.
	 * @param id  The ID of the DOA-location object.
	 * @return  The DOA of this ID or NaN if the ID is not found.
	 */
	public synchronized double getDOA(int id)
	{
		DOAInfo doainfo = doamap.get(id);
		if(doainfo == null)
			return Double.NaN;
		else
			return doainfo.doads.getValue().doubleValue();
	}

	/**
	 * Set the DOA of a given ID.
	 * @param id  The ID of the DOA-location object.
	 * @param doa  The DOA in degrees.
	 */
	public synchronized void setDOA(int id, double doa)
	{
		DOAInfo doainfo = doamap.get(id);
		if(doainfo == null)
		{
			// case: the doainfo doesn't even exist
			addDOA(id, doa);
		}
		else
		{
			doainfo.doads.setValue(DOASpectrum.doaMod(doa));
			tablemodel.updateDOA(id);
		}
	}

	/**
	 * Add a look direction listener to the change-listener set.
	 * @param listener  A look direction listener.
	 */
	public void addLookDirectionListener(LookDirectionListener listener)
	{
		lookls.add(listener);
	}

	/**
	 * Remove a look direction listener from the change-listener set, if it exists.
	 * @param listener  A look direction listener.
	 * @return True if successful.
	 */
	public boolean removeLookDirectionListener(LookDirectionListener listener)
	{
		return lookls.remove(listener);
	}

	/**
	 * Retrieve the instantaneous looking direction.
	 * @return  Looking direction in degrees.
	 */
	public synchronized double getLookDirection()
	{
		return look.getValue().doubleValue();
	}

	/**
	 * Set the instantaneous looking direction.
	 * @param look  Looking direction in degrees.
	 */
	public synchronized void setLookDirection(double look)
	{
		// The argument is wrapped first, so an angle written differently (such as 370 against 10)
		// compares equal, and listeners receive the stored value.
		look = DOASpectrum.doaMod(look);
		if(this.look.getValue().doubleValue() != look)	// fire an event only if the look direction is changed
		{
			// Listeners run on the calling thread while this monitor's lock is held, so a listener
			// that waits on another thread needing this lock can deadlock.
			this.look.setValue(look);
			tablemodel.updateLookDirection();

			LookDirectionEvent e = new LookDirectionEvent(look);
			for(LookDirectionListener l : lookls)
				l.lookDirectionChanged(e);
		}
	}

	/**
	 * Toggle the visibility of the look-direction indication pin.
	 * @param visible  Whether make the look direction pin visible or not.
	 */
	public synchronized void setLookPinVisible(boolean visible)
	{
		DialPointer pin = dialplot.getPointerForDataset(MAX_NUM_DOAS);
		if(visible)
		{
			if(pin == null)
			{
				// case: the look pin does not yet exist
				addOrUpdateLookPin();
			}
		}
		else
		{
			if(pin != null)
			{
				// case: the look pin does exist
				dialplot.removePointer(dialplot.getPointerIndex(pin));
			}
		}
	}

	/**
	 * Set the label for the current signal frame time.
	 * @param t  Time in milliseconds.
	 */
	public void setFrameTime(long t)
	{
		// Splits milliseconds into fields; for example, 3725042 gives 01:02:05.042. Hours are not
		// wrapped at 24 and can exceed two digits.
		long h = t/(3600*1000); t %= 3600*1000;
		long m = t/(60*1000); t %= 60*1000;
		long s = t/1000; t %= 1000;

		ltime.setText(" Time: "
					  + hmsformat.format(h) + ":" + hmsformat.format(m) + ":" + hmsformat.format(s) +
					  "." + msformat.format(t));
	}

	private class DOAInfo implements Serializable
	{
		private static final long serialVersionUID = -8944859554703034721L;

		DefaultValueDataset doads;
		DialPointer.Pointer pointer;

		public DOAInfo(int id, double doa)
		{
			doads = new DefaultValueDataset(DOASpectrum.doaMod(doa));
			pointer = new DialPointer.Pointer(id);

			pointer.setRadius(DOA_POINTER_RADIUS);
			// The ID indexes the paint array directly, so it must lie in 0 to MAX_NUM_DOAS-1.
			pointer.setFillPaint(PAINT[id]);
		}
	}

	/** One table row: a DOA or the looking direction entry. */
	private class RowModel implements Serializable
	{
		private static final long serialVersionUID = -6480227178994008360L;

		private int doaid;	// the ID of a DOA is zero-based; -1 represents the looking direction
		private JLabel namelabel;
		private JLabel valuelabel;

		public RowModel(int doaid, JLabel namelabel, JLabel valuelabel)
		{
			this.doaid = doaid;
			this.namelabel = namelabel;
			this.valuelabel = valuelabel;
		}

		@Override
		public boolean equals(Object o)
		{
			if(o == null) return false;
			if(this == o) return true;

			// Casting without a type check throws ClassCastException for a non-RowModel argument.
			// Equality uses only doaid, so labels are not compared.
			RowModel r = (RowModel) o;
			if(doaid == r.doaid)
				return true;
			else
				return false;
		}

		@Override
		public int hashCode()
		{
			return Integer.valueOf(doaid).hashCode();
		}
	}

	private class DOATableModel implements Serializable, TableModel, TableCellRenderer
	{
		private static final long serialVersionUID = -7057805013474602026L;

		private Set<TableModelListener> listener = new HashSet<TableModelListener>();

		private RowModel[] doaentries;
		private Map<Integer, RowModel> id2row = new HashMap<Integer, RowModel>();
		/**
		 * Row 0 is always the look entry; DOA rows follow in insertion order, not in ID order.
		 */
		private List<RowModel> rows = new ArrayList<RowModel>(MAX_NUM_DOAS+1);

		public DOATableModel()
		{
			// Create the colored labels for every possible DOA row in advance.
			Font font = new Font("Dialog", Font.PLAIN, 32);
			JLabel name, value;

			// Each DOA ID owns one pre-built row with fixed colours, which is reused each time
			// that ID is added again.
			doaentries = new RowModel[MAX_NUM_DOAS];

			for(int i=0; i<doaentries.length; i++)
			{
				name = new JLabel();
				name.setFont(font);
				// The cast assumes that every default chart paint is a plain Color.
				name.setForeground((Color) PAINT[i]);
				value = new JLabel();
				value.setFont(font);
				value.setForeground((Color) PAINT[i]);
				doaentries[i] = new RowModel(i, name, value);
			}

			// row instance of looking direction is only created once
			name = new JLabel();
			name.setFont(font);
			name.setForeground(LOOK_PAINT);
			value = new JLabel();
			value.setFont(font);
			value.setForeground(LOOK_PAINT);
			RowModel row = new RowModel(-1, name, value);
			// the looking direction is always the first row of the table
			rows.add(row);
			id2row.put(-1, row);		// so the look direction comes with an ID -1
		}

		/**
		 * Prepare the row entry for the adding DOA.
		 * @param doaid  The ID of the newly added DOA.
		 */
		public void addDOA(int doaid)
		{
			if(id2row.containsKey(doaid))
				return;

			// The ID must be in 0 to MAX_NUM_DOAS-1, or the array access throws an exception; the
			// GUI's addDOA already enforces the upper bound.
			RowModel row = doaentries[doaid];

			id2row.put(doaid, row);
			rows.add(row);

			// fire change event
			TableModelEvent e = new TableModelEvent(this, rows.size()-1, rows.size()-1,
													TableModelEvent.ALL_COLUMNS,
													TableModelEvent.INSERT);
			for(TableModelListener l : listener)
				l.tableChanged(e);
		}

		/**
		 * Get the index of a row model within the dynamic row list.
		 * @param row  A row model object.
		 * @return  The index of the specified row in the dynamic row list.
		 */
		public int rowIndex(RowModel row)
		{
			int idx = -1;

			if(row == null)
				return -1;

			for(int i=0; i<rows.size(); i++)
			{
				if(rows.get(i).equals(row))
				{
					idx = i;
					break;
				}
			}

			return idx;
		}

		/**
		 * Remove a DOA entry from the table.
		 * @param doaid  The ID of the DOA to remove.
		 */
		public void removeDOA(int doaid)
		{
			RowModel row = id2row.remove(doaid);
			if(row == null)
				return;

			// The index must be found before removing the row, because the DELETE event reports
			// the position the row had.
			int rowidx = rowIndex(row);
			if(rowidx < 0)
				return;
			else
				rows.remove(rowidx);

			// fire change event
			TableModelEvent e = new TableModelEvent(this, rowidx, rowidx,
													TableModelEvent.ALL_COLUMNS,
													TableModelEvent.DELETE);
			for(TableModelListener l : listener)
				l.tableChanged(e);
		}

		/**
		 * Update the looking direction entry in the table and fire a change event.
		 */
		public void updateLookDirection()
		{
			// fire change event
			TableModelEvent e = new TableModelEvent(this, 0, 0, 1, TableModelEvent.UPDATE);
			for(TableModelListener l : listener)
				l.tableChanged(e);
		}

		/**
		 * Update the DOA display in the table and fire a change event.
		 * @param doaid  The ID of the DOA to update.
		 */
		public void updateDOA(int doaid)
		{
			RowModel row = id2row.get(doaid);
			if(row == null)
				return;

			int rowidx = rowIndex(row);
			if(rowidx < 0)
				return;

			// fire change event
			TableModelEvent e = new TableModelEvent(this, rowidx, rowidx, 1,
													TableModelEvent.UPDATE);
			for(TableModelListener l : listener)
				l.tableChanged(e);
		}

		/* (non-Javadoc)
		 * Cells are rendered by the colored labels of the row, which colorizes DOA-ID and DOA-value.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			synchronized(WorkFlowGUI.this)
			{
				JLabel entry = null;

				// Returning null for a row that is out of range relies on JTable tolerating a missing
				// renderer component.
				if(row >= rows.size())
					return null;

				RowModel r = rows.get(row);

				switch(column)
				{
				case 0:
					entry = r.namelabel;
					break;
				case 1:
					entry = r.valuelabel;
					break;
				default:
					entry = null;
					break;
				}

				if(entry != null)
				{
					// Labels are shared per row and have their text reset on every render; a leading
					// space pads the cell.
					if(value == null)
						entry.setText(" ");
					else
						entry.setText(" " + value.toString());
				}
				return entry;
			}
		}

		@Override
		public int getRowCount()
		{
			synchronized(WorkFlowGUI.this)
			{
				return rows.size();
			}
		}

		@Override
		public int getColumnCount() { return 2; }

		@Override
		public String getColumnName(int columnIndex)
		{
			switch(columnIndex)
			{
			case 0:
				return "ID";
			case 1:
				return "DOA (Degree)";
			}
			return null;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) { return String.class; }

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			synchronized(WorkFlowGUI.this)
			{
				// Row 0 is answered directly from the look dataset, without its RowModel.
				if(rowIndex == 0)
				{
					switch(columnIndex)
					{
					case 0:
						return "Look";
					case 1:
						return DOA_FORMAT.format(look.getValue().doubleValue());
					}
					return null;
				}

				if(rowIndex >= rows.size())
					return null;

				RowModel row = rows.get(rowIndex);
				switch(columnIndex)
				{
				case 0:
					return Integer.toString(row.doaid);
				case 1:
					// The value is looked up live in doamap, so the table always shows the current
					// dataset value.
					DOAInfo doainfo = doamap.get(row.doaid);
					if(doainfo == null)
						return null;
					else
						return DOA_FORMAT.format(doainfo.doads.getValue().doubleValue());
				}
				return null;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) { }

		@Override
		public void addTableModelListener(TableModelListener l) { listener.add(l); }

		@Override
		public void removeTableModelListener(TableModelListener l) { listener.remove(l); }
	}

	/**
	 * A dial plot that draws while holding the lock of the enclosing monitor, so drawing
	 * never overlaps with a modification.
	 */
	private class ConcurrentDialPlot extends DialPlot
	{
		private static final long serialVersionUID = -3859454683710545849L;

		@Override
		public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
				PlotState parentState, PlotRenderingInfo info)
		{
			// Drawing holds the same lock as the synchronized mutators, so datasets, pointers and
			// layers cannot change halfway through a paint.
			synchronized(WorkFlowGUI.this)
			{
				super.draw(g2, area, anchor, parentState, info);
			}
		}	// public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info)
	}	// private class ConcurrentDialPlot extends DialPlot

	public static void main(String[] args) throws IOException
	{
		double doaval = 0.0;
		boolean pinvisible = false;

		WorkFlowGUI monitor = new WorkFlowGUI();

		monitor.setLookPinVisible(pinvisible);
		pinvisible = !pinvisible;

		// setDOA adds DOAs that do not exist yet
		monitor.setDOA(0, 10);
		monitor.setDOA(1, 70);
		monitor.setDOA(2, 170);

		while(true)
		{
			monitor.setDOA(2, (doaval++) % 360);

			doaval %= 360;
			// Interruption is ignored, so the demo loop runs until the window closes and
			// System.exit is called.
			try { Thread.sleep(50); } catch(InterruptedException e) { }

			// This matches once per 360 cycle; doaval takes whole numbers because it starts at 0.0
			// and is incremented by one.
			if(doaval == 50)
			{
				monitor.removeDOA(1);
				try { Thread.sleep(1000); } catch(InterruptedException e) { }
				monitor.setDOA(1, -100);	// this tests negative DOA
				try { Thread.sleep(1000); } catch(InterruptedException e) { }
				monitor.setLookPinVisible(pinvisible);
				pinvisible = !pinvisible;
			}
		}
	}	// public static void main(String[] args) throws IOException
}
