/*
 * Checks the iteration histogram (tab 1) and the time histogram (tab 2) through hover labels,
 * popup menus and clicks that switch tabs. Bar positions are worked out from the private fields
 * m_leftx and m_boty. The scale is read from m_fullscale and m_ticksize, and bar colours from
 * pixels of an offscreen paint.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Jobs 7 and 8: the histograms, their scale and their colours. */
class HistogramTest {

    /** The point just inside the bottom of bar i, once the histogram is laid out. */
    static int[] bar(Histogram h, int i) throws Exception {
        // Bar i is sampled at x = m_leftx + 6 + 15·i + 3 and two pixels above m_boty. With m_leftx
        // at 40, for example, bar 2 is sampled at x = 40 + 6 + 30 + 3 = 79.
        return new int[] { (Integer) Gui.field(h, "m_leftx") + 6 + 15 * i + 3, (Integer) Gui.field(h, "m_boty") - 2 };
    }

    static String hover(Histogram h, int i) throws Exception {
        int[] at = bar(h, i);
        Gui.move(h, at[0], at[1]);
        // The first label under the histogram holds the hover text.
        return Gui.find(h, JLabel.class).get(0).getText();
    }

    static Histogram histogram(JTabbedPane tabs, int tab) {
        Histogram h = (Histogram) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
        // A fixed 600x300 size, so every bar lies at the same point in every run.
        h.setSize(new Dimension(600, 300));
        return h;
    }

    // Bars in order: the profile, OnStart, fetchRows, java.lang.Math.sqrt, print, then main.djs
    // lines 0, 1, 2, 3 (bar 8), 5, 6, square at line 7 (bar 11), line 8, then util.djs.
    @Test
    void job7_iterationBarsDescribeThemselvesAndLeadToGraphOrCode() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            DJProfiler dj = new DJProfiler(p);
            dj.setVisible(true);
            JTabbedPane tabs = Gui.tabs(dj);
            // Tab 1 is selected so that the tab change after the click can be seen.
            tabs.setSelectedIndex(1);
            Histogram h = histogram(tabs, 1);
            assertEquals("Function: square (Module: main.djs, line 8), 4 iteration(s)", hover(h, 11));
            assertEquals(List.of("Show graph for square", "Show code for main.djs", "Show graph for main.djs"),
                    Gui.popup(h, bar(h, 11)[0], bar(h, 11)[1]));
            Gui.click(h, bar(h, 11)[0], bar(h, 11)[1], 1);
            // A click on a function bar opens the call graph tab, index 3.
            assertEquals(3, tabs.getSelectedIndex());

            // Back to tab 1, since the click moved away from it.
            tabs.setSelectedIndex(1);
            assertEquals("Module: main.djs, line 4, 3 iteration(s)", hover(h, 8));
            assertEquals(List.of("Show code for main.djs", "Show graph for main.djs"),
                    Gui.popup(h, bar(h, 8)[0], bar(h, 8)[1]));
            Gui.click(h, bar(h, 8)[0], bar(h, 8)[1], 1);
            // A line bar opens the code tab, index 0. Row 3, column 4 of the right table then
            // holds that line's source.
            assertEquals(0, tabs.getSelectedIndex());
            ProfileTreeView tv = (ProfileTreeView) tabs.getComponentAt(0);
            assertEquals("    x = x + square(i)", TableSorterTest.rightTable(tv).getValueAt(3, 4));
            dj.dispose();
            return null;
        });
    }

    @Test
    void job8_timeBarsDescribeThemselvesInMilliseconds() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            DJProfiler dj = new DJProfiler(p);
            JTabbedPane tabs = Gui.tabs(dj);
            Histogram h = histogram(tabs, 2);
            assertEquals("Module: main.djs, line 4, 26 ms.", hover(h, 8));
            assertEquals("Java method: java.lang.Math.sqrt, 3 ms.", hover(h, 3));
            // A Java method bar also leads to the call graph tab.
            Gui.click(h, bar(h, 3)[0], bar(h, 3)[1], 1);
            assertEquals(3, tabs.getSelectedIndex());
            dj.dispose();
            return null;
        });
    }

    static Histogram of(double... values) {
        HistogramPoint[] points = new HistogramPoint[values.length];
        for (int i = 0; i < values.length; i++) {
            // Point i stands for line i with no module, and its unit is "u".
            points[i] = new HistogramPoint(new LineNumber(null, i), values[i], "u");
        }
        return new Histogram(points, Color.white, "u");
    }

    @Test
    void scaleRoundsThePeakUpToTenWholeTicks() throws Exception {
        // Each row holds a peak, the expected full scale and the expected tick size; the full
        // scale is always ten ticks. For example, 347 gives ticks of 50 and a full scale of 500,
        // 12 gives 3 and 30, and 7 gives 1 and 10.
        double[][] cases = { { 347, 500, 50 }, { 100, 100, 10 }, { 12, 30, 3 }, { 7, 10, 1 } };
        for (double[] c : cases) {
            // The second value, 1, is below the peak, so the first value alone sets the scale.
            Histogram h = of(c[0], 1);
            assertEquals((int) c[1], Gui.field(h, "m_fullscale"), "peak " + c[0]);
            assertEquals((int) c[2], Gui.field(h, "m_ticksize"), "peak " + c[0]);
        }
    }

    @Test
    void barsAreColouredByTheirRankAgainstThePeak() throws Exception {
        // An empty histogram is laid out too, so that having no points is covered.
        of().setBounds(0, 0, 400, 300);
        Histogram h = of(100, 85, 60, 10);
        // A layout manager other than the scroll pane's sizes it through setBounds.
        h.setBounds(0, 0, 400, 300);
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Painted into an image so that the colour of each bar can be read as a pixel.
        h.paintComponent(img.getGraphics());
        // Against a peak of 100, the values 100, 85, 60 and 10 are expected in red, orange, green
        // and blue.
        Color[] expected = { Color.red, Color.orange, Color.green, Color.blue };
        for (int i = 0; i < expected.length; i++) {
            int[] at = bar(h, i);
            assertEquals(expected[i].getRGB(), img.getRGB(at[0], at[1]), "bar " + i);
        }
    }
}
