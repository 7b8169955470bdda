/*
 * STAND-IN for the cloud realtime database's snapshot (see FirebaseDatabase): a copy of one node
 * taken when the event was raised.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A string, a Long, or for a node with children a Map of them; null where nothing is. */
    public Object getValue() {
        return value;
    }

    /**
     * Unlike Firebase, no object mapping; a value not of that type throws ClassCastException.
     */
    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
        return children;
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts.isEmpty() ? key : parts.get(parts.size() - 1), FirebaseDatabase.at(value, path));
    }
}
