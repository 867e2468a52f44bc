// Test helper: starts the backend stand-in (stubs/com/alnoro/backend) and points the app at it through its own server settings.
package com.alnoro.backend;

import com.alnoro.jallator.info.Preference;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts the backend stand-in and points the app at it through the app's own server settings: a saved
 * server list whose active entry is CUSTOM with the stand-in's URL (ServerConfig, read by AppContext), and
 * the older Preference setting used by JallaTorAPI. Call it once the Application exists.
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static String startAndPointApp() throws IOException {
        String url = BackendStandIn.start();
        ServerConfig config = new ServerConfig();
        config.name = "stand-in";
        config.type = ServerConfig.ServerType.SERVER;
        ServerConfig.ServerEntry api = new ServerConfig.ServerEntry();
        api.kind = ServerKind.CUSTOM.name();
        api.url = url;
        api.active = true;
        ServerConfig.ServerEntry cards = new ServerConfig.ServerEntry();
        cards.kind = "HOLIDAYCARD CUSTOM";
        cards.url = url.replace("127.0.0.1", "localhost");
        config.entries.add(api);
        config.entries.add(cards);
        ArrayList<ServerConfig> list = new ArrayList<>();
        list.add(config);
        ServerConfig.saveServerDevelopModelInfoToFile(list);
        ServerConfig.setServerInfo();
        Preference.setServerKind(Preference.SERVER_KIND.CUSTOM, url);
        return url;
    }
}
