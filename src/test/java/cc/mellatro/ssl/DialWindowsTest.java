/*
 * Starts the WorkFlowGUI and MultiDOALookMonitor demo mains on daemon threads and finds their
 * windows among Frame.getFrames. After a pause it checks the DOA values they show. A synthetic
 * mouse drag on the chart panel must then deliver exactly one look direction to a registered
 * listener and set the window's look. DOASpectrum's main is checked by the angles it prints.
 */
package cc.mellatro.ssl;

import static cc.mellatro.TestAudio.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cc.mellatro.demo.flow.WorkFlowGUI;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.Test;

/** The direction dial windows; they need a display (Xvfb in CI). */
public class DialWindowsTest {

  /**
   * This lets a main that throws checked exceptions be passed as a lambda.
   */
  interface Main {
    void run() throws Exception;
  }

  /** Starts a demo main that loops forever on a daemon thread and waits for its window. */
  static <T extends Frame> T startDemo(Main main, Class<T> type) throws Exception {
    // The main loops forever; the daemon flag keeps it from holding the JVM open, and checked
    // exceptions are wrapped because run() in a Thread cannot throw them.
    Thread t = new Thread(() -> {
      try {
        main.run();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    t.setDaemon(true);
    t.start();
    // Polls up to 100 times at 100 ms, about 10 s, and returns null if no window of the type is
    // showing, which the tests assert against.
    for (int i = 0; i < 100; i++) {
      for (Frame f : Frame.getFrames()) if (type.isInstance(f) && f.isShowing()) return type.cast(f);
      Thread.sleep(100);
    }
    return null;
  }

  /** Drags the mouse to the point (dx, dy) from the dial's centre and returns the looks reported. */
  static List<Double> drag(ChartPanel panel, int dx, int dy, java.util.function.Consumer<LookDirectionListener> add)
      throws Exception {
    List<Double> looks = new ArrayList<>();
    // Only change events are recorded; appear and disappear are ignored.
    add.accept(new LookDirectionListener() {
      private static final long serialVersionUID = 1L;

      @Override
      public void lookDirectionAppear(LookDirectionEvent e) {
      }

      @Override
      public void lookDirectionDisappear(LookDirectionEvent e) {
      }

      @Override
      public void lookDirectionChanged(LookDirectionEvent e) {
        looks.add(e.lookDirection());
      }
    });
    // invokeAndWait runs the dispatch on the event thread and waits for it, so the list is
    // returned only after the drag has been handled; the point is the panel centre moved by (dx,
    // dy), with button 1 down.
    SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED,
        System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
        panel.getWidth() / 2 + dx, panel.getHeight() / 2 + dy, 1, false)));
    return looks;
  }

  @Test
  public void workFlowGuiMainAnimatesDoasAndADragSetsTheLook() throws Exception {
    WorkFlowGUI gui = startDemo(() -> WorkFlowGUI.main(null), WorkFlowGUI.class);
    assertNotNull(gui);
    // The pause gives the animation time to reach the DOA values asserted below.
    Thread.sleep(300);
    assertEquals(10.0, gui.getDOA(0), 0);
    assertEquals(70.0, gui.getDOA(1), 0);
    // Right of the centre is +90 degrees, below it 0, left -90.
    assertEquals(List.of(90.0), drag(gui.chartPanel(), 120, 0, gui::addLookDirectionListener));
    assertEquals(90.0, gui.getLookDirection(), 0);
  }

  @Test
  public void multiDoaLookMonitorMainAnimatesDoasAndADragSetsTheLook() throws Exception {
    MultiDOALookMonitor monitor = startDemo(() -> MultiDOALookMonitor.main(null), MultiDOALookMonitor.class);
    assertNotNull(monitor);
    Thread.sleep(300);
    assertEquals(10.0, monitor.getDOA(0), 0);
    // A point 100 px left of the centre maps to -90 degrees.
    assertEquals(List.of(-90.0), drag(monitor.chartPanel(), -100, 0, monitor::addLookDirectionListener));
    assertEquals(-90.0, monitor.getLookDirection(), 0);
  }

  @Test
  public void doaSpectrumMainWrapsAngles() throws Exception {
    // The printed angles are wrapped into -180..180.
    assertEquals("-179.0\n2.0\n", stdout(() -> DOASpectrum.main(null)));
  }
}
