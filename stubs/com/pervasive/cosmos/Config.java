package com.pervasive.cosmos;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the engine installation's configuration class, which is not available here. It
 * reads an INI file ("[Section]" lines, then "key=value" lines) named by the system property
 * cosmos.ini.
 */
public class Config {

    /**
     * Reads the file on every call. Gives null when the property is not set or the file can't be
     * read.
     */
    public static Config getInstance() {
        String file = System.getProperty("cosmos.ini");
        if (file == null) {
            return null;
        }
        Config cfg = new Config();
        String section = "";
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (eq > 0) {
                    cfg.m_values.put(section + "\n" + line.substring(0, eq).trim(),
                            line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return cfg;
    }

    /**
     * Gives null when the section has no such key.
     */
    public String getProperty(String section, String key) {
        return (String) m_values.get(section + "\n" + key);
    }

    private HashMap m_values = new HashMap();
}
