package com.alnoro.jallator.workflow.pages.holidaycard.config;

import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.database.JsonFiles;

import java.io.File;

import org.json.JSONObject;

/**
 * The holiday-card stage server used in local development: the sub-domain is kept in
 * ExternalStorage/dev/stage_server.txt, where the common library's ServerConfig reads it.
 */
public class ServerConfig {

    public static void setStageServerDomain(String domain) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "dev");
            dir.mkdirs();
            JsonFiles.saveJSONToFile(new File(dir, "stage_server.txt").getPath(), new JSONObject().put("stage_server", domain));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String serverName() {
        return com.alnoro.wrenda.commonlibrary.data.ServerConfig.restoreStageServerDomain();
    }
}
