package com.alnoro.jallator.secure.preferences;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.database.DatabasePreferences;

public class SecureDatabaseHelper extends DatabasePreferences {


  public SecureDatabaseHelper(Context context, String tableName, String dbName, boolean isPrefEncrypted) {
    super(context, tableName, dbName, isPrefEncrypted, false);
  }
}
