/* Stand-in for the Introscope agent (see README): the agent profile's properties. */
package com.wily.util.properties;

import java.util.Properties;

public class IndexedProperties {

    private final Properties fProperties;

    public IndexedProperties(Properties properties) {
        fProperties = properties;
    }

    public String getProperty(String key) {
        return fProperties.getProperty(key);
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
