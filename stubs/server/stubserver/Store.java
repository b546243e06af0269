// Part of the stand-in for the app's backend (see StubServer): its in-memory state.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's state, in memory: JSON objects by collection and key, and files by name.
 * Keys are strings; a number or a JSON primitive is turned into its string form.
 */
public class Store {

    private final Map<String, Map<String, JsonObject>> data = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long seq;

    /** Stores o under its "id", giving it a new one first when it has none. */
    public synchronized JsonObject put(String coll, JsonObject o) {
        if (!o.has("id") || o.get("id").isJsonNull()) o.addProperty("id", nextId());
        return put(coll, o.get("id"), o);
    }

    public synchronized JsonObject put(String coll, Object key, JsonObject o) {
        data.computeIfAbsent(coll, k -> new LinkedHashMap<>()).put(key(key), o);
        return o;
    }

    public synchronized JsonObject get(String coll, Object key) {
        return data.getOrDefault(coll, Map.of()).get(key(key));
    }

    /** The collection's objects in the order they were first stored. */
    public synchronized List<JsonObject> list(String coll) {
        return new ArrayList<>(data.getOrDefault(coll, Map.of()).values());
    }

    public synchronized JsonObject remove(String coll, Object key) {
        return data.getOrDefault(coll, new HashMap<>()).remove(key(key));
    }

    public synchronized void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized long nextId() {
        return ++seq;
    }

    private static String key(Object key) {
        return key instanceof JsonElement e ? e.getAsString() : String.valueOf(key);
    }
}
