/*
 * Opens the profiler's main window, which loads a profile into four tabs (a tree view, an
 * iteration histogram, a time histogram and a call graph pane) and lets the user replace that
 * profile through a file chooser. openProfile rebuilds every tab and registers this frame as a
 * listener on each view. showCode and showGraph select a node in a view and bring its tab to the
 * front. The File menu opens a profile or exits, and the Help menu starts an external help viewer
 * or shows an about box. Closing writes the window bounds, the tree view's divider and its column
 * widths to EngineProfilerSettings before the process exits.
 */
import com.pervasive.cosmos.Config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DJProfiler extends JFrame implements DJProfileListener {
	private JMenuBar m_menuBar;

	private JMenu m_fileMenu;
	private JMenuItem m_openItem;
	private JMenuItem m_exitItem;

	private JMenu m_helpMenu;
	private JMenuItem m_aboutItem;
	private JMenuItem m_topicItem;

	private JTabbedPane m_tpane;

	/**
	 * The menus are built and the tabbed pane is created before openProfile runs, because
	 * openProfile clears and fills m_tpane; p may be null, which leaves placeholder tabs.
	 */
	public DJProfiler(ProfileInstance p) {
		buildMenus();

		setTitle(ProfileRC.getResString("text.engprofiler"));
		m_tpane = new JTabbedPane();

		JPanel tp = new JPanel();
		tp.setLayout(new GridLayout(1, 1));
		// The single-cell grid makes the tabbed pane fill the panel, and pack uses this preferred
		// size of 900 by 600; main later replaces it with the saved bounds.
		tp.setPreferredSize(new Dimension(900, 600));
		tp.add(m_tpane);
		getContentPane().add(tp, BorderLayout.CENTER);

		openProfile(p);
		// Closing from the title bar takes the same path as File, Exit, so the settings are saved
		// either way.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		pack();
	}

	/**
	 * Tab index 0 holds the tree view, so selecting the node there and switching to that tab shows
	 * the code position; m_tv exists only after a non-null profile was opened.
	 */
	public void showCode(ProfileNode n, int line) {
		m_tv.selectNode(n, line);
		m_tpane.setSelectedIndex(0);
	}

	/**
	 * Index 3 is the call graph tab, matching the order of the tabs array in openProfile.
	 */
	public void showGraph(ProfileNode n) {
		m_cg.setNode(n);
		m_tpane.setSelectedIndex(3);
	}

	void openProfile(ProfileInstance p) {
		m_profile = p;
		// All old tabs are removed first, so the four new ones take indices 0 to 3, which showCode
		// and showGraph rely on.
		m_tpane.removeAll();

		if (m_profile != null) {
			setTitle(ProfileRC.getResString("text.engprofiler") + ": "
					+ m_profile.getName());
		} else {
			setTitle(ProfileRC.getResString("text.engprofiler"));
		}

		String tabs[] = { ProfileRC.getResString("tab.statistics"),
				ProfileRC.getResString("tab.iteration.histogram"),
				ProfileRC.getResString("tab.time.histogram"),
				ProfileRC.getResString("tab.call.graph") };

		// Without a profile, empty panels keep the four tab titles in place, so the window has the
		// same layout before any file is opened.
		if (p == null) {
			for (int i = 0; i < tabs.length; i++) {
				JPanel j = new JPanel();
				m_tpane.add(j, tabs[i]);
			}
		} else {
			// Each view gets this frame as its listener; the histograms are wrapped in scroll
			// panes so they can grow past the window, while the tree view and call graph pane are
			// added directly.
			m_tv = new ProfileTreeView(m_profile);
			m_tv.addProfileListener(this);
			m_tpane.add(m_tv, tabs[0]);

			m_ihist = new Histogram(m_profile.getIterationHistogram(),
					getContentPane().getBackground(), ProfileRC
							.getResString("text.iterations"));
			m_ihist.addProfileListener(this);
			m_tpane.add(new JScrollPane(m_ihist, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
					tabs[1]);

			m_thist = new Histogram(m_profile.getTimeHistogram(),
					getContentPane().getBackground(), ProfileRC
							.getResString("text.msec"));
			m_thist.addProfileListener(this);
			m_tpane.add(new JScrollPane(m_thist, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
					tabs[2]);

			m_cg = new CallInfoPane(m_profile, getContentPane()
					.getBackground());
			m_cg.addProfileListener(this);
			m_tpane.add(m_cg, tabs[3]);

			// The divider position saved in the last session, or 190 if none was saved, is applied
			// once the tree view exists.
			m_tv.setDividerLocation(EngineProfilerSettings
					.getDividerLocation());
		}
	}

	/**
	 * Runs when File, Open is chosen: the chooser starts in the working directory and lists
	 * folders plus files ending in .out in any letter case.
	 */
	public class OpenHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser(".");
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension("out");
			filter.setDescription(ProfileRC
					.getResString("text.engine.profile.files"));
			chooser.setFileFilter(filter);

			int returnVal = chooser.showOpenDialog(m_tpane);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					// The full path is rebuilt from the chooser's canonical current directory and
					// the selected file's name; getCanonicalPath can throw IOException.
					String filename = chooser.getCurrentDirectory()
							.getCanonicalPath()
							+ File.separator
							+ chooser.getSelectedFile().getName();
					ProfileInstance p = new ProfileInstance(filename);
					// openProfile runs only when the new ProfileInstance was built without error,
					// so a failed load leaves the current profile and tabs untouched.
					openProfile(p);

				} catch (IOException ioe) {
					// Both kinds of failure are reported in a dialog over the tabs, and the window
					// keeps running.
					JOptionPane.showMessageDialog(m_tpane, ioe.getMessage());
				} catch (ProfileException pe) {
					JOptionPane.showMessageDialog(m_tpane, pe.getMessage());
				}
			}
		}
	}

	private class HelpAbout extends JPanel {
		HelpAbout() {
			setBorder(BorderFactory.createEtchedBorder());
			JTextPane tp = new JTextPane();
			add(new JScrollPane(tp, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
			Document d = tp.getDocument();

			try {
				d.insertString(d.getLength(), ProfileRC
						.getResString("text.engprofiler"), null);
			} catch (BadLocationException b) {
			}
		}
	}

	/**
	 * File filter that keeps extensions as lowercase keys of a Hashtable, with the filter itself
	 * as the value, and builds its description lazily.
	 */
	private class ExampleFileFilter extends FileFilter {
		private Hashtable filters = null;
		private String description = null;
		private String fullDescription = null;
		private boolean useExtensionsInDescription = true;

		public ExampleFileFilter() {
			this.filters = new Hashtable();
		}

		public boolean accept(File f) {
			if (f != null) {
				// Folders are always accepted so the user can browse into them.
				if (f.isDirectory()) {
					return true;
				}
				String extension = getExtension(f);
				if (extension != null && filters.get(getExtension(f)) != null) {
					return true;
				}
			}
			return false;
		}

		public String getExtension(File f) {
			if (f != null) {
				String filename = f.getName();
				int i = filename.lastIndexOf('.');
				// A dot at index 0 or at the end yields no extension, so ".out" and "run." are
				// rejected, while "Run.OUT" gives "out".
				if (i > 0 && i < filename.length() - 1) {
					return filename.substring(i + 1).toLowerCase();
				}
			}
			return null;
		}

		public void addExtension(String extension) {
			if (filters == null) {
				filters = new Hashtable(5);
			}
			// Lowercasing here matches the lowercased result of getExtension, and clearing
			// fullDescription makes getDescription rebuild the text with the new extension.
			filters.put(extension.toLowerCase(), this);
			fullDescription = null;
		}

		public String getDescription() {
			// The result is cached in fullDescription until an extension, the description or the
			// list flag changes.
			if (fullDescription == null) {
				if (description == null || isExtensionListInDescription()) {
					// With the description "Profiles" and the single extension "out", this builds
					// "Profiles (.out)"; with no description it gives "(.out)".
					fullDescription = description == null ? "(" : description
							+ " (";
					Enumeration extensions = filters.keys();
					if (extensions != null) {
						fullDescription += "."
								+ extensions.nextElement();
						while (extensions.hasMoreElements()) {
							fullDescription += ", ."
									+ extensions.nextElement();
						}
					}
					fullDescription += ")";
				} else {
					// With the list flag off and a description set, the description is returned
					// alone.
					fullDescription = description;
				}
			}
			return fullDescription;
		}

		public void setDescription(String description) {
			this.description = description;
			fullDescription = null;
		}

		public void setExtensionListInDescription(boolean b) {
			useExtensionsInDescription = b;
			fullDescription = null;
		}

		public boolean isExtensionListInDescription() {
			return useExtensionsInDescription;
		}
	}

	/**
	 * Settings are put into EngineProfilerSettings before save writes them, and save must run
	 * before System.exit ends the process; the divider and column widths are saved only when a
	 * tree view was created.
	 */
	private void closeWindow() {
		EngineProfilerSettings.setBounds(getBounds());
		if (m_tv != null) {
			EngineProfilerSettings.setDividerLocation(m_tv
					.getDividerLocation());
			m_tv.saveColumnWidths();
		}
		EngineProfilerSettings.save();
		System.exit(0);
	}

	/**
	 * The Help menu lists Topics, a separator, then About, and is added to the bar after the File
	 * menu.
	 */
	private void buildMenus() {
		m_menuBar = new JMenuBar();
		setJMenuBar(m_menuBar);

		m_fileMenu = new JMenu(ProfileRC.getResString("menu.file"));
		m_menuBar.add(m_fileMenu);

		m_openItem = new JMenuItem(ProfileRC.getResString("menu.file.open"));
		m_openItem.addActionListener(new OpenHandler());
		m_fileMenu.add(m_openItem);

		m_fileMenu.addSeparator();

		m_exitItem = new JMenuItem(ProfileRC.getResString("menu.file.exit"));
		m_exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		m_fileMenu.add(m_exitItem);

		m_helpMenu = new JMenu(ProfileRC.getResString("menu.help"));

		m_aboutItem = new JMenuItem(ProfileRC.getResString("menu.help.about"));
		m_aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(m_tpane, new JLabel(ProfileRC
						.getResString("msg.copyright"),
						SwingConstants.CENTER), ProfileRC
						.getResString("msg.about.engprofiler"),
						JOptionPane.PLAIN_MESSAGE);
			}
		});

		m_topicItem = new JMenuItem(ProfileRC
				.getResString("menu.help.topics"));
		m_topicItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Without a configuration, the whole application exits with status 1, not only
					// the help action.
					Config cosmosCfg = Config.getInstance();
					if (cosmosCfg == null) {
						System.err.println("Cosmos configuration not found");
						System.exit(1);
					}
					// The help file path is the InstallPath value of the UserInfo section followed
					// by a backslash-separated subpath.
					String helpFile = cosmosCfg.getProperty("UserInfo",
							"InstallPath")
							+ "\\help\\engine_profiler.chm";
					Runtime rt = Runtime.getRuntime();
					// The viewer runs as a separate process with the help file as its single
					// argument, and this action does not wait for it.
					rt.exec(new String[] { "keyhh", helpFile });
				} catch (IOException ex) {
					// The exception message fills the first placeholder of the resource message
					// pattern; the null parent centers the dialog on the screen.
					Object[] params = { ex.getMessage() };
					JOptionPane
							.showMessageDialog(null, MessageFormat.format(
									ProfileRC
											.getResString("msg.cannot.find.help.file"),
									params), ProfileRC
									.getResString("msg.help.file.error"),
									JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		m_helpMenu.add(m_topicItem);
		m_helpMenu.addSeparator();
		m_helpMenu.add(m_aboutItem);
		m_menuBar.add(m_helpMenu);
	}

	/**
	 * Sets the given size on every font of the current look and feel.
	 */
	public static void setUIFontSize(float size) {
		// Get the defaults for the look and feel, on those determine which ones
		// have fonts
		Object[] keys = UIManager.getLookAndFeel().getDefaults().keySet()
				.toArray();

		// Loop through all keys and get the font for the selected one
		for (int i = 0; i < keys.length; i++) {
			// Keys are matched by a case-insensitive substring test, so a key such as
			// "Button.font" is picked; toString is needed because the defaults table holds plain
			// objects as keys.
			if (keys[i].toString().toUpperCase().indexOf(".FONT") != -1) {
				// deriveFont with Font.PLAIN also drops any bold or italic style, and
				// UIManager.put stores the result in the developer defaults, which take precedence
				// over the look and feel's own values.
				Font font = UIManager.getFont(keys[i]);
				// Derive a font from the current default that has the selected
				// size
				font = font.deriveFont(Font.PLAIN, size);
				// Set the new font into properties, where the Look and feel can
				// read from to get sizes
				UIManager.put(keys[i], new FontUIResource(
						font));
			}
		}
	}

	/**
	 * Entry point for the profiler.
	 */
	public static void main(String[] args) {
		// The font size and the system look and feel share one try block, so an unparsable size
		// also skips the look and feel switch and keeps the default one; any failure here is
		// ignored.
		try {
			// Take the font size from the resources
			setUIFontSize(Float
					.parseFloat(ProfileRC
							.getResString("ui.font.size")));

			// Also use the platform theme
			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) 
		{
		}

		// Get the file to open if some was specified.
		String file = "djprof.out";
		// The first argument, if any, replaces the default profile file name, which is resolved
		// against the working directory.
		if (args.length > 0) {
			file = args[0];
		}

		// Try to open the profile instance
		ProfileInstance p = null;
		try {
			p = new ProfileInstance(file);
		} catch (ProfileException e) {
			// A file named on the command line must load, or the program exits with status 1; when
			// the default file fails to load, p stays null and the window opens with empty tabs.
			if (args.length > 0) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
		}

		// Pass it to the profiler (or null, for no open profile)
		DJProfiler dj = new DJProfiler(p);

		// Position it.
		dj.setBounds(EngineProfilerSettings.getBounds());
		// The bounds from the settings, or the defaults of 50, 20, 900 by 600, replace the size
		// that pack chose in the constructor.
		dj.show();
	}

	/**
	 * These views stay null until a non-null profile is opened; closeWindow checks m_tv for that
	 * case.
	 */
	private ProfileTreeView m_tv = null;
	private Histogram m_ihist = null;
	private Histogram m_thist = null;
	private CallInfoPane m_cg = null;

	private ProfileInstance m_profile;
}
