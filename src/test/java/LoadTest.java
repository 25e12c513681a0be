/*
 * Loads the sample profile through ProfileInstance and checks the node groups, module ownership,
 * totals, the root graph and per-line counts. It also checks the messages for bad headers,
 * versions, owners, truncated files and missing files, and counts /proc/self/fd entries to see
 * that no file stays open. Parent chains and call sites of the graph are followed last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Job 1: loading a profile file, and the rules the loading rests on. */
class LoadTest {

    static ProfileNode node(ProfileInstance p, String name) {
        // Gives the first node with that name. An AssertionError is thrown if there is none.
        for (ProfileNode n : p.getProfileNodes()) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        throw new AssertionError("no node " + name);
    }

    static List<String> names(Vector nodes) {
        List<String> names = new ArrayList<>();
        for (Object n : nodes) {
            // The profile itself is among the other nodes and is listed as "(profile)".
            names.add(n instanceof ProfileInstance ? "(profile)" : ((ProfileNode) n).getName());
        }
        return names;
    }

    @Test
    void job1_loadsNodeTableGraphsAndLineCounts() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        assertEquals(List.of("main.djs", "util.djs"), names(p.getModules()));
        assertEquals(List.of("square", "mult", "unused"), names(p.getUserFunctions()));
        assertEquals(List.of("print"), names(p.getFunctions()));
        assertEquals(List.of("fetchRows"), names(p.getExtFunctions()));
        assertEquals(List.of("(profile)", "OnStart", "java.lang.Math.sqrt"), names(p.getOtherNodes()));
        assertSame(node(p, "util.djs"), ((UserFunctionNode) node(p, "mult")).getModule());
        assertEquals(1, p.getTotalCount().getHits());
        // A tolerance of 1e-9, since the time is a double.
        assertEquals(0.070, p.getTotalCount().getTime(), 1e-9);

        GraphNode[] top = p.getRootGraph().getChildren();
        assertEquals(2, top.length);
        assertSame(p, p.getRootGraph().getOwner());

        // Line 8 of main.djs is counted under both calls of square: 3 + 1 hits.
        ModuleNode main = (ModuleNode) node(p, "main.djs");
        assertEquals(4, main.getLineInfo(8).getHits());
        assertEquals(0.030, main.getLineInfo(8).getTime(), 1e-9);
        assertEquals(3, main.getLineInfo(3).getHits());
    }

    static void assertRefused(String file, String message) {
        ProfileException e = assertThrows(ProfileException.class, () -> new ProfileInstance(file));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void refusesOtherFilesWithAMessageAndClosesEveryFile() throws Exception {
        // Counts this JVM's open file descriptors, which needs a /proc file system as on Linux.
        int open = new File("/proc/self/fd").list().length;
        // A successful load comes first, so any file it left open would also count.
        new ProfileInstance(Gui.sample());
        assertRefused(Gui.profile("header DJPROX 1 0 0\n"), "is not a valid profile output file");
        assertRefused(Gui.profile("header DJPROF 2 0 0\n"), "is version 2 which I cannot read");
        // A function node whose owner module cannot be found.
        assertRefused(Gui.profile("header DJPROF 1 0 0\nnode 1 lost 0 0 -1\n"),
                "Unknown owner module for function lost");
        String cut = Gui.sample();
        try (RandomAccessFile f = new RandomAccessFile(cut, "rw")) {
            // Cuts the last 4 bytes, so reading runs out of data before the file is complete.
            f.setLength(f.length() - 4);
        }
        assertRefused(cut, "Error reading " + cut);
        assertRefused("no-such-file.out", "Error opening no-such-file.out");
        // "<=" allows for descriptors closed elsewhere in the meantime.
        assertTrue(new File("/proc/self/fd").list().length <= open);
    }

    @Test
    void parentChainsReachThreeDeepAndACallSiteWithoutModuleHasNoLine() throws Exception {
        ProfileInstance p = new ProfileInstance(Gui.sample());
        // The first graph of sqrt, whose parents are followed up to the root.
        GraphNode sqrt = (GraphNode) node(p, "java.lang.Math.sqrt").getGraphs().get(0);
        GraphNode mult = sqrt.getParent();
        assertSame(node(p, "mult"), mult.getOwner());
        assertSame(node(p, "square"), mult.getParent().getOwner());
        assertSame(node(p, "main.djs"), mult.getParent().getParent().getOwner());
        // Three parents above mult's graph is the root graph itself.
        assertSame(p.getRootGraph(), mult.getParent().getParent().getParent());
        LineNumber site = mult.getCallerLine(sqrt);
        assertSame(node(p, "util.djs"), site.getNode());
        assertEquals(1, site.getLine());

        ProfileNode event = node(p, "OnStart");
        GraphNode fetch = (GraphNode) node(p, "fetchRows").getGraphs().get(0);
        LineNumber noModule = fetch.getParent().getCallerLine(fetch);
        assertSame(event, noModule.getNode());
        // The event has no module, so its call site carries line -1.
        assertEquals(-1, noModule.getLine());
        // Looking up child graphs by that same -1 call site gives back fetchRows's graph first.
        assertSame(fetch, p.getChildGraphs(new LineNumber(event, -1))[0]);
    }
}
