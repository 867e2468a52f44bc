package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * These helpers report failure by returning null or false and do not throw.
 */
public class JsonFiles {

    /**
     * Gets the JSON data form JSON file.
     *
     * @param filePath the full file path
     * @return the JSON object if no exception, otherwise, return null
     */
    public static JSONObject getJSONFormFile(String filePath) {
        JSONObject result = null;
        InputStreamReader inputReader = null;
        try {
            File file = new File(filePath);
            // A missing path or a directory returns null without logging.
            if (!file.exists() || !file.isFile()) {
                return null;
            }

            FileInputStream input = new FileInputStream(file);

            // This reader uses the platform default charset. The save methods write UTF-8.
            inputReader = new InputStreamReader(input);
            BufferedReader reader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();
            // Lines are rejoined with "\n", so line endings are normalized. The extra trailing
            // newline is ignored by JSONObject.
            while (((line = reader.readLine()) != null)) {
                text.append(line);
                text.append("\n");
            }
            result = new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the underlying FileInputStream.
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Save  JSON to file.
     *
     * @param filePath the full file path
     * @param json     the json
     * @return true, if successful
     */
    public static boolean saveJSONToFile(String filePath, JSONObject json) {
        if (json == null) {
            return false;
        }

        try {
            File file = new File(filePath);
            // Only an existing file is deleted and recreated. FileUtils.write creates a missing
            // file and its parent directories, then replaces the content.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileUtils.write(file, json.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Read JSON from Internal Storage.
     *
     * @param appContext the app context
     * @param fileName   the file name
     */
    public static JSONObject getJSONFormInternalStorage(Context appContext, String fileName) {
        JSONObject result = null;
        InputStreamReader inputReader = null;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, which is logged
            // below and yields null.
            FileInputStream input = appContext.openFileInput(fileName);
            if (input == null) {
                return null;
            }

            inputReader = new InputStreamReader(input);
            BufferedReader reader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();
            while (((line = reader.readLine()) != null)) {
                text.append(line);
                text.append("\n");
            }
            result = new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Save  JSON to Internal storage.
     *
     * @param appContext the app context
     * @param fileName   the file name
     * @param json       the json
     * @return true, if successful
     */
    public static boolean saveJSONToInternalStorage(Context appContext, String fileName, JSONObject json) {
        if (json == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            // remove any previous file
            appContext.deleteFile(fileName);

            // save to file
            fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fos != null) {
                fos.write(json.toString().getBytes("UTF-8"));
                // Closing again in finally does nothing once the stream is closed.
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
