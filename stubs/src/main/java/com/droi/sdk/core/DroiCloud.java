// Stand-in for the Droi cloud SDK (com.droi.sdk, served by no registry): calls a REST API of the
// cloud whose base URL is the system property droi.api.url.
package com.droi.sdk.core;

import com.droi.sdk.DroiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DroiCloud {
    public enum Method { POST }

    public static <T extends DroiObject> T callRestApi(String apiKey, String path, Method method, DroiObject body,
                                                       Class<T> resultClass, DroiError error) {
        if (!DroiObject.isRegistered(resultClass)) {
            throw new IllegalArgumentException(resultClass.getName() + " is not registered");
        }
        String baseUrl = System.getProperty("droi.api.url");
        error.setCode(-1);
        if (baseUrl == null) {
            return null;
        }
        String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("X-Droi-Api-Key", apiKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toJson().toString().getBytes("UTF-8"));
            out.close();
            error.setCode(connection.getResponseCode());
            if (!error.isOk()) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            reply = bytes.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            JSONObject json = new JSONObject(reply);
            T result = resultClass.newInstance();
            for (Field field : resultClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(DroiExpose.class) && json.has(field.getName())) {
                    Object value = toJava(json.get(field.getName()));
                    if (DroiObject.class.isAssignableFrom(field.getType()) && value instanceof Map) {
                        DroiObject object = new DroiObject();
                        object.values.putAll((Map<String, Object>) value);
                        value = object;
                    }
                    field.setAccessible(true);
                    field.set(result, value);
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable reply: " + reply, e);
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
