package com.taltavia.security.gpk;

import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Pool of GPKClient sessions to one server, one pool per host and port. A client handed back
 * through GPKClient.close waits here for reuse; the signers.cache.* settings give how many
 * sessions are opened at start (initialsize), how many may wait (maxsize), and after how many
 * seconds a waiting session beyond the first minsize ones is ended (checkperiod, 0 for never).
 */
public class GPKClientCache {

        private static final Hashtable caches = new Hashtable();

        private final Logger log = Logger.getLogger(GPKClientCache.class);

        private final String host;

        private final String port;

        private final int checkPeriod;

        private final int minSize;

        private final int maxSize;

        private final LinkedList free = new LinkedList();

        public static synchronized GPKClientCache getInstance(String host, String port) throws GPKClientException {
                String key = host + ":" + port;
                GPKClientCache cache = (GPKClientCache) caches.get(key);
                if (cache == null) {
                        cache = new GPKClientCache(host, port);
                        caches.put(key, cache);
                }
                return cache;
        }

        private GPKClientCache(String host, String port) throws GPKClientException {
                this.host = host;
                this.port = port;
                checkPeriod = Config.getInteger(Config.CFG_CACHECHECKPERIOD, 0);
                minSize = Config.getInteger(Config.CFG_MIN_SIGNERS_IN_CACHE, 0);
                maxSize = Config.getInteger(Config.CFG_MAX_SIGNERS_IN_CACHE, Integer.MAX_VALUE);
                for (int i = Config.getInteger(Config.CFG_INIT_SIGNERS_IN_CACHE, 0); i > 0; i--) {
                        checkinGPKClient(GPKClient.startSession(host, port));
                }
        }

        /**
         * Takes the most recently returned session, or starts a new one.
         */
        public synchronized GPKClient checkoutGPKClient() throws GPKClientException {
                GPKClient client = free.isEmpty() ? GPKClient.startSession(host, port) : (GPKClient) free.removeFirst();
                client.setCache(this, 0);
                if (log.isDebugEnabled()) {
                        log.debug("checkoutGPKClient: <-> " + client + " free=" + free.size());
                }
                return client;
        }

        public synchronized void checkinGPKClient(GPKClient client) throws GPKClientException {
                if (free.size() >= maxSize) {
                        closeGPKClient(client);
                        return;
                }
                free.addFirst(client);
                client.setCache(this, free.size() > minSize ? checkPeriod : 0);
                if (log.isDebugEnabled()) {
                        log.debug("checkinGPKClient: <-> " + client + " free=" + free.size());
                }
        }

        public synchronized void closeGPKClient(GPKClient client) throws GPKClientException {
                free.remove(client);
                client.clearCache();
                if (log.isDebugEnabled()) {
                        log.debug("closeGPKClient: <-> " + client);
                }
                client.endSession();
        }
}
