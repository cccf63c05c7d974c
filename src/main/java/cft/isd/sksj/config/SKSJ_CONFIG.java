/*
 * Each constant is one setting, keyed in a shared Properties object by the constant's name and
 * falling back to its default. load sets the file path and comment, then reads the XML file; each
 * set rewrites the whole file. All access to the shared state holds the class lock.
 */
package cft.isd.sksj.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings of the SKSJ client, kept in config.xml in the program's folder. Each change is saved at
 * once.
 */
public enum SKSJ_CONFIG {

	LANGUAGE("ru"),
	SKS_LOG_LVL("OFF"),
	FUN_LOG_LVL("0"),
	DEBUG("0"),
	/**
	 * The default is the user's home directory with backslashes turned into slashes and a slash
	 * appended, so "C:\Users\x" becomes "C:/Users/x/".
	 */
	KEY_STORE(home()),
	KEY_STORE_EX(home()),
	CURRENT_FOLDER(home());

	private static final Properties props = new Properties();
	private static String path;
	private static String comment;

	private final String defValue;

	SKSJ_CONFIG(String defValue) {
		this.defValue = defValue;
	}

	private static String home() {
		return System.getProperty("user.home").replace('\\', '/') + "/";
	}

	/**
	 * Reads the settings; a missing or unreadable file leaves the defaults.
	 */
	public static synchronized void load(String path, String comment) {
		SKSJ_CONFIG.path = path;
		SKSJ_CONFIG.comment = comment;
		// Clearing first means values from an earlier loaded file do not carry over.
		props.clear();
		if (Files.exists(Paths.get(path))) {
			try (InputStream in = new FileInputStream(path)) {
				props.loadFromXML(in);
			} catch (Exception ex) {
				System.err.println("Config [" + path + "] not read: " + ex);
			}
		}
	}

	public String get() {
		synchronized (SKSJ_CONFIG.class) {
			return props.getProperty(name(), defValue);
		}
	}

	public void set(String value) {
		synchronized (SKSJ_CONFIG.class) {
			props.setProperty(name(), value);
			// Before load, changes stay in memory only.
			if (path == null) {
				return;
			}
			try (OutputStream out = new FileOutputStream(path)) {
				// A failed write is printed, not thrown, so memory and file can then differ.
				props.storeToXML(out, comment);
			} catch (Exception ex) {
				System.err.println("Config [" + path + "] not saved: " + ex);
			}
		}
	}
}
