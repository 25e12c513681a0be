/*
 * Runs the profiler inside this process and looks up its window among Frame.getFrames once main
 * has returned. It then acts on the event thread and prints key=value lines, which Gui.child loads
 * as Properties. System.exit ends the process whatever windows are still open.
 */
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Test helper run in a child process by Gui.child: starts the program with DJProfiler.main on
 * the arguments after the first, then does what the first says, printing key=value lines:
 * "print" what the window shows, "exit" File > Exit on a moved window and divider, "topics"
 * Help > Topics and the dialog it shows, if any.
 */
public class Child {
    public static void main(String[] args) throws Exception {
        Class.forName("Gui"); // loads MouseEvent before the window shows (see Gui)
        // The first argument names the action, so it is dropped before the rest reach the program.
        DJProfiler.main(Arrays.copyOfRange(args, 1, args.length));
        DJProfiler dj = null;
        for (Frame f : Frame.getFrames()) {
            // If several profiler frames exist, the last one listed is used. If none exists, dj
            // stays null and Gui.tabs below fails.
            if (f instanceof DJProfiler) {
                dj = (DJProfiler) f;
            }
        }
        // Copied into an effectively final local so that the lambdas can capture it.
        DJProfiler frame = dj;
        JTabbedPane tabs = Gui.tabs(frame);
        if (args[0].equals("exit")) {
            SwingUtilities.invokeAndWait(() -> {
                // These bounds and this divider are the values the exit test expects to find
                // saved: width 640 and divider 250.
                frame.setBounds(10, 20, 640, 480);
                ((ProfileTreeView) tabs.getComponentAt(0)).setDividerLocation(250);
                Gui.item(frame, "menu.file.exit").doClick();
            });
        } else if (args[0].equals("topics")) {
            // invokeLater, not invokeAndWait, because the action may open a modal dialog. That
            // dialog would block invokeAndWait until it closed. This thread sleeps instead and
            // then reads whatever dialog is showing.
            SwingUtilities.invokeLater(() -> Gui.item(frame, "menu.help.topics").doClick());
            Thread.sleep(2000);
            for (JDialog d : dialogs()) {
                JOptionPane pane = Gui.find(d, JOptionPane.class).get(0);
                // Printed as the "dialog" key, which is in the form "title: message".
                System.out.println("dialog=" + d.getTitle() + ": " + pane.getMessage());
            }
        } else {
            SwingUtilities.invokeAndWait(() -> {
                System.out.println("title=" + frame.getTitle());
                System.out.println("tabs=" + tabs.getTabCount());
                System.out.println("tab0=" + tabs.getComponentAt(0).getClass().getName());
                // Without a window manager the X server may move and size the window, so the
                // bounds are those that main read from the settings and set.
                Rectangle s = EngineProfilerSettings.getBounds();
                System.out.println("bounds=" + s.x + "," + s.y + "," + s.width + "," + s.height);
                System.out.println("font=" + UIManager.getFont("Label.font").getSize2D() + ","
                        + UIManager.getFont("Label.font").getStyle());
                if (tabs.getComponentAt(0) instanceof ProfileTreeView) {
                    ProfileTreeView tv = (ProfileTreeView) tabs.getComponentAt(0);
                    System.out.println("divider=" + tv.getDividerLocation());
                    // The preferred width of the first column of the first table in the tree view.
                    System.out.println("column0=" + Gui.find(tv, JTable.class).get(0)
                            .getColumnModel().getColumn(0).getPreferredWidth());
                }
            });
        }
        // Exits with 0 unless the program has already ended the process with its own code.
        System.exit(0);
    }

    private static JDialog[] dialogs() {
        // Only dialogs that are showing are listed, so hidden or disposed ones are skipped.
        return Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).toArray(JDialog[]::new);
    }
}
