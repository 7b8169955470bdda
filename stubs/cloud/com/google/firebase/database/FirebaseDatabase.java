/*
 * STAND-IN for the cloud realtime database (Firebase Realtime Database), which no registry here
 * serves and whose server can't be had: one in-memory tree per process. Paths are '/'-separated,
 * values are strings, numbers (kept as Long) or nodes of children; setting null removes a node.
 * A value listener hears the value when added and after each change at or below its node; all
 * listeners are called on the main thread, as with the real service.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Listening> listenings = new ArrayList<>();

    private static class Listening {
        final String path;
        final ValueEventListener listener;

        Listening(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    static String join(String path, String child) {
        return String.join("/", split(path + "/" + child));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                parts.add(part);
        return parts;
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Listening listening : listenings)
            before.add(get(listening.path));

        // Only integer boxes become Long; any other non-map object, such as a List or a plain Java
        // object, is stored as given, whereas the real service turns lists and objects into child
        // nodes.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            value = ((Number) value).longValue();
        List<String> parts = split(path);
        if (parts.isEmpty()) {
            root.clear();
            // At the root only a map is kept: any other non-null value just empties the tree,
            // while the real service can hold a plain value at its root.
            if (value instanceof Map)
                root.putAll((Map<String, Object>) copy(value));
        } else {
            List<TreeMap<String, Object>> trail = new ArrayList<>();
            TreeMap<String, Object> node = root;
            for (String part : parts.subList(0, parts.size() - 1)) {
                trail.add(node);
                Object next = node.get(part);
                if (!(next instanceof TreeMap)) {
                    if (value == null)
                        return;
                    next = new TreeMap<String, Object>();
                    node.put(part, next);
                }
                node = (TreeMap<String, Object>) next;
            }
            String last = parts.get(parts.size() - 1);
            if (value == null)
                node.remove(last);
            else
                node.put(last, copy(value));
            // A node left without children is gone, as in the real database.
            for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
                trail.get(i).remove(parts.get(i));
                node = trail.get(i);
            }
        }

        for (int i = 0; i < before.size(); i++) {
            Listening listening = listenings.get(i);
            Object now = get(listening.path);
            if (!Objects.equals(before.get(i), now))
                deliver(listening, now, false);
        }
    }

    synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Listening listening = new Listening(path, listener);
        if (!once)
            listenings.add(listening);
        deliver(listening, get(path), once);
    }

    synchronized void unlisten(ValueEventListener listener) {
        for (Iterator<Listening> it = listenings.iterator(); it.hasNext(); )
            if (it.next().listener == listener)
                it.remove();
    }

    private Object get(String path) {
        Object node = at(root, path);
        return node == root && root.isEmpty() ? null : copy(node);
    }

    /** The value at path below node, or null where nothing is. */
    static Object at(Object node, String path) {
        for (String part : split(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        return node;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        return copy;
    }

    private void deliver(final Listening listening, Object value, final boolean once) {
        List<String> parts = split(listening.path);
        final DataSnapshot snapshot = new DataSnapshot(parts.isEmpty() ? null : parts.get(parts.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean stillListening;
                synchronized (FirebaseDatabase.this) {
                    stillListening = once || listenings.contains(listening);
                }
                // onCancelled is never called in this stub, whereas the real service calls it when
                // its rules refuse a read.
                if (stillListening)
                    listening.listener.onDataChange(snapshot);
            }
        });
    }
}
