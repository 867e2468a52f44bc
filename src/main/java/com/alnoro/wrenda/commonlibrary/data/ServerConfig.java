/*
 * Picks the base URLs the app talks to and keeps a server list that can be edited during
 * development. getUrl maps a ServerKind, the region from RegionChecks and, for LIVE, the app name
 * to a fixed host. For CUSTOM it instead reads the saved list and uses the first active entry in a
 * SERVER-type group. The list is a serialized ArrayList of ServerConfig groups stored in
 * serverList.txt under the app's files directory. setServerInfo turns the first active entry into
 * AppContext's server kind, and getHolidayCardUrl lets a "HOLIDAYCARD CUSTOM" entry replace the
 * holiday card host.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.database.SerializableFiles;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds a named group of server entries for an app.
 * A list of these serializable objects can be saved to and read from app-private storage.
 */
public class ServerConfig implements java.io.Serializable {
    /**
     * One server choice. kind is read by setServerInfo through ServerKind.getServerKind and
     * compared with "HOLIDAYCARD CUSTOM"; url is returned unchanged; active marks the entry that
     * the first-match searches pick.
     */
    public static class ServerEntry implements java.io.Serializable {
        public String kind;
        public String url;
        public boolean active;

    }
    public String name;
    /**
     * getUrl, setServerInfo and getHolidayCardUrl search only groups of type SERVER; groups of
     * other types are stored but skipped by those lookups.
     */
    public ServerConfig.ServerType type = ServerConfig.ServerType.NONE;
    public List<ServerEntry> entries = new ArrayList<ServerEntry>();

    /**
     * Shared, mutable subdomain for the stage and pre holiday card hosts; restoreStageServerDomain
     * resets or replaces it.
     */
    private static String holidayCardSubdomain = "fpholidaycard";

    /**
     * Each constant carries a display label, e.g. SHOW_HIDE_ACTION has "SHOW/HIDE ACTION".
     */
    public static enum ServerType {
        SERVER("SERVER"),
        UNIVERSALLY_UNIQUE_IDENTIFIER("UNIVERSALLY UNIQUE IDENTIFIER"),
        SHOW_HIDE_ACTION("SHOW/HIDE ACTION"),
        OTHER_ACTION("OTHER ACTION"),
        NONE("NONE"),;

        public String label;
        ServerType(String label) {
            this.label = label;
        }
    };
    private static String getHiddenStorageDir() {
        return AppContext.getApplication().getFilesDir().getAbsolutePath();
    }
    /**
     * Computed once, when the class initializes, so AppContext must already hold the application
     * before ServerConfig is first used.
     */
    private static final String serverListPath = getHiddenStorageDir() + File.separator + "serverList.txt";

