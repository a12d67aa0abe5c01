/* Stand-in for the Introscope agent (see README): the blame components on a thread's stack at one moment. */
package com.wily.introscope.stat.blame;

import java.util.Arrays;

public final class BlameStackSnapshot {

    public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(new String[0]);

    private final String[] fComponents;

    public BlameStackSnapshot(String[] components) {
        fComponents = components;
    }

    public String toString() {
        return Arrays.toString(fComponents);
    }
}
