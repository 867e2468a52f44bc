/*
 * Read-only content provider: a query on a matching URI returns a one-row, one-column cursor
 * holding the stored auto-login customer id, and every write call does nothing. Subclasses
 * register their authority under code 1 in the shared static matcher, and query checks that code
 * before reading AppContext.
 */
package com.alnoro.wrenda.commonlibrary.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

/**
 * Lets the maker's other apps read the signed-in customer (the auto-login customer id) through
 * content://&lt;authority&gt;/customer_info/#. Each app's subclass registers its authority as match 1.
 */
public abstract class BaseCustomerInfoProvider extends ContentProvider {
    /**
     * Static, so one matcher is shared by every subclass in the process, and any URI added to it
     * with code 1 is answered.
     */
    protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unmatched URI gets null rather than an empty cursor, so clients must check for null.
        if (uriMatcher.match(uri) != 1) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"customer_id"});
        // getAutoLoginCustomerId defaults to null, so without a saved id the single row holds a
        // null customer_id.
        cursor.addRow(new Object[]{AppContext.getAutoLoginCustomerId()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
}
