/*
 * Stand-in for the platform's old credential store (android.security.KeyStore of Android 4.4),
 * which android-all 15 lacks. It keeps the entries in memory for the process, per uid; it is
 * always unlocked. Only the members the app calls are here.
 */
package android.security;

import android.os.Process;

import java.util.HashMap;
import java.util.Map;

public class KeyStore {
    /** The calling app's own uid, as the old API takes it. */
    public static final int UID_SELF = -1;

    public static final int FLAG_ENCRYPTED = 1;

    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

    private static final KeyStore sInstance = new KeyStore();

    private final Map<Integer, Map<String, byte[]>> mEntries = new HashMap<>();

    private KeyStore() {
    }

    public static KeyStore getInstance() {
        return sInstance;
    }

    /**
     * Always UNLOCKED here, whereas the platform store can also report LOCKED or UNINITIALIZED.
     */
    public State state() {
        return State.UNLOCKED;
    }

    /**
     * flags is ignored, so FLAG_ENCRYPTED puts succeed here even where the platform store, while
     * locked, would refuse them.
     */
    public synchronized boolean put(String key, byte[] value, int uid, int flags) {
        if (key == null || value == null) {
            return false;
        }
        Map<String, byte[]> entries = mEntries.get(resolve(uid));
        if (entries == null) {
            entries = new HashMap<>();
            mEntries.put(resolve(uid), entries);
        }
        entries.put(key, value.clone());
        return true;
    }

    public byte[] get(String key) {
        return get(key, UID_SELF);
    }

    public synchronized byte[] get(String key, int uid) {
        Map<String, byte[]> entries = mEntries.get(resolve(uid));
        byte[] value = entries == null ? null : entries.get(key);
        return value == null ? null : value.clone();
    }

    public boolean contains(String key) {
        return contains(key, UID_SELF);
    }

    public synchronized boolean contains(String key, int uid) {
        Map<String, byte[]> entries = mEntries.get(resolve(uid));
        return entries != null && entries.containsKey(key);
    }

    public boolean delete(String key) {
        return delete(key, UID_SELF);
    }

    public synchronized boolean delete(String key, int uid) {
        Map<String, byte[]> entries = mEntries.get(resolve(uid));
        return entries != null && entries.remove(key) != null;
    }

    private static int resolve(int uid) {
        return uid == UID_SELF ? Process.myUid() : uid;
    }
}
