/*
 * Drives the DJProfiler window on the sample profile inside Gui.edt, so all Swing work runs on the
 * event thread, and checks the statistics tab at index 0. It covers the group tree, the table
 * shown on the right for each selection, and the code table's colours and scrolling. It also
 * checks the popups and double-clicks that move to another tab or to code. The helpers read a
 * table's values or header names and dig the JTree out of the tree view's left scroll pane.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** Jobs 4 and 6: the statistics tab and the navigation from its tables. */
class StatisticsTest {

    /**
     * JTable.getValueAt takes view rows, so after a sort the list follows what is shown.
     */
    static List<Object> column(JTable table, int col) {
        List<Object> values = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            values.add(table.getValueAt(r, col));
        }
        return values;
    }

    static List<String> headers(JTable table) {
        List<String> names = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) {
            names.add(table.getColumnName(c));
        }
        return names;
    }

    static JTree tree(ProfileTreeView tv) {
        return (JTree) ((JScrollPane) tv.getLeftComponent()).getViewport().getView();
    }

    @Test
    void job4_treeTablesAndAnnotatedSource() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            DJProfiler dj = new DJProfiler(p);
            ProfileTreeView tv = (ProfileTreeView) Gui.tabs(dj).getComponentAt(0);
            JTree tree = tree(tv);
            TreeModel model = tree.getModel();
            assertEquals("Profile", model.getRoot().toString());
            List<String> groups = new ArrayList<>();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                groups.add(model.getChild(model.getRoot(), i).toString());
            }
            assertEquals(List.of("Modules", "User Functions", "Functions", "Other nodes"), groups);

            // The root's table lists all 9 nodes; square's row is found by name so row order does
            // not matter.
            JTable all = TableSorterTest.rightTable(tv);
            assertEquals(List.of("Name", "Type", "Calls", "Time (ms)", "ms per Call"), headers(all));
            assertEquals(9, all.getRowCount());
            int sq = column(all, 0).indexOf("square");
            assertEquals("User-defined function", all.getValueAt(sq, 1));
            assertEquals(4, all.getValueAt(sq, 2));
            assertEquals(0.0075, (Double) all.getValueAt(sq, 4), 1e-9);

            TableSorterTest.select(tree, "Functions");
            JTable funcs = TableSorterTest.rightTable(tv);
            assertEquals(List.of("Name", "Iterations", "Time (ms)"), headers(funcs));
            assertEquals(List.of("print", "fetchRows"), column(funcs, 0));

            // Selecting square shows its module's code (main.djs). Row 7 is its definition, row 3
            // shows 3 calls, and row 4, with no calls, gives null rather than 0.
            TableSorterTest.select(tree, "square");
            CodeTable code = (CodeTable) TableSorterTest.rightTable(tv);
            assertEquals(List.of("Line", "Calls", "Time (ms)", "ms per Call", "Code"), headers(code));
            assertEquals(10, code.getRowCount());
            assertEquals("  FUNCTION square (n)", code.getValueAt(7, 4));
            assertEquals(3, code.getValueAt(3, 1));
            assertEquals(null, code.getValueAt(4, 1));
            // The definition row is red, and row 0, the include line of main.djs, is yellow.
            assertEquals(new Color(0xffa0a0), TableSorterTest.background(code, 7));
            assertEquals(new Color(0xffffa0), TableSorterTest.background(code, 0));
            // The viewport is scrolled so the definition row is at the top, 7 row heights down;
            // going through main.djs and back to square must land there again.
            assertEquals(7 * code.getRowHeight(), ((JScrollPane) tv.getRightComponent()).getViewport().getViewPosition().y);
            TableSorterTest.select(tree, "main.djs");
            TableSorterTest.select(tree, "square");
            assertEquals(7 * code.getRowHeight(), ((JScrollPane) tv.getRightComponent()).getViewport().getViewPosition().y);
            dj.dispose();
            return null;
        });
    }

    static Rectangle row(JTable table, Object name) {
        return table.getCellRect(column(table, 0).indexOf(name), 0, true);
    }

    @Test
    void job6_doubleClickRunsTheFirstActionAndPopupsOfferAll() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        Gui.edt(() -> {
            DJProfiler dj = new DJProfiler(p);
            dj.setVisible(true);
            JTabbedPane tabs = Gui.tabs(dj);
            ProfileTreeView tv = (ProfileTreeView) tabs.getComponentAt(0);
            TableSorterTest.select(tree(tv), "User Functions");
            JTable funcs = TableSorterTest.rightTable(tv);
            // Each popup lists the row's actions in order, and a double-click runs the first.
            // square has a graph, so the graph comes first, while unused offers only its code.
            Rectangle square = row(funcs, "square");
            assertEquals(List.of("Show graph for square", "Show code for square"),
                    Gui.popup(funcs, square.x + 5, square.y + 2));
            Rectangle unused = row(funcs, "unused");
            assertEquals(List.of("Show code for unused"), Gui.popup(funcs, unused.x + 5, unused.y + 2));

            Gui.click(funcs, square.x + 5, square.y + 2, 2);
            // Tab 3 is where square's graph action lands; the test turns back to tab 0 to go on.
            assertEquals(3, tabs.getSelectedIndex());
            tabs.setSelectedIndex(0);
            Gui.click(funcs, unused.x + 5, unused.y + 2, 2);
            CodeTable code = (CodeTable) TableSorterTest.rightTable(tv);
            assertEquals("  function unused(a)", code.getValueAt(3, 4));

            // The same CodeTable stays on the right when the selection moves to main.djs, so code
            // now holds main.djs. At row 3 the popup offers the module's graph, then square's code
            // and graph. At row 7, square's definition, it offers only the graph, which a
            // double-click opens in tab 3.
            TableSorterTest.select(tree(tv), "main.djs");
            Rectangle call = code.getCellRect(3, 4, true);
            assertEquals(List.of("Show graph for main.djs", "Show code for square", "Show graph for square"),
                    Gui.popup(code, call.x + 5, call.y + 2));
            Rectangle def = code.getCellRect(7, 4, true);
            assertEquals(List.of("Show graph for square"), Gui.popup(code, def.x + 5, def.y + 2));
            Gui.click(code, def.x + 5, def.y + 2, 2);
            assertEquals(3, tabs.getSelectedIndex());
            dj.dispose();
            return null;
        });
    }
}
