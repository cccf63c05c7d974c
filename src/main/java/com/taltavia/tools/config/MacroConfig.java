package com.taltavia.tools.config;

import com.taltavia.tools.WSDDParamsSupport;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class contains main logic and utility methods for configuration reading and
 * storage for particular macro-module.
 */
public abstract class MacroConfig {

	/** property describing parameters for particular macro-module */
	protected final Properties properties = new Properties();
	
	/** Retrieves particular macro-module configuration file name */
	protected abstract String getPropertyFileName();
	
	/** 
	 * Helper method, retrieves & trims the value of the indicated property.
	 * If the property did not have a value, null is returned. 
	 * @param param The name of the property
	 * @return The value of the property
	 */
	public final String getProperty(String param) {
		// Values are trimmed, so " 12 " is returned as "12".
		String result = properties.getProperty(param);
		if (result != null) {
			result = result.trim();
		}
		return result;
	}
	
	/** 
	 * Helper method, returns the value of the indicated property or the specified default if non-existent. 
	 * @param param The name of the property
	 * @param def The default value for property
	 * @return The value of the property or the default
	 */
	public final String getProperty(String param, String def) {
		// A key that is present with an empty value returns "" rather than def.
		if (properties.containsKey(param)) {
			return(getProperty(param));
		}
		return(def);
	}

	/** 
	 * Helper method; gets property and returns it as an integer, 
	 * but unlike {@link #getProperty}, this method will not return null; 
	 * instead it returns a provided default value.
	 * @param name The name of the property
	 * @param def The default value for property
	 * @return The value of the property or the default
	 */
	public final int getPropertyInt(String name, int def) {
		return getPropertyInt(name, def, null);
	}
	/**
	 * Helper method;
	 * gets property and returns it as an integer,
	 * but unlike {@link #getProperty}, this method will not return null;
	 * instead it writes a debug message to the given logger
	 * and returns a provided default value.
	 * @param name The name of the property
	 * @param def  The default value for property
	 * @param syslog Logger of particular macro-module
	 * @return The value of the property or the default
	 */
	public final int getPropertyInt(String name, int def, Logger syslog) {
		// If the value is missing or not an integer, def is returned, and the cause is logged only
		// when a logger is given and debug is enabled.
		int result = def;
		try {
			result =  Integer.parseInt(getProperty(name));
		} catch (NullPointerException e) {
			if (syslog != null && syslog.isDebugEnabled()) {
				syslog.debug("getPropertyInt: Value of parameter \"" + name + "\" not specified. Using default value " + def);
			}
		} catch (NumberFormatException e) {
			if (syslog != null && syslog.isDebugEnabled()) {
				syslog.debug("getPropertyInt: Parameter \"" + name + "\" has non integer value. Using default value " + def);
			}
		}
		return result;
	}

	/**
	 * Creates and initialize config instance. 
	 * @throws IllegalArgumentException if no property file was found
	 */
	public MacroConfig() {
		// This calls the abstract getPropertyFileName before the subclass constructor runs, so an
		// implementation must not depend on subclass instance fields.
		init(getPropertyFileName());
	}
	
	/**
	 * Creates and initialize config instance with <i>externally defined</i> property file.
	 * @param file specified property file.
	 * @throws IllegalArgumentException if no specified property file was found
	 */
	public MacroConfig(String file) {
		init(file);
	}

	/** 
	 * Initialize config instance. 
	 * @param file literal specified property file name.
	 * @throws IllegalArgumentException if no specified property file was found
	 */
	private void init(final String file) {
		if (file == null) {
			throw new IllegalArgumentException("Can't load 'null' property file");
		}
		try {
			// Loading happens in the constructor, so a config object never exists without its
			// file's properties.
			FileInputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			Enumeration en = properties.propertyNames();
            Map ext = new Hashtable();
			// Each value is replaced with its resolved form. Every key shares the same properties
			// and ext map during resolution.
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				properties.setProperty(key, WSDDParamsSupport.resolveParamValue(key, properties.getProperty(key), properties, ext, false));
			}
		} catch (FileNotFoundException ex) {
			throw new IllegalArgumentException("Can't find property file: " + file);
		} catch (IOException ex) {
			throw new IllegalArgumentException("Problem when reading property file: " + file);
		}
	}
}
