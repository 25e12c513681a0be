/*
 * Checks the main window's jobs in two ways. Cases that need a fresh JVM run the program through
 * Gui.child, with their own temporary working folder and home folder; these are startup, settings,
 * exit codes, PATH and system properties. Other cases build a DJProfiler on the event thread,
 * click its menu items with invokeLater and wait with Gui.dialog for the modal dialog each opens.
 * Menu items are found by their bundle text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

/** The window's jobs: start, File > Open, Help, Exit and its texts. */
class DJProfilerTest {

    /**
     * The parent's PATH is handed to children that need no stub tools.
     */
    static final String PATH = System.getenv("PATH");

    static File temp() throws Exception {
        // A new empty folder on each call, so no settings file or stderr.txt carries over between
        // runs.
        return Files.createTempDirectory("djprof").toFile();
    }

    @Test
    void job2_startOpensTheNamedFileTitledWithItsPath() throws Exception {
        String file = Gui.sample();
        // The child gets the Child class, its "print" action and then the file as the program
        // argument.
        Properties out = Gui.child(temp(), temp(), PATH, "Child", "print", file);
        assertEquals("Engine Profiler: " + file, out.getProperty("title"));
        assertEquals("ProfileTreeView", out.getProperty("tab0"));
        assertEquals("4", out.getProperty("tabs"));
    }

    @Test
    void startOnABadNamedFileExits1WithItsMessage() throws Exception {
        // Runs DJProfiler itself instead of Child, so only the exit code and standard error are
        // checked.
        Properties out = Gui.child(temp(), temp(), PATH, "DJProfiler", "missing.out");
        assertEquals("1", out.getProperty("exit"));
        assertTrue(out.getProperty("err").contains("Error opening missing.out"), out.getProperty("err"));
    }

    @Test
    void startWithoutArgumentOrDjprofOutShowsFourBlankTabsAtTheDefaultBounds() throws Exception {
        // home is empty, so no settings are read and the default bounds 50,20,900,600 must come
        // back.
        Properties out = Gui.child(temp(), temp(), PATH, "Child", "print");
        assertEquals("Engine Profiler", out.getProperty("title"));
        assertEquals("4", out.getProperty("tabs"));
        // With no profile loaded, the first tab is a plain JPanel.
        assertEquals("javax.swing.JPanel", out.getProperty("tab0"));
        assertEquals("50,20,900,600", out.getProperty("bounds"));
    }

    @Test
    void job3_openReplacesTheTabsAndAFailedFileShowsItsMessage() throws Exception {
        String file = Gui.sample();
        DJProfiler dj = Gui.edt(() -> new DJProfiler(null));
        // invokeLater because doClick opens a modal chooser that would hold up invokeAndWait.
        // Gui.dialog polls for it from the test thread instead.
        SwingUtilities.invokeLater(() -> Gui.item(dj, "menu.file.open").doClick());
        JDialog chooser = Gui.dialog();
        Gui.edt(() -> {
            JFileChooser ch = Gui.find(chooser, JFileChooser.class).get(0);
            FileFilter filter = ch.getFileFilter();
            assertEquals("Engine profile files (.out)", filter.getDescription());
            // Folders are accepted so that the user can browse. The extension match ignores case,
            // as run.OUT shows.
            assertTrue(filter.accept(new File(file).getParentFile()));
            assertTrue(filter.accept(new File("run.OUT")));
            assertFalse(filter.accept(new File("run.txt")));
            ch.setSelectedFile(new File(file));
            ch.approveSelection();
            return null;
        });
        assertEquals("Engine Profiler: " + file, Gui.edt(dj::getTitle));
        assertTrue(Gui.edt(() -> Gui.tabs(dj).getComponentAt(0)) instanceof ProfileTreeView);

        File bad = new File(temp(), "bad.out");
        // A file whose content is not a profile, so loading it must fail.
        Files.write(bad.toPath(), "not a profile".getBytes());
        SwingUtilities.invokeLater(() -> Gui.item(dj, "menu.file.open").doClick());
        JDialog again = Gui.dialog();
        Gui.edt(() -> {
            JFileChooser ch = Gui.find(again, JFileChooser.class).get(0);
            ch.setSelectedFile(bad);
            ch.approveSelection();
            return null;
        });
        // After the chooser closes, the failed load shows a second modal dialog with its message.
        JDialog message = Gui.dialog();
        Gui.edt(() -> {
            Object text = Gui.find(message, JOptionPane.class).get(0).getMessage();
            assertTrue(text.toString().contains("is not a valid profile output file"), text.toString());
            message.dispose();
            return null;
        });
        // The title still names the first file: a failed open leaves the loaded profile in place.
        assertEquals("Engine Profiler: " + file, Gui.edt(dj::getTitle));
        Gui.edt(() -> { dj.dispose(); return null; });
    }

    @Test
    void job10_aboutShowsTheAboutDialog() throws Exception {
        DJProfiler dj = Gui.edt(() -> new DJProfiler(null));
        SwingUtilities.invokeLater(() -> Gui.item(dj, "menu.help.about").doClick());
        JDialog about = Gui.dialog();
        Gui.edt(() -> {
            assertEquals("About Engine Profiler", about.getTitle());
            JLabel label = (JLabel) Gui.find(about, JOptionPane.class).get(0).getMessage();
            assertEquals(ProfileRC.getResString("msg.copyright"), label.getText());
            about.dispose();
            dj.dispose();
            return null;
        });
    }

