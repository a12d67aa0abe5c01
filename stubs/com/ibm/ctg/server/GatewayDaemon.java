/* Stand-in for IBM CICS Transaction Gateway (see README): the Gateway daemon and the CICS servers behind it. Each
   client connection gets a ConnectionManager, each request runs on a Worker thread of its own; both stay in the
   pool until shutdown(). A server is reached over EXCI/ECI or over IPIC; unknown servers get ECI_ERR_UNKNOWN_SERVER. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.GatewayRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayDaemon {

    private final Map<String, Map<String, CicsProgram>> servers = new HashMap<String, Map<String, CicsProgram>>();
    private final Set<String> ipicServers = new HashSet<String>();
    private final ManagedResources resources = new ManagedResources();
    private final List<PoolThread> pool = new ArrayList<PoolThread>();
    private int workers;
    private int connections;

    public synchronized void defineServer(String name, boolean ipic) {
        servers.put(name, new HashMap<String, CicsProgram>());
        if (ipic) {
            ipicServers.add(name);
        }
    }

    /** Installs a program, or an EPI transaction under its transaction id, in a defined server. */
    public synchronized void defineProgram(String server, String name, CicsProgram program) {
        servers.get(server).put(name, program);
    }

    public ManagedResources getManagedResources() {
        return resources;
    }

    public synchronized ConnectionManager connect() {
        ConnectionManager connection = new ConnectionManager(++connections);
        pool.add(connection);
        connection.run();
        return connection;
    }

    /** Runs a client's request on a worker thread and waits for its return code. */
    public int flow(GatewayRequest request) throws IOException {
        Worker worker;
        synchronized (this) {
            worker = new Worker(this, ++workers, request);
            pool.add(worker);
        }
        Thread thread = new Thread(worker, worker.toString());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
        return worker.getResult();
    }

    /** Closes the pool's threads. */
    public synchronized void shutdown() {
        for (PoolThread thread : pool) {
            thread.close();
        }
        pool.clear();
    }

    synchronized boolean isDefined(String server) {
        return servers.containsKey(server);
    }

    synchronized boolean isIpic(String server) {
        return ipicServers.contains(server);
    }

    /** Runs a program in a CICS server, on a physical connection to it: the ECI return code. */
    int link(String server, String program, byte[] data, Channel channel) {
        CicsProgram installed;
        synchronized (this) {
            if (!servers.containsKey(server)) {
                return ECIRequest.ECI_ERR_UNKNOWN_SERVER;
            }
            installed = servers.get(server).get(program);
        }
        resources.physicalWorkStarted();
        try {
            if (installed == null) {
                return ECIRequest.ECI_ERR_TRANSACTION_ABEND;
            }
            installed.run(data, channel);
            return ECIRequest.ECI_NO_ERROR;
        } catch (Exception abend) {
            return ECIRequest.ECI_ERR_TRANSACTION_ABEND;
        } finally {
            resources.physicalWorkEnded();
        }
    }
}
