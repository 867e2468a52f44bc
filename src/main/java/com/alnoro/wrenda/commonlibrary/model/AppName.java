package com.alnoro.wrenda.commonlibrary.model;

/**
 * The apps that share the common library. shortName prefixes per-app files and databases,
 * folderName names the app's hidden folder on external storage.
 */
public enum AppName {
    JallaTor("JT", "jallator", true),
    PhotoBooks("PB", "photobooks", true),
    PhotoTitles("PT", "phototiles", true),
    EasyTitle("ET", "easytiles", true),
    FPCards("FC", "fpcards", false),
    InkCards("IC", "inkcards", false),
    Postagram("PG", "postagram", false);

    public final String shortName;
    public final String folderName;
    private final boolean myDealsEnabled;

    AppName(String shortName, String folderName, boolean myDealsEnabled) {
        this.shortName = shortName;
        this.folderName = folderName;
        this.myDealsEnabled = myDealsEnabled;
    }

    public boolean isMyDealsEnabled() {
        return myDealsEnabled;
    }
}