    @Test
    void job11_helpTopicsStartsTheViewerOnTheInstalledHelpFile() throws Exception {
        File dir = temp();
        File ini = new File(dir, "cosmos.ini");
        // Two sections both set InstallPath. The expected path shows that only the [UserInfo]
        // value is used, with the spaces around "=" dropped. The help path is that folder followed
        // by \help\engine_profiler.chm.
        Files.write(ini.toPath(), "[Other]\nInstallPath=wrong\n[UserInfo]\nInstallPath = /opt/my engine\n".getBytes());
        // The stubs folder goes first on PATH, so the help viewer started is the stub. The stub
        // reports the file it was asked to show on standard error.
        String stubs = new File("stubs").getAbsolutePath();
        Properties out = Gui.child(dir, temp(), stubs + File.pathSeparator + PATH,
                "-Dcosmos.ini=" + ini, "Child", "topics");
        assertEquals("0", out.getProperty("exit"));
        assertTrue(out.getProperty("err").contains(
                "keyhh: asked to show help file /opt/my engine\\help\\engine_profiler.chm"), out.getProperty("err"));
    }

    @Test
    void helpTopicsWithoutConfigurationExits1AndWithoutViewerShowsAnError() throws Exception {
        // No cosmos.ini property and an empty working folder: the program exits with 1 and prints
        // the message.
        Properties none = Gui.child(temp(), temp(), PATH, "Child", "topics");
        assertEquals("1", none.getProperty("exit"));
        assertTrue(none.getProperty("err").contains("Cosmos configuration not found"));

        // With PATH set to a folder that does not exist, no viewer can start, and the error
        // appears in a dialog that Child prints.
        Properties noViewer = Gui.child(temp(), temp(), "/nonexistent",
                "-Dcosmos.ini=" + new File("stubs/cosmos.ini").getAbsolutePath(), "Child", "topics");
        assertTrue(noViewer.getProperty("dialog").startsWith("Help Error: Cannot start the help viewer: "),
                noViewer.getProperty("dialog"));
    }

    @Test
    void job12_exitSavesBoundsDividerAndWidthsForTheNextStart() throws Exception {
        String file = Gui.sample();
        File home = temp();
        // Child sets bounds 10,20,640,480 and divider 250, then chooses File > Exit. The settings
        // land in home/engprofiler.properties.
        assertEquals("0", Gui.child(temp(), home, PATH, "Child", "exit", file).getProperty("exit"));
        Properties saved = new Properties();
        saved.load(new FileReader(new File(home, "engprofiler.properties")));
        assertEquals("640", saved.getProperty("width"));
        assertEquals("250", saved.getProperty("dividerlocation"));
        // Child does not change the first column, so this is the width it already had when the
        // settings were saved.
        assertEquals("300", saved.getProperty("columnwidth0_0"));

        // The same home folder is used, so this start reads back what the exit wrote.
        Properties next = Gui.child(temp(), home, PATH, "Child", "print", file);
        assertEquals("10,20,640,480", next.getProperty("bounds"));
        assertEquals("250", next.getProperty("divider"));
    }

    @Test
    void settingsFallBackToTheirDefaultsKeyByKey() throws Exception {
        File home = temp();
        Files.write(new File(home, "engprofiler.properties").toPath(),
                "x=5\ny=6\ndividerlocation=wide\ncolumnwidth0_0=333\n".getBytes());
        Properties out = Gui.child(temp(), home, PATH, "Child", "print", Gui.sample());
        assertEquals("5,6,900,600", out.getProperty("bounds"));
        assertEquals("190", out.getProperty("divider"));
        assertEquals("333", out.getProperty("column0"));
    }

    @Test
    void job13_shownTextsAndFontSizeComeFromTheBundle() throws Exception {
        DJProfiler dj = Gui.edt(() -> new DJProfiler(new ProfileInstance(Gui.sample())));
        Gui.edt(() -> {
            for (JMenuItem item : Gui.find(dj.getJMenuBar(), JMenuItem.class)) {
                // No menu item may show "???", the text these checks treat as a missing bundle
                // key.
                assertNotEquals("???", item.getText());
            }
            assertEquals("Help", ((JMenu) dj.getJMenuBar().getComponent(1)).getText());
            JTabbedPane tabs = Gui.tabs(dj);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                assertNotEquals("???", tabs.getTitleAt(i));
            }
            assertEquals("Call Graph", tabs.getTitleAt(3));
            JTable table = Gui.find(dj, JTable.class).get(0);
            for (int i = 0; i < table.getColumnCount(); i++) {
                assertNotEquals("???", table.getColumnName(i));
            }
            dj.dispose();
            return null;
        });
        // A fresh child is used so that the label font main sets through UIManager is seen: 13
        // points, style 0 (plain).
        assertEquals("13.0,0", Gui.child(temp(), temp(), PATH, "Child", "print").getProperty("font"));
    }
}
