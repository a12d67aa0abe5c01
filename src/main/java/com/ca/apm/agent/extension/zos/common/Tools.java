/*
 * Static helpers: the last piece of a regex split, and unique per-class keys.
 */
package com.ca.apm.agent.extension.zos.common;

public final class Tools {

    private static long id;

    public static String lastPieceOf(String string, String token) {
        String[] pieces = string.split(token);
        return pieces[pieces.length - 1];
    }

    /**
     * Synchronized so concurrent callers never share an id; keys read "pkg.MyTracer:1", then ":2".
     */
    public static synchronized String uniqueDataKey(Object object) {
        StringBuffer key = new StringBuffer();
        key.append(object.getClass().getName());
        key.append(":");
        key.append(++id);
        return key.toString();
    }

}
