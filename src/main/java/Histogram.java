import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 *
 * <code>Histogram</code> provides a JPanel that displays profiling information in a chart.
 *
 * @see JPanel
 */
public class Histogram extends JPanel {
    
    /**
     *
     * <code>Histogram</code> constructs a Histogram component with a JLabel.
     *
     * @param data The data for this graph. The length of this data array
     * affects the size of the histogram.
     * @param background The background color for this component.
     * @param units The units of measure used in this chart.
     * @see Color
     */
    public Histogram(HistogramPoint[] data, Color background, String units) {
        super();
        setBackground(background);
        
        // Bars keep the order of the input array; only its elements are kept, each wrapped in a
        // DataPoint.
        m_points = new DataPoint[data.length];
        for (int i = 0; i < data.length; i++) {
            m_points[i] = new DataPoint(data[i]);
        }
        // With no layout manager, the info label shows only where setInfo places it through
        // setBounds.
        setLayout(null);
        
        m_units = units;
        
        // Find our largest element and calculate our scale.
        double topval = 0;
        // The peak starts at zero, so negative values never raise it; a set with no positive value
        // gets the minimum 0 to 10 axis.
        for (int i = 0; i < data.length; i++) {
            if (data[i].getValue() > topval) {
                topval = data[i].getValue();
            }
        }
        
        // Figure out the top visual boundary for our histogram
        m_maxval = topval;
        
        //make our minimum size based on how many entries we're trying to put in here.
        m_minwidth = 75 + m_points.length*8;
        m_minheight = 150;
        
        // Round up to the next power of 10.
        int logbase10 = String.valueOf((int)topval).length();
        // The digit count of the integer part picks the power of ten above the peak. For example,
        // a peak of 347 has three digits, giving 1000, which is halved once to 500. That leads to
        // a tick size of 50 and a full scale of 500.
        double roundtopval = Math.pow(10, logbase10);
        // An exact power of ten is kept as the top. A peak of 100 gives 1000, which equals 100*10,
        // so the top is 100 rather than 1000.
        if (roundtopval == (topval*10)) {
            roundtopval = topval;
        }
        // A halving is applied only while half the top is still above the peak, so the top never
        // drops below it.
        if ((roundtopval/2) > topval) {
            roundtopval /= 2;
        }
        
        //if we're still less than 1/2 of the rounded value, halve it again.
        if ((roundtopval/2) > topval) {
            roundtopval /=2;
        }
        
        //if our characteristic value is less than 10, bump it up to 10.
        if (roundtopval < 10) {
            // The floor keeps the tick size at least 1, so the ten numbers on the axis are
            // distinct whole values, e.g. a peak of 7 or 0.5 still gets a 0 to 10 axis.
            roundtopval = 10;
        }
        
        // Rounding the tick up makes the full scale ten whole ticks at or above the rounded top. A
        // peak of 12 rounds to a top of 25, giving ticks of 3 and a full scale of 30.
        m_ticksize = (int)Math.ceil(roundtopval/10);
        m_fullscale = m_ticksize*10;
        
        // set up our top-10, top-20, top-50 and the rest colors.  These will be relative based on the relative size of
        // the largest combined entry.
        m_top10 = Color.red;
        m_top20 = Color.orange;
        m_top50 = Color.green;
        m_rest = Color.blue;
        
        
        // The label gets its real text and bounds from setInfo. Until setBounds has run the axis
        // fields are zero, so it sits near the top-left corner.
        m_info = new JLabel(ProfileRC.getResString("label.test.text.here"));
        add(m_info);
        setInfo();
        
        //get the mouse tracker.
        addMouseMotionListener(
            new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    DataPoint lookup = null;
                    Point mouse = e.getPoint();
                    
                    // Staying inside the current bar needs no rescan and no relabel.
                    if (m_curdp != null && m_curdp.contains(mouse)) {
                        return;
                    }
                    
                    // The scan stops at the first bar containing the point; bars whose box is not
                    // yet built never match.
                    for (int i = 0; ((lookup == null) && (i < m_points.length)); i++) {
                        if (m_points[i].contains(mouse)) {
                            lookup = m_points[i];
                        }
                    }
                    
                    // The label is reset only on a change, which includes leaving every bar; that
                    // clears the text.
                    if (lookup != m_curdp) {
                        m_curdp = lookup;
                        setInfo();
                    }
                }
            }
        );
        
        addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (m_curdp != null) {
                        HistogramPoint hist = m_curdp.getData();
                        // A reference node takes precedence and asks listeners for a graph;
                        // otherwise they are asked for the code at the point's module and line.
                        if (hist.getReferenceNode() != null) {
                            runListeners(hist.getReferenceNode());
                        }
                        else {
                            runListeners(hist.getNode(), hist.getLine());
                        }
                    }
                }
                
                // Both press and release are checked because platforms differ on which of them is
                // the popup trigger.
                public void mousePressed(MouseEvent e) {
                    maybeShowPopup(e);
                }
                
                public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(e);
                }
                
                private void maybeShowPopup(MouseEvent e) {
                    if (m_curdp != null && e.isPopupTrigger()) {
                        HistogramPoint hist = m_curdp.getData();
                        // The point's node must be a ModuleNode or null; any other ProfileNode
                        // type throws ClassCastException here.
                        ModuleNode mod = (ModuleNode)hist.getNode();
                        ProfileNode ref = hist.getReferenceNode();
                        
                        JPopupMenu popup = new JPopupMenu();
                        
                        // add menu items.
                        if (ref != null) {
                            JMenuItem menuitem = new JMenuItem(ProfileRC.getResString("menu.item.show.graph.for") + ref.getName());
                            menuitem.addActionListener(new ShowGraphAction(ref));
                            popup.add(menuitem);
                        }
                        
                        if (mod != null) {
                            JMenuItem menuitem = new JMenuItem(ProfileRC.getResString("menu.item.show.code.for") + mod.getName());
                            menuitem.addActionListener(new ShowCodeAction(mod, hist.getLine()));
                            popup.add(menuitem);
                        }
                        
                        // The module's own graph is offered only when the module is not already
                        // the reference node and it has graphs.
                        if (mod != null && mod != ref && mod.getGraphs() != null) {
                            JMenuItem menuitem = new JMenuItem(ProfileRC.getResString("menu.item.show.graph.for") + mod.getName());
                            menuitem.addActionListener(new ShowGraphAction(hist.getNode()));
                            popup.add(menuitem);
                        }
                        
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        );
    }
    
    /**
     *
     * <code>ShowGraphAction</code> listens for context menu selections on a histogram point.  The listener
     * attached to our parent listens specifically for <code>ProfileNode</code> graph requestss.
     *
     * @see ActionListener
     * @see DJProfileListener
     */
    private class ShowGraphAction implements ActionListener {
        /**
         * The node is captured when the menu is built, so a later mouse move does not change what
         * the item shows.
         */
        private ProfileNode m_pn;
        
        ShowGraphAction(ProfileNode node) {
            m_pn = node;
        }
        
        public void actionPerformed(ActionEvent e) {
            runListeners(m_pn);
        }
    }
    
    /**
     *
     * <code>ShowCodeAction</code> listens for context menu selections on a histogram point.  The listener
     * attached to our parent listens specifically for <code>ModuleNode</code> code requests.
     *
     * @see ActionListener
     * @see DJProfileListener
     */
    private class ShowCodeAction implements ActionListener {
        /**
         * Module and line are captured when the menu is built, independent of later mouse moves.
         */
        private ModuleNode m_module;
        private int m_line;
        
        ShowCodeAction(ModuleNode mod, int line) {
            m_module = mod;
            m_line = line;
        }
        
        public void actionPerformed(ActionEvent e) {
            runListeners(m_module, m_line);
        }
    }
    
    /**
     *
     * <code>setInfo</code> is a private helper that resets the text of our informational label.
     */
    private void setInfo() {
        
        // Indicate what position we're currently over.
        if (m_curdp == null) {
            // The text is empty when no bar is under the mouse.
            m_info.setText("");
        }
        else {
            m_info.setText(m_curdp.toString());
        }
        
        // Reset our boundaries.
        Dimension newlabel = m_info.getPreferredSize();
        // The bounds follow the preferred size on every call because the panel has no layout
        // manager. The label sits 5 px below the horizontal axis, at its left end.
        m_info.setBounds(m_leftx, m_boty + 5, (int)newlabel.getWidth(), (int)newlabel.getHeight());
    }
    
    /**
     *
     * <code>setBounds</code> is overridden to recaclulate the layout of the graphs based on the size of this
     * component, then fire up the parent method. Every resize, setSize included, ends here.
     *
     * @see DataPoint
     */
    public void setBounds(int x, int y, int w, int h) {
        // Layout is recomputed only when the size actually changes; setting the same size again
        // leaves the bars as they are.
        Dimension oldsize = getSize();
        super.setBounds(x, y, w, h);
        if (!oldsize.equals(getSize())) {
            Insets myinsets = getInsets();
            
            int mypanewidth = getWidth() - myinsets.left - myinsets.right;
            int mypaneheight = getHeight() - myinsets.top - myinsets.bottom;
            
            // Measure the label height using sample text.
            String info = m_info.getText();
            // "Aj" has both a tall letter and a descender, giving a full line height; the current
            // text is restored right after.
            m_info.setText("Aj");
            Dimension fontsize = m_info.getPreferredSize();
            m_info.setText(info);
            int fontheight = (int)fontsize.getHeight();
            
            // 65 px are kept left of the axis for tick numbers, and the axis ends 10 px before the
            // right edge. A 400 px wide pane with no insets gives an axis from 65 to 390.
            m_leftx = 65 + myinsets.left;
            // Ten equal ticks fill the height left after the label line and 40 px of margins,
            // rounded down. A 300 px pane with a 16 px label gives 24 px ticks and a 240 px chart.
            // Its axis is at y 274 and its top at y 34.
            m_htick = (mypaneheight-fontheight-40)/10;
            m_rightx = mypanewidth - 75 + m_leftx;
            m_boty = mypaneheight + myinsets.top - (fontheight+10);
            m_topy = m_boty - m_htick*10;
            
            //reset our info bar
            setInfo();
            
            // Create the width for each bar + separation.
            int diff = (m_rightx-m_leftx-6)/Math.max(1, m_points.length);
            // The pitch is the axis length less a 6 px gap, split evenly and capped at 15 px. With
            // an axis from 65 to 390, 20 points give 319/20 = 15 and 40 points give 7.
            if (diff > 15) {
                diff = 15;
            }
            
            // leave a small gap between bars.
            int width =  diff - 1;
            // One pixel of gap is left between bars, two once the pitch reaches 10.
            // createRectangle takes off 2 more, so a 15 px pitch gives an 11 px box.
            if (diff >= 10) {
                width--;
            }
            
            // Create our datapoints and set them all up.
            int xposn = m_leftx + 6;
            int chartheight = 10*m_htick;
            
            // Bars go left to right in array order, starting 6 px right of the vertical axis so
            // the 5 px tick marks never touch them.
            for (int i = 0; i < m_points.length; i++) {
                
                HistogramPoint cur = m_points[i].getData();
                
                // Get our color for this data point.
                Color rel = m_rest;
                // Each value is ranked against the largest value: at least 90% is red, at least
                // 80% orange, at least half green, anything less blue.
                if (cur.getValue() >= m_maxval*0.9) {
                    rel = m_top10;
                }
                else if (cur.getValue() >= m_maxval*0.8) {
                    rel = m_top20;
                }
                else if (cur.getValue() >= m_maxval/2) {
                    rel = m_top50;
                }
                
                // Set up our Rectangle with this color.
                m_points[i].createRectangle(xposn, width, rel);
                xposn += diff;
            }
        }
    }
    
    /**
     *
     * <code>getPreferredSize</code> returns the preferred size for this component, which we define as
     * 75 + (points array length)*8 for width and 150 for height.
     *
     * @return the preferred <code>Dimension</code> for this JPanel.
     * @see Dimension
     */
    public Dimension getPreferredSize() {
        return ( new Dimension(m_minwidth, m_minheight) );
    }
    
    /**
     *
     * <code>paintComponent</code> is overridden to indicate what we need to repaint on the screen.  We overload Swing's
     * version of the graphics, and paint out our histogram array using the paint methods from <code>DataPoint</code>
     *
     * @param g the Graphics context for this component.
     * @see DataPoint
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing on a copy keeps color changes out of the Graphics that Swing passed in. The grid
        // is drawn first, then the bars.
        Graphics2D g2 = (Graphics2D)g.create();
        
        drawGrid(g2);
        
        for (int i = 0; i < m_points.length; i++) {
            m_points[i].draw(g2);
        }
        g2.dispose();
    }
    
    /**
     *
     * <code>drawGrid</code> is a private helper that goes through and draws usual graph accessories:  the small
     * number identifiers and the graph lines.
     *
     * @param g the Graphics context for this component.
     */
    private void drawGrid(Graphics g) {
        FontMetrics fm = getFontMetrics(getFont());
        int dadj = fm.getDescent();
        
        // The vertical axis reaches 5 px above the top tick.
        g.drawLine(m_leftx, m_boty, m_rightx, m_boty);
        g.drawLine(m_leftx, m_topy-5, m_leftx, m_boty);
        
        int ypos = m_topy;
        // Numbers run from the full scale at the top, down by one tick each step. The baseline
        // gets no number, so 0 is never printed. Each number is right-aligned 7 px left of the
        // axis and centered vertically on its tick.
        int numeral = m_ticksize*10;
        for (int i = 0; i < 10; i++) {
            g.drawLine(m_leftx-5, ypos, m_leftx+5, ypos);
            
            String data = String.valueOf(numeral);
            int wid = fm.stringWidth(data);
            g.drawString(data, m_leftx-7-wid, ypos+fm.getHeight()/2-dadj);
            
            ypos += m_htick;
            numeral -= m_ticksize;
        }
        
        // The units text is centered on the vertical axis, just above the top number.
        ypos = m_topy-dadj-8;
        int wid = fm.stringWidth(m_units);
        g.drawString(m_units, m_leftx-wid/2, ypos);
    }
    
    /**
     *
     * <code>DataPoint</code> is a private class that encapsulates one histogram data point and all associated
     * data, including the size and shape of the column.
     *
     */
    private class DataPoint {
        
        /* Our data. */
        private HistogramPoint m_data;
        
        /*
         * These variables are incapsulated wholly within this class.  They encapsulate the data
         * for this histogram bar, namely the color to paint it (which is derived from the parent
         * class), and the box into which we paint the abstract "bar".
         */
        private Rectangle2D m_box = null;
        private Color m_color = null;
        
        /**
         *
         * <code>DataPoint</code> constructs a DataPoint.
         *
         * @param data the histogram data point we are using to create this column.
         * @see HistogramPoint
         */
        DataPoint(HistogramPoint data) {
            m_data = data;
        }
        
        /**
         *
         * <code>getData</code> returns the <code>HistogramPoint</code> associated with this class.
         *
         * @return the HistogramPoint for this object.
         * @see HistogramPoint
         */
        HistogramPoint getData() {
            return (m_data);
        }
        
        /**
         *
         * <code>createRectangle</code> sets up the box for this DataPoint.  To set up the box, we
         * have to know the value of this datapoint and the full scale of the ordinate axis.
         *
         * @param xpos the horizontal location at which this bar is drawn.
         * @param width the width of the bar.
         * @param fillcolor The color to use when filling the bar.
         */
        void createRectangle(int xpos, int width, Color fillcolor) {
            m_color = fillcolor;
            // The height is the value's share of the full scale times the chart height, truncated.
            // A value of 347 on a 500 scale with 24 px ticks gives 166 px. Since the full scale is
            // at least the peak, no bar rises above the top tick.
            int height = (int)((m_data.getValue()/m_fullscale)*m_htick*10);
            // The box stands on the horizontal axis and grows upward.
            m_box = new Rectangle2D.Double(xpos, m_boty-height, width-2, height);
        }
        
        /**
         *
         * <code>draw</code> is the private method that actually draws the bar.  If createRectangle has
         * not been called prior to this point, then it will fail.
         *
         * @param g2 the Graphics context for this component.
         */
        void draw(Graphics2D g2) {
            g2.setPaint( m_color );
            g2.fill(m_box);
            g2.setPaint(Color.black);
            g2.draw(m_box);
        }
        
        /**
         *
         * <code>contains</code> tells us if the passed-in point is in the rectangle that we have defined to represent this.
         *
         * @param test the point to test for containment in our rectangle.
         */
        boolean contains(Point test) {
            
            // Before the first layout there is no box, so no point is reported as inside.
            if (m_box == null) {
                return false;
            }
            return m_box.contains(test);
        }
      
        /**
         *
         * <code>toString</code> returns our data's toString().
         *
         * @return our description (which is our node's description)
         */
        public String toString() {
            return ( m_data.toString() );
        }
    }
    
    /**
     *
     * <code>addProfileListener</code> adds a passed in listener to its internal list.
     *
     * @param dpl the listener we wish to add
     * @see DJProfileListener
     */
    public void addProfileListener(DJProfileListener dpl) {
        m_listeners.add(dpl);
    }
    
    /**
     *
     * <code>removeProfileListener</code> removes a passed in listener from its internal list if found.
     *
     * @param dpl the listener we wish to remove.
     * @see DJProfileListener
     */
    public void removeProfileListener(DJProfileListener dpl) {
        m_listeners.remove(dpl);
    }
    
    /**
     *
     * <code>runListeners</code> is a private routine that goes through and informs all listeners of the information
     * passed to this function.
     *
     * @param node The node we would like to display.
     * @see DJProfileListener
     * @see ProfileNode
     */
    
    private void runListeners(ProfileNode node) {
        // Listeners are called in the order they were added.
        for (int i = 0; i < m_listeners.size(); i++) {
            DJProfileListener dpl = (DJProfileListener)m_listeners.get(i);
            dpl.showGraph(node);
        }
    }

    private void runListeners(ProfileNode node, int line) {
        for (int i = 0; i < m_listeners.size(); i++) {
            DJProfileListener dpl = (DJProfileListener)m_listeners.get(i);
            dpl.showCode(node, line);
        }
    }
    
    //our collection of points.
    private DataPoint[] m_points;
    double m_maxval;
    private String m_units;
    
    private int m_ticksize;
    private int m_minwidth, m_minheight;
    private int m_fullscale;
    
    //the axis for the graph
    private int m_leftx;
    private int m_rightx;
    private int m_boty;
    private int m_topy;
    private int m_htick;
    
    // the colors for the top 10, 20, 50 and rest of the launches.
    private Color m_top10;
    private Color m_top20;
    private Color m_top50;
    private Color m_rest;
    
    //the data point the mouse is currently over.
    private DataPoint m_curdp = null;
    private JLabel m_info;
    
    //our listeners.
    private Vector m_listeners = new Vector();
}
