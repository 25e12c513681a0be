/*
 * Checks that clicking a table header sorts its rows, and that double-clicks, colours and
 * scrolling go by the model row behind each view row. The tree view is built alone on the sample
 * profile, with Shown as its listener recording each request in order. The helpers for header
 * clicks, the right-hand table, tree selection and a code row's colour are shared with
 * StatisticsTest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/** Job 5: sorting the tables by a header click. */
class TableSorterTest {

    /**
     * A single click in the middle of the header cell, 2 pixels below its top.
     */
    static void clickHeader(JTable table, int column) {
        JTableHeader header = table.getTableHeader();
        Rectangle r = header.getHeaderRect(column);
        Gui.click(header, r.x + r.width / 2, r.y + 2, 1);
    }

    /**
     * Read again after every selection, since a selection can put another table into the right
     * scroll pane.
     */
    static JTable rightTable(ProfileTreeView tv) {
        return (JTable) ((JScrollPane) tv.getRightComponent()).getViewport().getView();
    }

    /**
     * Expanding each row as it is passed raises getRowCount, so the loop also visits rows just
     * opened. The first row whose text matches wins, and no match throws.
     */
    static void select(JTree tree, String name) {
        for (int r = 0; r < tree.getRowCount(); r++) {
            tree.expandRow(r);
            if (tree.getPathForRow(r).getLastPathComponent().toString().equals(name)) {
                tree.setSelectionRow(r);
                return;
            }
        }
        throw new AssertionError("no tree node " + name);
    }

    /** Records what a view asks the window to show. */
    static class Shown implements DJProfileListener {
        List<String> asked = new ArrayList<>();

        public void showCode(ProfileNode nd, int line) {
            asked.add("code " + nd.getName() + " " + line);
        }

        public void showGraph(ProfileNode nd) {
            asked.add("graph " + nd.getName());
        }
    }

    @Test
    void job5_headerClickSortsAndDoubleClickActsOnTheClickedRow() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            ProfileTreeView tv = new ProfileTreeView(p);
            Shown shown = new Shown();
            tv.addProfileListener(shown);
            JTable table = rightTable(tv);
            // One click on Calls sorts upward, 0 to 12; a second reverses it. Double-clicking view
            // row 0 then asks for java.lang.Math.sqrt's graph, not model row 0's.
            clickHeader(table, 2);
            assertEquals(0, table.getValueAt(0, 2));
            assertEquals(12, table.getValueAt(table.getRowCount() - 1, 2));
            clickHeader(table, 2);
            assertEquals("java.lang.Math.sqrt", table.getValueAt(0, 0));

            Rectangle row = table.getCellRect(0, 0, true);
            Gui.click(table, row.x + 5, row.y + 2, 2);
            assertEquals(List.of("graph java.lang.Math.sqrt"), shown.asked);

            // A group's table too: sorted by calls the other way, fetchRows is on top.
            select(StatisticsTest.tree(tv), "Functions");
            JTable funcs = rightTable(tv);
            // Column 1 is Iterations; unsorted the rows are print, fetchRows, so fetchRows at view
            // row 0 proves the second click reversed the order.
            clickHeader(funcs, 1);
            clickHeader(funcs, 1);
            row = funcs.getCellRect(0, 0, true);
            Gui.click(funcs, row.x + 5, row.y + 2, 2);
            assertEquals(List.of("graph java.lang.Math.sqrt", "graph fetchRows"), shown.asked);
            return null;
        });
    }

    @Test
    void sortedCodeTableColoursByModelLineAndFollowsAModuleSwitch() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            ProfileTreeView tv = new ProfileTreeView(p);
            JTree tree = StatisticsTest.tree(tv);
            select(tree, "main.djs");
            CodeTable code = (CodeTable) rightTable(tv);
            clickHeader(code, 0);
            clickHeader(code, 0);
            // Line 8, the definition of square, now stands in view row 2.
            assertEquals(8, code.getValueAt(2, 0));
            assertEquals(new Color(0xffa0a0), background(code, 2));
            assertEquals(new Color(0xffffa0), background(code, 9));
            assertEquals(code.getBackground(), background(code, 0));

            select(tree, "util.djs");
            assertEquals(6, code.getRowCount());
            assertEquals(6, code.getValueAt(0, 0));
            assertEquals("  end function", code.getValueAt(0, 4));
            select(tree, "main.djs");
            assertEquals(10, code.getRowCount());
            assertEquals("  include \"util.djs\"", code.getValueAt(9, 4));

            // Showing square's code, with the module longer than the view, brings view row 2 in.
            JScrollPane pane = (JScrollPane) tv.getRightComponent();
            // The pane is 5 rows tall, less than the module's 10. selectNode gets the model line
            // of square's definition, which the sort puts at view row 2.
            pane.setSize(1000, 5 * code.getRowHeight());
            pane.doLayout();
            UserFunctionNode square = (UserFunctionNode) LoadTest.node(p, "square");
            ModuleNode mod = square.getModule();
            tv.selectNode(mod, mod.getFunctionLine(square.getName()));
            assertTrue(pane.getViewport().getViewRect().contains(code.getCellRect(2, 0, true)));
            return null;
        });
    }

    /**
     * Takes the colour from the renderer getCellRenderer gives for the Code column of that view
     * row, without painting the table.
     */
    static Color background(CodeTable code, int row) {
        Component c = (Component) code.getCellRenderer(row, 4);
        return c.getBackground();
    }
}
