/*
 * Stores and loads Java-serialized objects as files in the app's cache directory, named by the key
 * followed by the file name. Saving replaces any earlier file of that name. Both directions catch
 * every exception, log it and carry on, so callers see a failure only as a null on read.
 */
package com.brademex.common.util;

import android.content.Context;

import com.brademex.common.logging.BradeMexLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one Serializable per key and file name in the app's cache dir.
 */
public class BradeMexCacheUtils {
    public static void saveSerializableObjectToCache(Context context, String fileName, String key, Serializable object) {
        try {
            // FileOutputStream truncates an existing file, so a write that fails midway can leave
            // a partial file behind.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getCacheFile(context, fileName, key)));
            try {
                out.writeObject(object);
            } finally {
                // Closing in finally releases the file even when writeObject throws; close also
                // flushes the stream's buffer.
                out.close();
            }
        } catch (Exception e) {
            BradeMexLog.e("Unable to cache " + key + fileName + ": " + e);
        }
    }

    // Null when nothing is cached or the file can't be read.
    public static Object getSerializableObjectFromCache(Context context, String fileName, String key) {
        File file = getCacheFile(context, fileName, key);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                // The caller must cast the result; a class that is no longer on the classpath, or
                // a changed serialVersionUID, ends in the catch below.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            BradeMexLog.e("Unable to read cached " + key + fileName + ": " + e);
            // An unreadable file is left on disk, so each later read fails the same way until it
            // is overwritten.
            return null;
        }
    }

    private static File getCacheFile(Context context, String fileName, String key) {
        return new File(context.getCacheDir(), key + fileName);
    }
}
