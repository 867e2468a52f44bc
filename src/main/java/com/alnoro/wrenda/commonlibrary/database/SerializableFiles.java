package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable objects kept in files: a plain name is a file of the app's private files folder,
 * a name with a '/' is a path.
 */
public class SerializableFiles {

    private static File fileFor(Context context, String name) {
        return name.contains(File.separator) ? new File(name) : context.getFileStreamPath(name);
    }

    public static boolean saveSerializableObjectToFile(Context context, Object object, String name) {
        File file = fileFor(context, name);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream fileOut = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject((Serializable) object);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The stored object, or null when there is none or it cannot be read.
     */
    public static Object readSerializableObjectFromFile(Context context, String name) {
        File file = fileFor(context, name);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return fileFor(context, name).delete();
    }
}
