/*
 * Helpers shared by the tests. They write profile files through ProfileWriter and run code on the
 * event thread, passing exceptions back to the caller. They also walk component trees and send
 * mouse events straight to components. Other helpers poll for showing dialogs, read private
 * fields, and start child JVMs whose standard output is parsed as Properties. The static block
 * runs the first time the class is used, which is why Child loads it by name first.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Test helpers: profile files made with the stubs/ writer, Swing work on the event thread, mouse
 * events, and child runs of the program.
 */
class Gui {

    static {
        // Loads MouseEvent before any window shows: loading it takes the toolkit's lock, and the
        // first load on the event thread can deadlock with the X thread making a mouse event.
        try {
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            // If this core class cannot be loaded, the AssertionError fails the class's
            // initialisation, so no test runs without it.
            throw new AssertionError(e);
        }
    }

    /** Writes a profile file from a description with the stubs/ writer. */
    static String profile(String description) throws IOException {
        File dir = Files.createTempDirectory("djprof").toFile();
        File text = new File(dir, "profile.txt");
        // The description is written as UTF-8 into its own fresh folder, next to the output file.
        Files.write(text.toPath(), description.getBytes("UTF-8"));
        return write(text.getPath(), new File(dir, "djprof.out").getPath());
    }

    /** Writes the sample profile of stubs/ into a folder of its own. */
    static String sample() throws IOException {
        File dir = Files.createTempDirectory("djprof").toFile();
        // The path is relative to the working folder, so the tests must run from the project root.
        return write("stubs/sample-profile.txt", new File(dir, "djprof.out").getPath());
    }

    private static String write(String description, String out) throws IOException {
        // ProfileWriter.main takes the description path first and the output path second. The
        // output path is returned so that callers can open it.
        ProfileWriter.main(new String[] { description, out });
        return out;
    }

    /** Runs on the event thread and gives its result. */
    static <T> T edt(Callable<T> c) throws Exception {
        // One-element arrays carry the result and the failure out of the lambda, since captured
        // locals must be effectively final.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception e) {
                // Only Exceptions are caught and rethrown on the calling thread. An Error such as
                // a failed assertion leaves the Runnable, and invokeAndWait then throws it wrapped
                // in an InvocationTargetException, so the test still fails.
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // An unchecked cast: a wrong T shows up as a ClassCastException where the caller uses the
        // result.
        return (T) result[0];
    }

    /** Every component of the given type under c, menus' items included, in tree order. */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A JMenu keeps its items in its popup menu, not among its own components, so
        // getMenuComponents is needed to reach them.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                // Depth first: a matching component is added before the matches inside it, which
                // gives tree order.
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** The window's tabs. */
    static JTabbedPane tabs(DJProfiler dj) {
        return find(dj, JTabbedPane.class).get(0);
    }

    static JMenuItem item(JFrame frame, String key) {
        for (JMenuItem item : find(frame.getJMenuBar(), JMenuItem.class)) {
            // Items are matched by the text shown for the key, so if two items share a text the
            // first wins. If none matches, an AssertionError is thrown.
            if (item.getText().equals(ProfileRC.getResString(key))) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    /** A left click, or a double click with count 2, as the mouse would send it. */
    static void click(Component c, int x, int y, int count) {
        // dispatchEvent delivers the event to the component's listeners at once, with no real
        // mouse involved.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                InputEvent.BUTTON1_MASK, x, y, count, false, MouseEvent.BUTTON1));
    }

    static void move(Component c, int x, int y) {
        // No button and a click count of 0, as a plain move is sent.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                x, y, 0, false, MouseEvent.NOBUTTON));
    }

    /** A right press that triggers a popup; gives the texts of the popup menu it shows. */
    static List<String> popup(Component c, int x, int y) {
        // Cleared first so that a popup left from an earlier call is not read as this one.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        // The popup-trigger flag is set, so listeners that check isPopupTrigger show their menu.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        List<String> texts = new ArrayList<>();
        // If no menu was shown, the list stays empty.
        if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
            JPopupMenu pop = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (JMenuItem item : find(pop, JMenuItem.class)) {
                // A disabled item is listed with " (disabled)" after its text.
                texts.add(item.getText() + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        // Cleared again so that the popup closes before the next step.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        return texts;
    }

    /** Waits for a showing modal dialog, as a menu action run with invokeLater opens it. */
    static JDialog dialog() throws Exception {
        // 100 tries, 50 ms apart, give a wait of about 5 seconds. The first showing JDialog found
        // is returned, whichever window opened it.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /** Reads a private field, for layout values that only painting shows. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so an inherited field gives
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs the program in a child process: class Child with the given arguments, in the folder
     * dir, with home as user.home and the given PATH. Gives its exit code as "exit", its
     * standard error as "err", and the key=value lines it prints.
     */
    static Properties child(File dir, File home, String path, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child runs on the same Java installation as the tests.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // user.home is pointed at home, so the settings file is read and written there.
        cmd.add("-Duser.home=" + home);
        cmd.add("-cp");
        // Compiled main and test classes, found relative to the working folder.
        cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath());
        for (String a : args) {
            // Arguments placed before the class name, such as -D options, go to the JVM.
            cmd.add(a);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        // Replaces PATH for the child only.
        pb.environment().put("PATH", path);
        File err = new File(dir, "stderr.txt");
        // Standard error goes to a file in dir instead of a pipe, so a child that writes a lot of
        // it cannot block while only standard output is read. The file is appended to, so two runs
        // in the same folder add up.
        pb.redirectError(ProcessBuilder.Redirect.appendTo(err));
        Process p = pb.start();
        // Reads standard output until the child closes it, and only then waits for the exit code.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        Properties result = new Properties();
        result.load(new StringReader(out));
        // "exit" and "err" are set after the printed lines are loaded, so they overwrite any
        // printed keys of the same names.
        result.setProperty("exit", String.valueOf(p.waitFor()));
        result.setProperty("err", new String(Files.readAllBytes(err.toPath()), "UTF-8"));
        return result;
    }
}
