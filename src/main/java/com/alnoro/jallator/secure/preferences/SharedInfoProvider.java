/*
 * Exposes the saved auto-login values through a read-only content provider. A query on <package
 * name>/user_info/<number> reads five strings from the private pref_autologin preferences and
 * returns them as a single-row MatrixCursor. Insert, delete and update change nothing, and any
 * other URI yields a null cursor.
 */
package com.alnoro.jallator.secure.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alnoro.jallator.RegionHelper;

// 通过user_info URI提供保存的自动登录信息
public class SharedInfoProvider extends ContentProvider {

  private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // The trailing number is only matched, never read, so every id returns the same row.
    uriMatcher.addURI(RegionHelper.getPTPackageName(), "user_info/#", 1);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    switch (uriMatcher.match(uri)) {
      case 1:
        // Without a context no preferences can be read, so the query falls through to a null
        // result.
        if (getContext() != null) {
          SharedPreferences pref = getContext().getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
          String sessionKey = pref.getString("autologin_sessionkey", null);
          String clientId = pref.getString("client_id", null);
          String country = pref.getString("country", null);
          String launguage = pref.getString("launguage", null);
          String email = pref.getString("email", null);

          // Row values below must stay in the same order as these column names; keys absent from
          // the preferences come back as null cells.
          String[] columnNames = new String[] { "client_id", "autologin_sessionkey", "country", "email", "launguage" };
          MatrixCursor cursor = new MatrixCursor(columnNames);
          cursor.addRow(new Object[] { clientId, sessionKey, country, email, launguage });
          return cursor;
        }
        break;
    }
    return null;
  }



  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }
}
