/*
 * Keeps the profiler's user preferences in one static Properties table, which a class initializer
 * loads from a file in the user's home directory. Getters parse the stored strings and fall back
 * to fixed defaults when a key is absent or not a number. Setters change only the table in memory
 * until save rewrites the whole file.
 */
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Manages the read/write of the Engine Profiler user settings.
 */
public class EngineProfilerSettings {
	private static String PROPFILE = "engprofiler.properties";

	private static final String X = "x";
	private static final String Y = "y";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	private static final String COLWIDTH = "columnwidth";
	private static final String DIVIDERLOCATION = "dividerlocation";

	private static Properties s_settings = new Properties();
	static {
		// A missing file leaves the table empty, and read errors are ignored, so every getter then
		// returns its default.
		try {
			String path = System.getProperty("user.home")
					+ File.separator + PROPFILE;
			File settings = new File(path);
			if (settings.exists()) {
				FileInputStream fis = new FileInputStream(settings);
				try {
					s_settings.load(fis);
				} finally {
					fis.close();
				}
			}
		} catch (IOException ioe) {
		}
	}

	public static Rectangle getBounds() {
		Rectangle r = new Rectangle(50, 20, 900, 600);

		try {
			// getProperty returns null for an absent key, and Integer.parseInt then throws
			// NumberFormatException, so fields parsed before that point keep their stored values
			// and the rest keep these defaults.
			r.x = Integer.parseInt(s_settings.getProperty(X));
			r.y = Integer.parseInt(s_settings.getProperty(Y));
			r.width = Integer.parseInt(s_settings.getProperty(WIDTH));
			r.height = Integer.parseInt(s_settings.getProperty(HEIGHT));
		} catch (NumberFormatException n) {
		}
		return r;
	}

	public static void setBounds(Rectangle b) {
		s_settings.put(X, String.valueOf(b.x));
		s_settings.put(Y, String.valueOf(b.y));
		s_settings.put(WIDTH, String.valueOf(b.width));
		s_settings.put(HEIGHT, String.valueOf(b.height));
	}

	public static int getDividerLocation() {
		// 190 is used when no divider location was saved or it cannot be parsed.
		int dl = 190;

		try {
			dl = Integer.parseInt(s_settings.getProperty(DIVIDERLOCATION));
		} catch (NumberFormatException n) {
		}
		return dl;
	}

	public static void setDividerLocation(int dl) {
		s_settings.put(DIVIDERLOCATION, String.valueOf(dl));
	}

	public static void setColumnWidth(int tn, int col, int width) {
		// Keys join tn and col with an underscore, so tn 1 and col 2 give "columnwidth1_2".
		s_settings.put(COLWIDTH + tn + '_' + col, String.valueOf(width));
	}

	public static int getColumnWidth(int tn, int col, int def) {
		int width = def;

		String key = COLWIDTH + tn + '_' + col;
		try {
			width = Integer.parseInt(s_settings.getProperty(key));
		} catch (NumberFormatException n) {
		}
		return width;
	}

	public static void save() {
		try {
			String path = System.getProperty("user.home")
					+ File.separator + PROPFILE;
			File settings = new File(path);
			// The file is overwritten with every stored key, and any IOException is ignored so
			// that closing the window still proceeds.
			FileOutputStream fos = new FileOutputStream(settings);
			try {
				s_settings.store(fos, "Engine Profiler preferences");
			} finally {
				fos.close();
			}
		} catch (IOException ioe) {
		}
	}
}
