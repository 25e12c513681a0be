/*
 * Drives the call graph tab on the event thread. The first ChartPane under it is the callers pie
 * and the second is the callees pie. Each pie is painted into an offscreen image and its slices
 * are then read through private fields. Hover labels, popup menus and double clicks check that
 * moving between nodes rebuilds both pies.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Job 9: the call graph tab, its pies and the callers it builds. */
class CallGraphTest {

    /** Lays a pie out at 300x300 and gives each slice as "text = ms (degrees)". */
    static List<String> slices(ChartPane pane) throws Exception {
        // The pane is sized and painted once so that its points carry the degrees read below.
        // Reading them before painting would not give a laid-out pie.
        pane.setSize(new Dimension(300, 300));
        pane.paintComponent(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        List<String> slices = new ArrayList<>();
        for (Object dp : (Vector) Gui.field(pane, "m_points")) {
            // Each point's toString gives the text part. m_data must be a floating value for %.2f
            // and m_degrees an integer for %d, or String.format throws.
            slices.add(String.format("%s = %.2f (%d)", dp, Gui.field(dp, "m_data"), Gui.field(dp, "m_degrees")));
        }
        return slices;
    }

    static List<String> texts(java.awt.Container c) {
        List<String> texts = new ArrayList<>();
        for (JLabel l : Gui.find(c, JLabel.class)) {
            // Trimmed so that padded label texts compare equal to the expected strings.
            texts.add(l.getText().trim());
        }
        return texts;
    }

    @Test
    void job9_showsTheNodeWithItsCallersAndCalleesAndMovesAlongThem() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            DJProfiler dj = new DJProfiler(p);
            dj.setVisible(true);
            // Index 3 is the tab that DJProfilerTest checks is titled "Call Graph".
            CallInfoPane cg = (CallInfoPane) Gui.tabs(dj).getComponentAt(3);
            dj.showGraph(LoadTest.node(p, "square"));
            assertTrue(texts(cg).containsAll(List.of("square", "main.djs", "30.00 ms.", "18.00 ms.", "4")),
                    texts(cg).toString());
            ChartPane callers = Gui.find(cg, ChartPane.class).get(0);
            ChartPane callees = Gui.find(cg, ChartPane.class).get(1);
            // The two callees share square's 30 ms. 18 of 30 is 216 of 360 degrees and 12 of 30 is
            // 144.
            assertEquals(List.of("Function: square (module: main.djs) = 18.00 (216)",
                    "Function: mult (module: util.djs) = 12.00 (144)"), slices(callees));

            // This point lies in the square slice, so the labels show its text and its share, 18 /
            // 30 = 60%.
            Gui.move(callees, 150, 100);
            assertEquals(List.of("Function: square (module: main.djs)", "18.00 ms.  (60.00%)"), texts(callees));
            // This point falls in the mult slice: 12 / 30 = 40%.
            Gui.move(callees, 190, 160);
            assertEquals("12.00 ms.  (40.00%)", texts(callees).get(1));
            assertEquals(List.of("Show callers", "Show code"), Gui.popup(callees, 190, 160));
            // A double click on the mult slice makes mult the shown node, and both pies are
            // rebuilt for it.
            Gui.click(callees, 190, 160, 2);
            assertTrue(texts(cg).contains("mult"));

            // mult has a single call site in square, so that one slice takes the whole 360
            // degrees.
            assertEquals(List.of("Called in function square (Module: main.djs, line 9) = 12.00 (360)"),
                    slices(callers));
            Gui.move(callers, 150, 100);
            assertEquals(List.of("Show callees", "Show code"), Gui.popup(callers, 150, 100));
            // A double click on the caller slice goes back to square.
            Gui.click(callers, 150, 100, 2);
            assertTrue(texts(cg).contains("square"));
            dj.dispose();
            // Returns null because Gui.edt takes a Callable.
            return null;
        });
    }

    @Test
    void callersMergeByLineWithTheCallingFunctionAttached() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        CallInfoPane cg = Gui.edt(() -> new CallInfoPane(p, Color.white));
        ChartPane callers = Gui.find(cg, ChartPane.class).get(0);
        Gui.edt(() -> {
            cg.setNode(LoadTest.node(p, "java.lang.Math.sqrt"));
            // sqrt has only one caller, so its site fills the pie.
            assertEquals(List.of("Called in function mult (Module: util.djs, line 2) = 3.00 (360)"), slices(callers));
            cg.setNode(LoadTest.node(p, "square"));
            // Both of square's call sites are in main.djs. Each line is a slice of its own: 24 + 6
            // = 30 ms, 24/30 × 360 = 288 and 6/30 × 360 = 72.
            assertEquals(List.of("Module: main.djs, line 4 = 24.00 (288)", "Module: main.djs, line 7 = 6.00 (72)"),
                    slices(callers));
            cg.setNode(LoadTest.node(p, "fetchRows"));
            // A caller that is an event, not a module line, is named as the event.
            assertEquals(List.of("Event: OnStart = 8.00 (360)"), slices(callers));
            return null;
        });
    }

    static List<String> degrees(double... values) throws Exception {
        ChartPane pane = new ChartPane();
        for (double v : values) {
            pane.addDataPoint("slice", v);
        }
        List<String> degrees = new ArrayList<>();
        for (String s : slices(pane)) {
            // Keeps only the number between the parentheses of each slice text.
            degrees.add(s.substring(s.indexOf('(') + 1, s.indexOf(')')));
        }
        return degrees;
    }

    @Test
    void pieDegreesAddUpTo360WithAOneDegreeMinimum() throws Exception {
        // Each tiny slice is raised to the one-degree minimum, and the large one takes the rest:
        // 360 − 2 = 358.
        assertEquals(List.of("358", "1", "1"), degrees(1000, 1, 1));
        // Seven equal values give 360 / 7 ≈ 51.4. Four slices of 51 and three of 52 make 204 + 156
        // = 360.
        assertEquals(List.of("51", "51", "51", "51", "52", "52", "52"), degrees(1, 1, 1, 1, 1, 1, 1));
        // When every value is zero, the circle is still split evenly: 180 and 180.
        assertEquals(List.of("180", "180"), degrees(0, 0));

        // A resize through setBounds lays the pie out again: a point beyond the old circle hits.
        ChartPane pane = new ChartPane();
        pane.addDataPoint("slice", 1);
        // The first layout is at 300x300.
        slices(pane);
        pane.setBounds(0, 0, 600, 600);
        pane.paintComponent(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
        Gui.move(pane, 500, 300);
        // The label shows the slice's text only if the hit test used the 600x600 layout.
        assertEquals("slice", texts(pane).get(0));
    }
}
