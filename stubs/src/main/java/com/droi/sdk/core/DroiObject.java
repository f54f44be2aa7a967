// Stand-in for the Droi cloud SDK (com.droi.sdk, served by no registry): base of the objects a cloud
// call sends and receives; a reply is read only into a class registered here.
package com.droi.sdk.core;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DroiObject {
    private static final Set<Class<?>> registered = new HashSet<Class<?>>();
    final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void registerCustomClass(Class<?> cls) {
        registered.add(cls);
    }

    static synchronized boolean isRegistered(Class<?> cls) {
        return registered.contains(cls);
    }

    public Object get(String key) {
        return values.get(key);
    }

    JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject(values);
        for (Class<?> c = getClass(); c != DroiObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DroiExpose.class)) {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    json.put(field.getName(), value == null ? JSONObject.NULL : value);
                }
            }
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
