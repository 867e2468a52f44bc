/*
 * Thin AppPreferences subclass that forwards its four arguments unchanged and always passes false
 * as the fifth constructor argument.
 */
package com.alnoro.jallator.secure.preferences;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.database.AppPreferences;

public class SecureDatabaseHelper extends AppPreferences {


  public SecureDatabaseHelper(Context context, String tableName, String dbName, boolean isPrefEncrypted) {
    super(context, tableName, dbName, isPrefEncrypted, false);
  }
}
