/*
 * Checks the model classes without any window: how ModuleNode splits its source and finds function
 * and include lines, how LineNumber and HistogramPoint order, what a ProfileInstance's histograms
 * hold, and how graph data gives exclusive times and merged called nodes. Each test builds a
 * ProfileInstance from Gui.sample() or from text records (header, node, |source, graph, line)
 * passed to Gui.profile. Nodes are then found by name through LoadTest.node.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under the views: module source, line ordering, histogram points and graph times. */
class ModelTest {

    /**
     * Reads a module's whole source as a list, one entry per index from 0 to getLineCount() - 1,
     * so a split can be checked in one assertion.
     */
    static List<String> lines(ModuleNode m) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < m.getLineCount(); i++) {
            lines.add(m.getProgramCode(i));
        }
        return lines;
    }

    @Test
    void moduleSourceSplitsAtTheOneLineEndingItUses() throws Exception {
        // Source lines keep their own endings, so the crlf module reads a CRLF, CRLF, b LF c. Only
        // the first line's ending is used for splitting, which leaves the bare LF inside the third
        // line. A module with no ending at all is one line.
        ProfileInstance p = new ProfileInstance(Gui.profile("header DJPROF 1 0 0\n"
                + "node 0 crlf 0 0\n|a\r\n|\r\n|b\n|c\n"
                + "node 0 cr 0 0\n|a\r|b\n"
                + "node 0 lf 0 0\n|a\n|b\n"
                + "node 0 none 0 0\n|only\n"));
        assertEquals(List.of("a", "", "b\nc"), lines((ModuleNode) LoadTest.node(p, "crlf")));
        assertEquals(List.of("a", "b"), lines((ModuleNode) LoadTest.node(p, "cr")));
        assertEquals(List.of("a", "b"), lines((ModuleNode) LoadTest.node(p, "lf")));
        assertEquals(List.of("only"), lines((ModuleNode) LoadTest.node(p, "none")));
    }

    @Test
    void functionAndIncludeLinesAreFoundByTheirFirstWord() throws Exception {
        // Indexes 0 to 9: the word function matches in any case, after leading blanks, with a
        // space, tab or parenthesis after it. functional(z) and a bare function give no
        // definition, and a bare include is not an include line.
        ProfileInstance p = new ProfileInstance(Gui.profile("header DJPROF 1 0 0\n"
                + "node 0 m 0 0\n|function foo(a)\n|FUNCTION bar (x)\n|  function\tbaz(y)\n"
                + "|Function qux\n|functional(z)\n|function\n"
                + "|include \"x\"\n|INCLUDE y\n|include\n|function foo()\n"));
        ModuleNode m = (ModuleNode) LoadTest.node(p, "m");
        assertEquals("foo", m.getFunctionName(0));
        assertEquals("bar", m.getFunctionName(1));
        assertEquals("baz", m.getFunctionName(2));
        assertEquals("qux", m.getFunctionName(3));
        assertFalse(m.isFunctionDef(4));
        assertFalse(m.isFunctionDef(5));
        assertTrue(m.getIsInclude(6));
        assertTrue(m.getIsInclude(7));
        assertFalse(m.getIsInclude(8));
        // foo is defined at both 0 and 9, and the later one is given; an unknown name gives 0, the
        // same as a function on the first line.
        assertEquals(9, m.getFunctionLine("foo"));
        assertEquals(0, m.getFunctionLine("nope"));
    }

    @Test
    void lineNumbersAndHistogramPointsOrder() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        ProfileNode main = LoadTest.node(p, "main.djs");
        ProfileNode util = LoadTest.node(p, "util.djs");
        ProfileNode square = LoadTest.node(p, "square");
        // A null node sorts before any node, and two null nodes compare by line. Otherwise the
        // node decides first and the line only within one node. compareTo gives exactly -1 or 1.
        assertEquals(-1, new LineNumber(null, 5).compareTo(new LineNumber(main, 0)));
        assertEquals(1, new LineNumber(main, 0).compareTo(new LineNumber(null, 5)));
        assertEquals(-1, new LineNumber(null, 1).compareTo(new LineNumber(null, 9)));
        assertEquals(-1, new LineNumber(main, 9).compareTo(new LineNumber(util, 0)));
        assertEquals(1, new LineNumber(main, 9).compareTo(new LineNumber(main, 2)));

        LineNumber at = new LineNumber(main, 7);
        // At the same line a point without a function sorts before one with square, and equals
        // ignores the count, 1 against 99.
        assertEquals(-1, new HistogramPoint(at, 1, "u").compareTo(new HistogramPoint(at, square, 1, "u")));
        assertEquals(1, new HistogramPoint(at, square, 1, "u").compareTo(new HistogramPoint(at, 1, "u")));
        assertTrue(new HistogramPoint(LoadTest.node(p, "print"), 1, "u")
                .compareTo(new HistogramPoint(square, 1, "u")) < 0);
        assertTrue(new HistogramPoint(at, square, 1, "u").equals(new HistogramPoint(at, square, 99, "u")));
    }

    @Test
    void histogramsLeaveOutDefinitionAndUnhitLinesAndKeepEqualPointsOnce() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.profile("header DJPROF 1 1 0.5\n"
                + "node 0 m 1 0.4\n|function f()\n|x\n|y\n"
                + "node 1 f 2 0.1 0\nnode 3 dup 1 0.001\nnode 2 dup 2 0.002\n"
                + "graph 0 1 0.4\nline 0 1 2 0.3\nline 0 2 0 0\n"));
        List<String> points = new ArrayList<>();
        for (HistogramPoint h : p.getIterationHistogram()) {
            points.add(h.toString());
        }
        assertEquals(List.of("Profile: " + p.getName() + ", 1 iteration(s)", "Function: dup, 1 iteration(s)",
                "Function: f (Module: m, line 1), 2 iteration(s)", "Module: m, line 2, 2 iteration(s)"),
                points);
        assertEquals("Module: m, line 2, 300 ms.", p.getTimeHistogram()[3].toString());
    }

    @Test
    void graphTimesExcludeChildrenDownToZeroAndCalledNodesMerge() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        ProfileNode square = LoadTest.node(p, "square");
        assertEquals(0.018, square.getExclusiveTime(), 1e-9);
        HashMap called = square.getCalledNodes();
        assertEquals(1, called.size());
        ProfileCount mult = (ProfileCount) called.get(LoadTest.node(p, "mult"));
        assertEquals(4, mult.getHits());
        assertEquals(0.012, mult.getTime(), 1e-9);

        // The same child added under a second call-site line counts once.
        ProfileInstance twice = new ProfileInstance(Gui.sample());
        ProfileNode sq = LoadTest.node(twice, "square");
        GraphNode g = (GraphNode) sq.getGraphs().get(0);
        g.addChild(g.getChildren()[0], new LineNumber(LoadTest.node(twice, "main.djs"), 9));
        assertEquals(0.018, sq.getExclusiveTime(), 1e-9);
        assertEquals(4, ((ProfileCount) sq.getCalledNodes().get(LoadTest.node(twice, "mult"))).getHits());

        ProfileInstance over = new ProfileInstance(Gui.profile("header DJPROF 1 0 0\n"
                + "node 0 m 1 0.01\n|x\nnode 3 g 1 0.03\ngraph 0 1 0.01\ngraph 1 1 0.03 0 0 0\n"));
        assertEquals(0.0, LoadTest.node(over, "m").getExclusiveTime());
    }
}
