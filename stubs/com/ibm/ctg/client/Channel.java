/* Stand-in for IBM CICS Transaction Gateway (see README): a channel, a named set of containers. */
package com.ibm.ctg.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Holds containers by name in insertion order, under the object's lock; a repeated name replaces
 * the old container, and an unknown one throws NoSuchElementException.
 */
public class Channel {

    private final String name;
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized Container getContainer(String containerName) {
        Container container = containers.get(containerName);
        if (container == null) {
            throw new NoSuchElementException("No container " + containerName + " in channel " + name);
        }
        return container;
    }

    public Container createContainer(String containerName, String data) {
        return createContainer(containerName, data.getBytes());
    }

    public synchronized Container createContainer(String containerName, byte[] data) {
        Container container = new Container(containerName, data);
        containers.put(containerName, container);
        return container;
    }

    public synchronized void deleteContainer(String containerName) {
        containers.remove(containerName);
    }

    public synchronized Collection<Container> getContainers() {
        return new ArrayList<Container>(containers.values());
    }
}
