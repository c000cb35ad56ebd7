/*
 * Stand-in for Alibaba Cloud's HttpDNS service. It resolves hosts through the JVM's own resolver
 * (so -Djdk.net.hosts.file applies) on a background thread and caches the answers;
 * getIpByHostAsync never blocks: it returns the cached address, or null while a lookup runs.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {
    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> resolving = new ConcurrentHashMap<String, Boolean>();
    private final ExecutorService resolver = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "httpdns");
        thread.setDaemon(true);
        return thread;
    });

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolveInBackground(host);
        }
    }

    public String getIpByHostAsync(String host) {
        String ip = cache.get(host);
        if (ip == null) {
            resolveInBackground(host);
        }
        return ip;
    }

    private void resolveInBackground(final String host) {
        if (resolving.putIfAbsent(host, Boolean.TRUE) != null) {
            return;
        }
        resolver.execute(() -> {
            try {
                cache.put(host, InetAddress.getByName(host).getHostAddress());
            } catch (Exception e) {
                System.err.println("httpdns: cannot resolve " + host + ": " + e);
            } finally {
                resolving.remove(host);
            }
        });
    }
}
