/* Stand-in for the Introscope agent (see README): a tracer's parameters, from the PBD's SetTracerParameter lines. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing {

    private final Map<String, String> fAttributes = new HashMap<String, String>();

    public String getAttribute(String name) {
        return fAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        fAttributes.put(name, value);
    }
}
