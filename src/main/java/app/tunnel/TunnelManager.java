/*
 * Wraps one shared tunnel object behind static methods guarded by a read-write lock. init creates
 * it under the write lock only if none exists yet, so settings passed to later calls are ignored;
 * sends and pause/resume hold the read lock, so they can run alongside each other but never during
 * init or queryLatency. Each operation does nothing when init has not run, and the size-checked
 * sends reject empty or oversized data before taking the lock.
 */
package app.tunnel;

import app.pellaza.PellaZaManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

import app.log.Logger;
import tunneldata.ParsedTunnelData;
import tunneldata.TunnelParser;

public class TunnelManager {
    
    /**
     * Null until init; nothing in this class resets it.
     */
    public static PellaZaManager tunnel;

    public static boolean enabled = true;

    public static boolean ready;

    /**
     * Flipped by pause and resume even when tunnel is null, and read and written outside the lock.
     */
    public static boolean paused;

    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The write lock shuts out all readers while the instance is created; a second call keeps the
     * first instance.
     */
    public static void init(TunnelSettings settings) {
        lock.writeLock().lock();
        try {
            if (tunnel == null) {
                tunnel = new PellaZaManager(settings);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void pause() {
        if (!paused) {
            lock.readLock().lock();
            try {
                if (tunnel != null) {
                    tunnel.close();
                }
            } finally {
                lock.readLock().unlock();
            }
            paused = true;
            Logger.info("PellaZa", "pellaZa false");
        }
    }

    /**
     * Takes the write lock, so it waits for in-flight sends to finish; -1 means no tunnel exists
     * yet.
     */
    public static long queryLatency(int type) {
        lock.writeLock().lock();
        try {
            if (tunnel == null) {
                return -1L;
            }
            return tunnel.getTunnelTime(type);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static void resume() {
        if (paused) {
            lock.readLock().lock();
            try {
                if (tunnel != null) {
                    tunnel.open();
                }
            } finally {
                lock.readLock().unlock();
            }
            paused = false;
            Logger.info("PellaZa", "pellaZa resume");
        }
    }

    public static void sendEvent(int messageType) {
        lock.readLock().lock();
        try {
            if (tunnel != null) {
                tunnel.sendStatus(messageType);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void sendRaw(int type, byte[] payload) {
        // Checked before locking: a 400000-byte array is dropped, while a 399999-byte one goes
        // through.
        if (payload == null || payload.length == 0 || payload.length >= 400000) {
            return;
        }
        lock.readLock().lock();
        try {
            if (tunnel != null) {
                tunnel.sendPayload(type, payload);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void sendText(int type, String text) {
        // Counts two bytes per char, so text of 200000 chars or more is dropped; 199999 chars
        // gives 399998 and passes.
        if (text == null || text.length() == 0 || text.length() * 2 >= 400000) {
            return;
        }
        lock.readLock().lock();
        try {
            if (tunnel != null) {
                tunnel.sendString(type, text);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void sendBytes(int type, byte[] data) {
        if (data == null || data.length == 0 || data.length >= 400000) {
            return;
        }
        lock.readLock().lock();
        try {
            if (tunnel != null) {
                tunnel.sendBytes(type, data);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void sendJson(JSONObject object) {
        if (object == null || object.length() == 0) {
            return;
        }
        lock.readLock().lock();
        try {
            // Parsing happens only when a tunnel exists; a null parse result is skipped, and any
            // exception from parsing or sending is logged and not rethrown.
            if (tunnel != null) {
                ParsedTunnelData data = TunnelParser.parse(object);
                if (data != null) {
                    tunnel.sendLocation(data);
                }
            }
        } catch (Exception e) {
            Logger.error("PellaZa", e);
        } finally {
            lock.readLock().unlock();
        }
    }
}
