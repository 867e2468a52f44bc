/*
 * Persists one Serializable object per file in the app's private files directory using Java
 * serialization, reads it back, and deletes it. Every failure is swallowed: a failed save does
 * nothing and a failed read returns null, so callers cannot tell a missing file from a corrupt
 * one.
 */
package com.alnoro.jallator.tools;

import android.content.Context;

import com.alnoro.jallator.PurpleRainApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectFileStore {
    public static void saveSerializableObjectToFile(Serializable object, String filename) {
        ObjectOutputStream objectOut = null;
        FileOutputStream fos = null;
        try {
            fos = PurpleRainApp.getLastInstance()
                    .openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fos);
            objectOut.writeObject(object);
            fos.getFD().sync();
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // Closing the object stream also closes the file stream it wraps, so the file stream
            // is closed directly only when the object stream was never created.
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds an unknown class, or when any
     * other exception occurs; callers must cast the result to the stored type.
     */
    public static Serializable readSerializableObjectFromFile(String filename) {
        Serializable object = null;
        ObjectInputStream objectIn = null;
        FileInputStream fis = null;
        try {
            fis = PurpleRainApp.getLastInstance().openFileInput(filename);
            objectIn = new ObjectInputStream(fis);
            object = (Serializable) objectIn.readObject();

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return object;
    }

    /**
     * Delete failures, including a missing file, are ignored.
     */
    public static void deleteFile(String filename) {
        try {
            PurpleRainApp.getLastInstance().deleteFile(filename);
        } catch (Exception e) {
        }
    }
}