    public static String getUrl(final ServerKind serverKind) {

        // STAGE and PRE choose among India, US and EU hosts; every other region, an unset country
        // included, gets the EU host.
        if (ServerKind.STAGE == serverKind) {
            if (RegionChecks.isIN()) {
                return "https://"+ "api-stage-in.example";
            }else if(RegionChecks.isUS()) {
                return "https://"+ "api-stage-us.example";
            }else {
                return "https://" + "api-stage-eu.example";
            }
        } else if (ServerKind.PRE == serverKind) {
            if (RegionChecks.isUS()) {
                return "https://" + "api-pre-us.example";
            }else if (RegionChecks.isIN()) {
                return "https://" + "api-pre-in.example";
            }else{
                return "https://"+ "api-pre-eu.example";
            }
        } else if (ServerKind.LIVE == serverKind) {
            // LIVE hosts depend first on the app name and then on the region; an app name not
            // listed here falls out of the chain to the prints-us default at the end.
            if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.PhotoBooks) {
                // PhotoBooks: the European countries and any unmatched region go to books-uk,
                // India goes to prints-in, and the US goes to books-us.
                if (RegionChecks.isFR() || RegionChecks.isUK()
                        || RegionChecks.isDE() || RegionChecks.isIT()
                        || RegionChecks.isES() || RegionChecks.isIE()
                        ||  RegionChecks.isNL() || RegionChecks.isPL()
                        || RegionChecks.isBE() || RegionChecks.isAT()) {
                    return "https://" + "books-uk.example";
                }else if (RegionChecks.isIN()){
                    return "https://" + "prints-in.example";
                }else if (RegionChecks.isUS()){
                    return "https://" + "books-us.example";
                }else if (RegionChecks.isIN()){
                    return "https://" + "prints-in.example";
                }else{
                    return "https://" + "books-uk.example";

                }
            }else if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.JallaTor) {
                if (RegionChecks.isFR() || RegionChecks.isUK()
                        || RegionChecks.isDE() || RegionChecks.isIT()
                        || RegionChecks.isES() || RegionChecks.isIE() ||  RegionChecks.isNL()
                        || RegionChecks.isBE() || RegionChecks.isPL() || RegionChecks.isAT()) {
                    return "https://" + "prints-uk.example";
                } else if (RegionChecks.isUS()) {
                    return "https://" + "prints-us.example";
                }else{
                    return "https://" + "prints-us.example";
                }
            }else if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.EasyTitle) {
                // EasyTitle sends only the UK to the EU host; every other region, the other
                // European ones included, goes to tiles-us.
                if (RegionChecks.isUK()) {
                    return "https://" + "tiles-eu.example";
                } else {
                    return "https://" + "tiles-us.example";
                }
            }else if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.PhotoTitles) {
                // PhotoTitles counts Finland in its European group, unlike the other apps.
                if (RegionChecks.isFR() || RegionChecks.isUK()
                        || RegionChecks.isDE() || RegionChecks.isIT()
                        || RegionChecks.isES() || RegionChecks.isIE() || RegionChecks.isBE()
                        || RegionChecks.isFI() || RegionChecks.isNL() || RegionChecks.isPL() || RegionChecks.isAT()) {
                    return "https://" + "titles-uk.example";
                } else if (RegionChecks.isUS()) {
                    return "https://" + "titles-us.example";
                }else{
                    return "https://" + "titles-us.example";
                }
            }else if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.FPCards) {
                    // FPCards uses prints-uk whatever the region.
                    return "https://" + "prints-uk.example";

            } else if (AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.InkCards
                    || AppContext.getAppName() == com.alnoro.wrenda.commonlibrary.model.AppName.Postagram) {
                    return "https://" + "prints-us.example";
            }

        } else if (ServerKind.CUSTOM == serverKind ) {
            // CUSTOM reads the file on each call; a missing file or no active SERVER entry leads
            // to the prints-us default.
            List<ServerConfig> serverList = getServerDevelopModelInfoFromFile();
            if (serverList != null) {
                for ( ServerConfig config: serverList) {
                    // Looking for the first active server
                    if (config.type == ServerType.SERVER) {
                        for ( ServerEntry server: config.entries) {
                            if (server.active) {
                                return server.url;
                            }
                        }

                    }
                }
            }
        }
        // Default return PROD
        return "https://" + "prints-us.example";
    }

    /**
     * Reads the saved server list from app-private storage, or null if there is none.
     */
    public static ArrayList<ServerConfig> getServerDevelopModelInfoFromFile() {
        ArrayList<ServerConfig> serverList = null;
        try {
            // A failure while reading is caught below and gives null, the same as a missing file.
            Object obj = SerializableFiles.readSerializableObjectFromFile(AppContext.getApplication(), serverListPath);
            if (obj != null) {
                // Only the first element's type is checked; an empty list makes get(0) throw, and
                // the catch turns that into null.
                if ( obj instanceof ArrayList && ((ArrayList) obj).get(0) instanceof ServerConfig) {
                    serverList = (ArrayList) obj;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return serverList;
    }
    /**
     * Overwrites the file that the three lookups read; errors are printed and dropped, so callers
     * get no sign of failure.
     */
    public static void saveServerDevelopModelInfoToFile(ArrayList<ServerConfig> serverList) {
        try {
            SerializableFiles.saveSerializableObjectToFile(AppContext.getApplication(), serverList, serverListPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the server kind from the first active saved server, or LIVE if there is none.
     */
    public static void setServerInfo() {
        // Same search as getUrl's CUSTOM case, but it records the entry's kind, converted by
        // ServerKind.getServerKind, instead of returning its URL.
        List<ServerConfig> serverList = getServerDevelopModelInfoFromFile();
        if (serverList == null) {
            AppContext.setServerKind(ServerKind.LIVE);
            return;
        } else {
            for ( ServerConfig config: serverList) {
                // Looking for the first active server
                if (config.type == ServerType.SERVER) {
                    for ( ServerEntry server: config.entries) {
                        if (server.active) {
                            AppContext.setServerKind(ServerKind.getServerKind(server.kind));
                            return;
                        }
                    }
                }
            }
        }
        AppContext.setServerKind(ServerKind.LIVE);
    }

    /**
     * Get the Holiday card URL for the given server kind, unless a custom one is saved.
     */
    public static String getHolidayCardUrl(final ServerKind serverKind) {
        List<ServerConfig> serverList = getServerDevelopModelInfoFromFile();
        if (serverList != null) {
            for ( ServerConfig config: serverList) {
                // Looking for custom HolidayCustomCard info
                if (config.type == ServerType.SERVER) {
                    for ( ServerEntry server: config.entries) {
                        // Any SERVER-group entry with a non-empty url and the kind "HOLIDAYCARD
                        // CUSTOM", in any letter case, wins, whether or not it is active.
                        if ((TextUtils.isEmpty(server.url) != true)
                                && "HOLIDAYCARD CUSTOM".equalsIgnoreCase(server.kind)){
                            return server.url;
                        }
                    }
                }
            }
        }

        // STAGE and PRE insert the current holidayCardSubdomain into the host: with the default
        // value the US gets cards-fpholidaycard.stage-us.example. Every non-US region uses the uk
        // hosts.
        if (ServerKind.STAGE == serverKind) {
            if (RegionChecks.isUS()) {
                return "https://"+ String.format("cards-%s.stage-us.example", holidayCardSubdomain);
            }else{
                return "https://"+ String.format("cards-%s.stage-uk.example", holidayCardSubdomain);
            }
        } else if (ServerKind.PRE == serverKind) {
            if (RegionChecks.isUS()) {
                return "https://"+ String.format("cards-%s.pre-us.example", holidayCardSubdomain);
            }else{
                return "https://"+ String.format("cards-%s.pre-uk.example", holidayCardSubdomain);
            }
        } else if (ServerKind.LIVE == serverKind) {
            // LIVE hosts do not use the subdomain; any other kind, CUSTOM included, falls through
            // to the US host below.
            if (RegionChecks.isUS()) {
                return "https://"+ "cards-us.example";
            }else{
                return "https://"+ "cards-uk.example";
            }
        }

        // Default return US
        return "https://"+ "cards-us.example";
    }

    /*
     * Only for local development of holiday card.
     * Reads ExternalStorageDirectory/dev/stage_server.txt with data { "stage_server": "..."}
     * and uses that value as the stage holiday card subdomain.
     */
    public static String restoreStageServerDomain(){
        // default value is usual one.
        holidayCardSubdomain = "fpholidaycard";
        // The subdomain is reset first, so a missing file, a file without "stage_server", or any
        // read error leaves the default value.
        try {
            String dir = Environment.getExternalStorageDirectory() + "/dev";
            String filepath = dir + "/stage_server.txt";
            JSONObject obj = com.alnoro.wrenda.commonlibrary.database.JsonFiles.getJSONFormFile(filepath);
            if (null != obj && obj.has("stage_server"))
            {
                // Replaces the shared subdomain for all later STAGE and PRE holiday card URLs, not
                // just the value returned here.
                holidayCardSubdomain = obj.getString("stage_server");
            }
        }catch (Exception e){
        // ignore
        }
        return holidayCardSubdomain;
    }
}
