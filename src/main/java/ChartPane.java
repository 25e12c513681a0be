/*
 * Draws a pie chart with one slice per value added through addDataPoint, and reports which slice
 * the pointer is over. Adding points, clearing, or resizing only sets m_recalc, and the next
 * paintComponent then recomputes the centre, the radius, each slice's angle and its arc before
 * drawing. Mouse motion hit-tests those arcs to track the hovered slice, and setInfo shows its
 * owner, value and share in two labels. Press, click and release events go to every registered
 * ChartListener along with the hovered slice's owner, but only when the pointer is over a slice.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Arc2D;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChartPane extends JPanel {
  //------------------------------------------------------------------
  // Customization
  //------------------------------------------------------------------

  /**
   * Add a ChartListener to be notified of mouse actions
   *
   */
  public void addChartListener(ChartListener l) {
    // Listeners hear about mouse actions only while the pointer is over a slice.
    m_listeners.add(l);
  }

  public void removeChartListener(ChartListener l) {
    m_listeners.remove(l);
  }

  /**
   * Main Constructor
   */
  public ChartPane() {
    // With no layout manager, setInfo has to size and place the two info labels itself.
    setLayout(null);
    setMinimumSize(new Dimension(50, 50));
  
    // Values show exactly two decimals with no grouping, so 1234.5 displays as "1234.50".
    m_nf = NumberFormat.getInstance();
    m_nf.setMaximumFractionDigits(2);
    m_nf.setMinimumFractionDigits(2);
    m_nf.setGroupingUsed(false);

    // These colours are cycled for slices under 90 degrees; larger slices get red or orange in
    // recalcPoints.
    m_colors = new Color[5];
    m_colors[0] = Color.blue;
    m_colors[1] = Color.yellow;
    m_colors[2] = Color.cyan;
    m_colors[3] = Color.green;
    m_colors[4] = Color.pink;

    m_info1 = new JLabel(ProfileRC.getResString("label.info.line1"));
    m_info2 = new JLabel(ProfileRC.getResString("label.info.line2"));
    add(m_info1);
    add(m_info2);

    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        // The pointer is still inside the same slice, so nothing needs to change.
        if (m_curdp != null && m_curdp.contains(p)) {
          return;
        }
        DataPoint select = null;
        // Arcs exist only after a paint, so nothing can be hovered before the first draw. The
        // first slice in insertion order that contains the point wins.
        for (int i = 0; select == null && i < m_points.size(); i++) {
          DataPoint dp = (DataPoint) m_points.get(i);
          if (dp.contains(p)) {
            select = dp;
          }
        }
        // The labels are rebuilt only when the hovered slice actually changes.
        if (select != m_curdp) {
          m_curdp = select;
          setInfo();
        }
      }
    });

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Mouse actions outside every slice are not forwarded.
        if (m_curdp != null) {
          for(int i = 0; i < m_listeners.size(); i++) {
            ((ChartListener)m_listeners.get(i)).mouseClicked(e, m_curdp.getOwner());
          }
        }
      }
      public void mousePressed(MouseEvent e) {
        if (m_curdp != null) {
          for(int i = 0; i < m_listeners.size(); i++) {
            ((ChartListener)m_listeners.get(i)).mousePressed(e, m_curdp.getOwner());
          }
        }
      }
      public void mouseReleased(MouseEvent e) {
        if (m_curdp != null) {
          for(int i = 0; i < m_listeners.size(); i++) {
            ((ChartListener)m_listeners.get(i)).mouseReleased(e, m_curdp.getOwner());
          }
        }
      }
    });
  }

  //
  //  Change info1 and info2 based on current selection
  //
  private void setInfo() {
    if (m_curdp == null) {
      m_info1.setText("");
      m_info2.setText("");
    }
    else {
      m_info1.setText(m_curdp.toString());
      // m_total is the sum from the last recalcPoints. A zero total would divide by zero, so the
      // line is left blank. For example, 25 out of 200 shows "25.00 ms.  (12.50%)".
      if (m_total == 0) {
        m_info2.setText("");
      } else {
        m_info2.setText(m_nf.format(m_curdp.getData()) +
                      " ms.  (" +
                        m_nf.format(m_curdp.getData()/m_total*100) + "%)");
      }
    }
    // Label text changes alter the preferred sizes, so both labels are resized here. The second
    // label sits 2 px below the first.
    Dimension d1 = m_info1.getPreferredSize();
    Dimension d2 = m_info2.getPreferredSize();
    m_info1.setBounds(2, 2, (int) d1.getWidth(), (int) d1.getHeight());
    m_info2.setBounds(2, (4 + (int) d1.getHeight()), (int) d2.getWidth(), (int) d2.getHeight());
  }

  /**
   * Removes every slice, forces a new layout, drops the hover, and blanks both labels.
   */
  void clear() {
    m_points.clear();
    m_recalc = true;
    m_curdp = null;
    setInfo();
  }

  //------------------------------------------------------------------
  // Drawing Implementation
  //------------------------------------------------------------------

  void addDataPoint(Object obj, double data) {
    // The slice gets no arc until the next paint runs recalcPoints.
    m_points.add(new DataPoint(obj, data));
    m_recalc = true;
  }

  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // A new size moves the centre and radius, so the arcs must be rebuilt.
    m_recalc = true;
  }

  public Dimension getPreferredSize() {
    return new Dimension(50,50);
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (m_points.size() == 0) {
      return;
    }
    if (m_recalc) {
      recalcPoints();
    }

    // Draws on a copy so that paint changes do not leak into the caller's Graphics.
    Graphics2D g2 = (Graphics2D) g.create();

    for(int i = 0; i < m_points.size(); i++) {
      DataPoint dp = (DataPoint) m_points.get(i);
      dp.draw(g2);
    }
    g2.dispose();
  }

  /**
   * Orders slices by ascending value, with equal values comparing as 0.
   */
  private class DPCompare implements Comparator {
    public int compare(Object o1, Object o2) {
      DataPoint p1 = (DataPoint) o1;
      DataPoint p2 = (DataPoint) o2;
      if (p1.getData() < p2.getData()) {
        return -1;
      } else if (p1.getData() > p2.getData()) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  private void recalcPoints() {
    if (m_points.size() == 0) {
      return;
    }
    m_recalc = false;
    Insets ins = getInsets();
    int wid = getWidth() - ins.left - ins.right;
    int hei = getHeight() - ins.top - ins.bottom;
    int min = Math.min(wid, hei);
    // The margin is a tenth of the shorter side, but at least 20 px.
    int topadd = min/10;
    if (topadd < 20) {
      topadd = 20;
    }
    m_radius = (min-topadd+1)/2;
    int diameter = m_radius*2;
    int spacew = wid - topadd; // So we can center within the actual data.
    int spaceh = hei - topadd;
    // For a 300x200 panel with no insets, min=200, topadd=20, radius=(181)/2=90, spacew=280,
    // spaceh=180, so cx=90+10+50=150 and cy=90+10+0=100, which is the centre.
    m_cx = m_radius + ins.left + (topadd/2)+((spacew-diameter)/2);
    m_cy = m_radius + ins.top + (topadd/2)+((spaceh-diameter)/2);

    m_total = 0;
    // The sorted copy is used to adjust slices from largest down, while m_points keeps the
    // insertion order for drawing.
    Vector sorted = new Vector(m_points);
    for(int i = 0; i < m_points.size(); i++) {
      DataPoint dp = (DataPoint) m_points.get(i);
      dp.setDegrees(0);
      m_total += dp.getData();
    }

    Collections.sort(sorted, new DPCompare());

    int curpt = 0;
    int totalDegrees = 0;
    DataPoint largest = null;

    for(int i = 0; i < sorted.size(); i++) {
      DataPoint dp = (DataPoint) sorted.get(i);
      double dval;
      // When the total is zero, every slice gets an equal share.
      if (m_total == 0) {
        dval = 1.0/m_points.size();
      } else {
        dval = dp.getData()/m_total;
      }
      // Each slice is rounded to whole degrees and forced to at least 1 degree so that it stays
      // visible. For values 1, 1 and 98, this gives 4+4+353=361.
      dp.setDegrees( (int) Math.rint(dval*360.0));
      if (dp.getDegrees() < 1) {
        dp.setDegrees(1);
      }
      totalDegrees += dp.getDegrees();
    }
    // Adjust the slices until they add up to exactly 360 degrees, starting with the largest.
    int al = 0;
    if (totalDegrees > 360) {
      al = -1;
    } else if (totalDegrees < 360) {
      al = 1;
    }
    boolean allowSub1 = false;
    int prev = totalDegrees;
    // Each pass walks from the largest slice down, moving each slice one degree toward 360 and
    // stopping once the sum hits it. With 361, the 353 slice drops to 352 and the loop ends.
    while(totalDegrees != 360) {
      prev = totalDegrees;
      for(int i = sorted.size()-1; i >= 0; i--) {
        DataPoint dp = (DataPoint) sorted.get(i);
        // Slices of 2 degrees or less are left alone until a whole pass changes nothing. After
        // that, allowSub1 lets them be adjusted too.
        if (allowSub1 || dp.getDegrees() > 2) {
          dp.setDegrees(dp.getDegrees()+al); // Adjust by 1 degree
        } else {
          break;
        }
        totalDegrees += al;
        if (totalDegrees == 360) {
          break;
        }
      }
      if (totalDegrees == prev) {
        allowSub1 = true;
      }
    }

    // Arcs are placed end to end from 0 degrees in insertion order.
    int last = 0;
    int colidx = 0;

    for(int i = 0; i < m_points.size(); i++) {
      Color thiscol = m_colors[colidx];
      DataPoint dp = (DataPoint) m_points.get(i);
      // A slice of 180 degrees or more is red, and one of 90 or more is orange. The palette index
      // advances only for smaller slices.
      if (dp.getDegrees() >= 180) {
        thiscol = Color.red;
      } else if (dp.getDegrees() >= 90) {
        thiscol = Color.orange;
      } else {
        colidx++;
        if (colidx >= m_colors.length) {
          colidx = 0;
        }
      }
      dp.createArc(last, thiscol);
      last += dp.getDegrees();
    }
  }

  //------------------------------------------------------------------
  // Detail
  //------------------------------------------------------------------

  private class DataPoint {
    /**
     * Passed to listeners and used for the label text.
     */
    private Object m_owner;
    private double m_data;
    /**
     * Set by recalcPoints, and 0 until then.
     */
    private int m_degrees;
    /**
     * Null until the first createArc, which contains relies on.
     */
    private Arc2D m_arc;
    private Color m_color;

    DataPoint(Object owner, double data) {
      m_owner = owner;
      m_data = data;
      m_degrees = 0;
    }

    Object getOwner() {
      return m_owner;
    }

    double getData() { return m_data; }
    int getDegrees() { return m_degrees; }
    void setDegrees(int degrees) {
      m_degrees = degrees;
    }

    /**
     * Reads the outer m_cx, m_cy and m_radius, so it must run after recalcPoints has set them.
     */
    void createArc(int start, Color color) {
      m_color = color;
      m_arc = new Arc2D.Double((m_cx-m_radius),
                               (m_cy-m_radius),
                               (m_radius*2),
                               (m_radius*2),
                               start,
                               m_degrees,
                               Arc2D.PIE);
    }

    /**
     * Fills the slice with its colour, then outlines it in black.
     */
    void draw(Graphics2D g2) {
      g2.setPaint(m_color);
      g2.fill(m_arc);
      g2.setPaint(Color.black);
      g2.draw(m_arc);
    }

    public String toString() {
      if (m_owner != null) {
        return m_owner.toString();
      } else {
        return super.toString();
      }
    }

    /**
     * Returns false before any arc exists, so unpainted slices can never be hovered.
     */
    boolean contains(Point p) {
      if (m_arc == null) {
        return false;
      } else {
        return m_arc.contains(p);
      }
    }
  }

  /**
   * Insertion order here is the drawing order and the hit-test order.
   */
  private Vector m_points = new Vector();
  private double m_total;
  private boolean m_recalc = true;
  private int m_radius;
  private int m_cx;
  private int m_cy;
  private NumberFormat m_nf;
  private Color []m_colors = null;
  private JLabel m_info1;
  private JLabel m_info2;
  /**
   * The slice under the pointer, or null when there is none.
   */
  private DataPoint m_curdp = null;
  private Vector m_listeners = new Vector();
}
