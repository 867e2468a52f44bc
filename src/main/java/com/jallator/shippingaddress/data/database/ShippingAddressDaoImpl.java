/*
 * Stores and reads ShippingAddress objects in the SQLite table shippingaddress through a Room
 * database. The constructor builds three statement adapters for insert-or-replace, delete-by-id
 * and update-by-id. Every write and read goes through the single database handle they share. Reads
 * bind their arguments into a pooled query as soon as the method is called, but SQL runs only when
 * the returned Rx source is subscribed or the LiveData becomes active. The three list-shaped
 * queries use one WHERE filter, and every read maps all 25 columns onto the entity in the same
 * way.
 */
package com.jallator.shippingaddress.data.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jallator.shippingaddress.entity.ShippingAddress;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ShippingAddressDao. Its only state is the database handle and the three adapters
 * built from it, so an instance can be shared by any number of callers. Threading comes from
 * wherever the returned Completable, Single, Maybe or LiveData is subscribed or observed.
 */
@SuppressWarnings("unchecked")
public final class ShippingAddressDaoImpl implements ShippingAddressDao {
    /**
     * The database that every statement here runs against. insertAddresses and deleteAddress use
     * its transactions, and observeAddresses uses its invalidation tracker to learn when the table
     * changes.
     */
    private final RoomDatabase __db;

    /**
     * Writes a whole entity as one row, with its 25 fields bound in column order; insertAddresses
     * calls it.
     */
    private final EntityInsertionAdapter<ShippingAddress> __insertionAdapterOfShippingAddress;

    /**
     * Deletes by id alone; deleteAddress calls it, and every other field of the entity passed in
     * is ignored.
     */
    private final EntityDeletionOrUpdateAdapter<ShippingAddress> __deletionAdapterOfShippingAddress;

    /**
     * Rewrites all 25 columns of the row whose id matches the entity's id, with the id bound
     * twice, once in SET and once in WHERE.
     */
    private final EntityDeletionOrUpdateAdapter<ShippingAddress> __updateAdapterOfShippingAddress;

    /**
     * Only builds the adapters; no SQL is compiled or run until one of the DAO methods executes.
     */
    public ShippingAddressDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShippingAddress = new EntityInsertionAdapter<ShippingAddress>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, a row that hits a uniqueness or primary key conflict is
                // deleted and the new row written in its place, so inserting an address whose key
                // already exists replaces it instead of failing. Placeholder positions follow the
                // column list: isPrisonAddress is the 21st column, so bind uses index 21 for it.
                return "INSERT OR REPLACE INTO `shippingaddress` (`id`,`email`,`phone`,`firstName`,`lastName`,`displayName`,`streetNumber`,`zipCode`,`city`,`state`,`county`,`country`,`address1`,`address2`,`address3`,`inmate`,`via`,`hidden`,`numeroCivico`,`referredOtherText`,`isPrisonAddress`,`isDefault`,`lastUsed`,`referredFromId`,`finish_correctional_facility`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ShippingAddress value) {
                // Android's bindString does not accept null, so each nullable text field is
                // checked and written as SQL NULL with bindNull instead. The same pattern repeats
                // for fields 1 to 20.
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.email == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.email);
                }
                if (value.phone == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.phone);
                }
                if (value.firstName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.firstName);
                }
                if (value.lastName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.lastName);
                }
                if (value.displayName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.displayName);
                }
                if (value.streetNumber == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.streetNumber);
                }
                if (value.zipCode == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.zipCode);
                }
                if (value.city == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.city);
                }
                if (value.state == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.state);
                }
                if (value.county == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.county);
                }
                if (value.country == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.country);
                }
                if (value.address1 == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.address1);
                }
                if (value.address2 == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.address2);
                }
                if (value.address3 == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.address3);
                }
                if (value.inmate == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.inmate);
                }
                if (value.via == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.via);
                }
                if (value.hidden == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, value.hidden);
                }
                if (value.numeroCivico == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value.numeroCivico);
                }
                if (value.referredOtherText == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, value.referredOtherText);
                }
                final int _tmp;
                // Booleans are stored as integers: true binds 1 and false binds 0. The readers
                // below turn them back with "!= 0".
                _tmp = value.isPrisonAddress ? 1 : 0;
                statement.bindLong(21, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDefault ? 1 : 0;
                statement.bindLong(22, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.lastUsed ? 1 : 0;
                statement.bindLong(23, _tmp_2);
                // The last two columns are written as integers with no null branch, unlike the
                // text fields above.
                statement.bindLong(24, value.referredFromId);
                // The column is finish_correctional_facility while the field is
                // finishCorrectionalFacility, so renaming either side needs this bind and all
                // three readers changed together.
                statement.bindLong(25, value.finishCorrectionalFacility);
            }
        };
        // Needs only the key, so a partly filled entity with the right id is enough to delete its
        // row.
        this.__deletionAdapterOfShippingAddress = new EntityDeletionOrUpdateAdapter<ShippingAddress>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `shippingaddress` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ShippingAddress value) {
                // A null id binds NULL, and "id = NULL" is never true in SQL, so deleting an
                // entity without an id removes zero rows instead of throwing.
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
            }
        };
        // This adapter uses the same 25 bindings as the insertion adapter, plus one more for the
        // WHERE key.
        this.__updateAdapterOfShippingAddress = new EntityDeletionOrUpdateAdapter<ShippingAddress>(__db) {
            @Override
            public String createQuery() {
                // With UPDATE OR ABORT, a constraint violation aborts this statement and the error
                // is thrown to the caller. The SET list keeps the insert's column order, so
                // parameters 1 to 25 line up with the insertion bind, and parameter 26 is the
                // WHERE id.
                return "UPDATE OR ABORT `shippingaddress` SET `id` = ?,`email` = ?,`phone` = ?,`firstName` = ?,`lastName` = ?,`displayName` = ?,`streetNumber` = ?,`zipCode` = ?,`city` = ?,`state` = ?,`county` = ?,`country` = ?,`address1` = ?,`address2` = ?,`address3` = ?,`inmate` = ?,`via` = ?,`hidden` = ?,`numeroCivico` = ?,`referredOtherText` = ?,`isPrisonAddress` = ?,`isDefault` = ?,`lastUsed` = ?,`referredFromId` = ?,`finish_correctional_facility` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ShippingAddress value) {
                // Bindings 1 to 25 must stay identical to the insertion adapter's, field for field
                // and index for index.
                if (value.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.id);
                }
                if (value.email == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.email);
                }
                if (value.phone == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.phone);
                }
                if (value.firstName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.firstName);
                }
                if (value.lastName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.lastName);
                }
                if (value.displayName == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.displayName);
                }
                if (value.streetNumber == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.streetNumber);
                }
                if (value.zipCode == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.zipCode);
                }
                if (value.city == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.city);
                }
                if (value.state == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.state);
                }
                if (value.county == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.county);
                }
                if (value.country == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.country);
                }
                if (value.address1 == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.address1);
                }
                if (value.address2 == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.address2);
                }
                if (value.address3 == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, value.address3);
                }
                if (value.inmate == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value.inmate);
                }
                if (value.via == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.via);
                }
                if (value.hidden == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, value.hidden);
                }
                if (value.numeroCivico == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value.numeroCivico);
                }
                if (value.referredOtherText == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, value.referredOtherText);
                }
                final int _tmp;
                _tmp = value.isPrisonAddress ? 1 : 0;
                statement.bindLong(21, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDefault ? 1 : 0;
                statement.bindLong(22, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.lastUsed ? 1 : 0;
                statement.bindLong(23, _tmp_2);
                statement.bindLong(24, value.referredFromId);
                statement.bindLong(25, value.finishCorrectionalFacility);
                // The WHERE key is the same value as SET id, so an update can never move a row to
                // a new id. An entity whose id is not in the table changes zero rows and raises no
                // error.
                if (value.id == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, value.id);
                }
            }
        };
    }

    /**
     * Nothing is written when this method returns; the list is inserted each time the Completable
     * is subscribed, so subscribing twice inserts twice (harmless here only because of OR
     * REPLACE).
     */
    @Override
    public Completable insertAddresses(final List<ShippingAddress> entity) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // One transaction wraps the whole list, so either every address is stored or, if
                // any row fails, none of them are.
                __db.beginTransaction();
                try {
                    // Runs the insert statement once per element of the list; an empty list opens
                    // and commits a transaction that writes nothing.
                    __insertionAdapterOfShippingAddress.insert(entity);
                    // Reached only if every insert succeeded. If one threw, the transaction is
                    // never marked successful, endTransaction rolls it back and the exception
                    // reaches the Completable's onError.
                    __db.setTransactionSuccessful();
                    // Callable<Void> has to return something, and Completable ignores the value,
                    // so null is returned.
                    return null;
                } finally {
                    // Ending the transaction in finally closes it on this thread even when the
                    // insert throws; without this a failed insert would leave the transaction
                    // open.
                    __db.endTransaction();
                }
            }
        });
    }

    // Runs the delete statement for the given address and emits the number of removed rows.
    @Override
    public Single<Integer> deleteAddress(final ShippingAddress entity) {
        // The delete runs on each subscription, not when the method is called. An entity whose id
        // matches no row emits 0 instead of an error.
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    int _total = 0;
                    // handle returns the number of rows its statement changed, meaning the rows
                    // whose id equals entity.id. Starting _total at 0 makes a miss emit 0.
                    _total += __deletionAdapterOfShippingAddress.handle(entity);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    /**
     * Counts the rows that queryAddresses would return for the same arguments. For example, with
     * emailId e1, country1 X and pairedCountry Y, it counts rows whose email is e1 and whose
     * country is X or Y, minus hidden ones. The arguments are bound now, while the count runs only
     * on subscription.
     */
    @Override
    public Maybe<Integer> countAddresses(String emailId, String country1, String pairedCountry) {
        // This WHERE clause is repeated in queryAddresses and observeAddresses and must stay
        // identical, or the count will disagree with the lists. `hidden != 'Y'` also drops rows
        // whose hidden is NULL, because comparing NULL yields NULL, not true.
        final String _sql = "select COUNT(*) from shippingaddress where email = ? and (country == ? or country == ?) and hidden != 'Y'";
        // Takes a statement with three argument slots from Room's pool. It stays bound with this
        // call's arguments until finalize returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null argument binds NULL, and "= NULL" never matches. A null emailId therefore counts
        // 0 rows, while a null country1 only disables that branch of the OR and pairedCountry
        // still matches.
        if (emailId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, emailId);
        }
        _argIndex = 2;
        if (country1 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, country1);
        }
        _argIndex = 3;
        if (pairedCountry == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pairedCountry);
        }
        return Maybe.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The query runs directly against the database with no surrounding transaction and
                // no cancellation signal.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) always returns exactly one non-null row, so in practice only the
                    // getInt branch runs. The null branches exist because a null result makes
                    // Maybe complete empty instead of emitting.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            // The count is emitted as a value even when it is zero. For example,
                            // no matching rows emits 0 and three matching rows emits 3; the Maybe
                            // is not empty.
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally so it is released even when reading throws;
                    // the pooled statement is not released here.
                    _cursor.close();
                }
            }

            // The statement goes back to the pool only when this callable object is garbage
            // collected. Until then it stays bound with the same three arguments, so every
            // subscription reruns the identical query.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits the address whose id matches, or completes empty when no row matches; a null id binds
     * NULL and always completes empty.
     */
    @Override
    public Maybe<ShippingAddress> queryById(String id) {
        // In SQLite, "==" and "=" are the same equality operator.
        final String _sql = "select * from shippingaddress where id == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        return Maybe.fromCallable(new Callable<ShippingAddress>() {
            @Override
            public ShippingAddress call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Each column index is looked up by name once, before any row is read.
                    // getColumnIndexOrThrow throws if a column is missing, so a renamed table
                    // column surfaces here as onError.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfStreetNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "streetNumber");
                    final int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "zipCode");
                    final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "county");
                    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                    final int _cursorIndexOfAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "address1");
                    final int _cursorIndexOfAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "address2");
                    final int _cursorIndexOfAddress3 = CursorUtil.getColumnIndexOrThrow(_cursor, "address3");
                    final int _cursorIndexOfInmate = CursorUtil.getColumnIndexOrThrow(_cursor, "inmate");
                    final int _cursorIndexOfVia = CursorUtil.getColumnIndexOrThrow(_cursor, "via");
                    final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
                    final int _cursorIndexOfNumeroCivico = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCivico");
                    final int _cursorIndexOfReferredOtherText = CursorUtil.getColumnIndexOrThrow(_cursor, "referredOtherText");
                    final int _cursorIndexOfIsPrisonAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrisonAddress");
                    final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
                    final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsed");
                    final int _cursorIndexOfReferredFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "referredFromId");
                    final int _cursorIndexOfFinishCorrectionalFacility = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_correctional_facility");
                    final ShippingAddress _result;
                    // Only the first row is read; if several rows shared the id, the rest would be
                    // ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new ShippingAddress();
                        // getString returns null for a NULL column, so text fields that were
                        // stored as NULL come back as null.
                        _result.id = _cursor.getString(_cursorIndexOfId);
                        _result.email = _cursor.getString(_cursorIndexOfEmail);
                        _result.phone = _cursor.getString(_cursorIndexOfPhone);
                        _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                        _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _result.streetNumber = _cursor.getString(_cursorIndexOfStreetNumber);
                        _result.zipCode = _cursor.getString(_cursorIndexOfZipCode);
                        _result.city = _cursor.getString(_cursorIndexOfCity);
                        _result.state = _cursor.getString(_cursorIndexOfState);
                        _result.county = _cursor.getString(_cursorIndexOfCounty);
                        _result.country = _cursor.getString(_cursorIndexOfCountry);
                        _result.address1 = _cursor.getString(_cursorIndexOfAddress1);
                        _result.address2 = _cursor.getString(_cursorIndexOfAddress2);
                        _result.address3 = _cursor.getString(_cursorIndexOfAddress3);
                        _result.inmate = _cursor.getString(_cursorIndexOfInmate);
                        _result.via = _cursor.getString(_cursorIndexOfVia);
                        _result.hidden = _cursor.getString(_cursorIndexOfHidden);
                        _result.numeroCivico = _cursor.getString(_cursorIndexOfNumeroCivico);
                        _result.referredOtherText = _cursor.getString(_cursorIndexOfReferredOtherText);
                        final int _tmp;
                        // Any nonzero stored value reads as true, so the 1 and 0 written by the
                        // adapters round-trip to true and false.
                        _tmp = _cursor.getInt(_cursorIndexOfIsPrisonAddress);
                        _result.isPrisonAddress = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
                        _result.isDefault = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfLastUsed);
                        _result.lastUsed = _tmp_2 != 0;
                        // The two integer columns are read with getInt and assigned directly.
                        _result.referredFromId = _cursor.getInt(_cursorIndexOfReferredFromId);
                        _result.finishCorrectionalFacility = _cursor.getInt(_cursorIndexOfFinishCorrectionalFacility);
                    } else {
                        // Returning null makes the Maybe complete without a value; a missing id is
                        // never reported as an error.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Same pooled-statement release as in countAddresses. Releasing earlier would
                // break a second subscription.
                _statement.release();
            }
        });
    }

    /**
     * Returns the visible addresses for one email in either country, using the same filter as
     * countAddresses.
     */
    @Override
    public Maybe<List<ShippingAddress>> queryAddresses(String emailId, String country1,
                                          String pairedCountry) {
        // The filter is the same as countAddresses uses. There is no ORDER BY, so callers must not
        // rely on the order of the addresses.
        final String _sql = "select * from shippingaddress where email = ? and (country == ? or country == ?) and hidden != 'Y'";
        // Pooled statement with three slots, held until finalize in the same way as in
        // countAddresses.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // The null handling is the same as in countAddresses: a null emailId matches nothing, and
        // a null country disables only its own branch of the OR.
        if (emailId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, emailId);
        }
        _argIndex = 2;
        if (country1 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, country1);
        }
        _argIndex = 3;
        if (pairedCountry == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pairedCountry);
        }
        // The callable always returns a list, never null, so no matches emits an empty list rather
        // than completing the Maybe empty.
        return Maybe.fromCallable(new Callable<List<ShippingAddress>>() {
            @Override
            public List<ShippingAddress> call() throws Exception {
                // A fresh cursor is opened on every subscription, using the arguments bound when
                // the method was called.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are resolved by name once per run and then reused for every
                    // row.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfStreetNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "streetNumber");
                    final int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "zipCode");
                    final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "county");
                    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                    final int _cursorIndexOfAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "address1");
                    final int _cursorIndexOfAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "address2");
                    final int _cursorIndexOfAddress3 = CursorUtil.getColumnIndexOrThrow(_cursor, "address3");
                    final int _cursorIndexOfInmate = CursorUtil.getColumnIndexOrThrow(_cursor, "inmate");
                    final int _cursorIndexOfVia = CursorUtil.getColumnIndexOrThrow(_cursor, "via");
                    final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
                    final int _cursorIndexOfNumeroCivico = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCivico");
                    final int _cursorIndexOfReferredOtherText = CursorUtil.getColumnIndexOrThrow(_cursor, "referredOtherText");
                    final int _cursorIndexOfIsPrisonAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrisonAddress");
                    final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
                    final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsed");
                    final int _cursorIndexOfReferredFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "referredFromId");
                    final int _cursorIndexOfFinishCorrectionalFacility = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_correctional_facility");
                    // The list is sized from the cursor's row count so that adding the rows does
                    // not grow it.
                    final List<ShippingAddress> _result = new ArrayList<ShippingAddress>(_cursor.getCount());
                    // A new cursor starts before the first row, so moveToNext visits every row
                    // from the first one and returns false after the last.
                    while (_cursor.moveToNext()) {
                        final ShippingAddress _item;
                        _item = new ShippingAddress();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.email = _cursor.getString(_cursorIndexOfEmail);
                        _item.phone = _cursor.getString(_cursorIndexOfPhone);
                        _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _item.streetNumber = _cursor.getString(_cursorIndexOfStreetNumber);
                        _item.zipCode = _cursor.getString(_cursorIndexOfZipCode);
                        _item.city = _cursor.getString(_cursorIndexOfCity);
                        _item.state = _cursor.getString(_cursorIndexOfState);
                        _item.county = _cursor.getString(_cursorIndexOfCounty);
                        _item.country = _cursor.getString(_cursorIndexOfCountry);
                        _item.address1 = _cursor.getString(_cursorIndexOfAddress1);
                        _item.address2 = _cursor.getString(_cursorIndexOfAddress2);
                        _item.address3 = _cursor.getString(_cursorIndexOfAddress3);
                        _item.inmate = _cursor.getString(_cursorIndexOfInmate);
                        _item.via = _cursor.getString(_cursorIndexOfVia);
                        _item.hidden = _cursor.getString(_cursorIndexOfHidden);
                        _item.numeroCivico = _cursor.getString(_cursorIndexOfNumeroCivico);
                        _item.referredOtherText = _cursor.getString(_cursorIndexOfReferredOtherText);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsPrisonAddress);
                        _item.isPrisonAddress = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
                        _item.isDefault = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfLastUsed);
                        _item.lastUsed = _tmp_2 != 0;
                        _item.referredFromId = _cursor.getInt(_cursorIndexOfReferredFromId);
                        _item.finishCorrectionalFacility = _cursor.getInt(_cursorIndexOfFinishCorrectionalFacility);
                        // Each row becomes a new ShippingAddress, mapped field for field like
                        // queryById, and is appended in cursor order.
                        _result.add(_item);
                    }
                    // The list is built fresh on every subscription and is not shared between
                    // calls.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled statement is released when this callable is garbage collected, and it is
            // reused by every subscription until then.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Live version of queryAddresses. The three arguments are fixed for the life of the returned
     * LiveData, so new values need a new call.
     */
    @Override
    public LiveData<List<ShippingAddress>> observeAddresses(String emailId, String country1,
            String pairedCountry) {
        // The SQL is the same as in queryAddresses; keep the two strings identical so the live and
        // one-shot lists agree.
        final String _sql = "select * from shippingaddress where email = ? and (country == ? or country == ?) and hidden != 'Y'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (emailId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, emailId);
        }
        _argIndex = 2;
        if (country1 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, country1);
        }
        _argIndex = 3;
        if (pairedCountry == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pairedCountry);
        }
        // Room runs the callable when the LiveData becomes active, and again after any write
        // invalidates the shippingaddress table, including writes by insertAddresses and
        // deleteAddress that do not match this filter. The false flag means the query is not
        // wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[] {"shippingaddress"}, false, new Callable<List<ShippingAddress>>() {
            @Override
            public List<ShippingAddress> call() throws Exception {
                // Each rerun reuses the same bound statement, so it queries with the arguments
                // given when observeAddresses was called.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indexes are looked up again on every rerun, so every refresh fails with an
                    // exception if a column is missing.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
                    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfStreetNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "streetNumber");
                    final int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "zipCode");
                    final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "county");
                    final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
                    final int _cursorIndexOfAddress1 = CursorUtil.getColumnIndexOrThrow(_cursor, "address1");
                    final int _cursorIndexOfAddress2 = CursorUtil.getColumnIndexOrThrow(_cursor, "address2");
                    final int _cursorIndexOfAddress3 = CursorUtil.getColumnIndexOrThrow(_cursor, "address3");
                    final int _cursorIndexOfInmate = CursorUtil.getColumnIndexOrThrow(_cursor, "inmate");
                    final int _cursorIndexOfVia = CursorUtil.getColumnIndexOrThrow(_cursor, "via");
                    final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
                    final int _cursorIndexOfNumeroCivico = CursorUtil.getColumnIndexOrThrow(_cursor, "numeroCivico");
                    final int _cursorIndexOfReferredOtherText = CursorUtil.getColumnIndexOrThrow(_cursor, "referredOtherText");
                    final int _cursorIndexOfIsPrisonAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrisonAddress");
                    final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
                    final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsed");
                    final int _cursorIndexOfReferredFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "referredFromId");
                    final int _cursorIndexOfFinishCorrectionalFacility = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_correctional_facility");
                    // Pre-sized to the row count, as in queryAddresses.
                    final List<ShippingAddress> _result = new ArrayList<ShippingAddress>(_cursor.getCount());
                    // Walks every row from the first; no rows gives an empty list that is still
                    // delivered to observers.
                    while (_cursor.moveToNext()) {
                        final ShippingAddress _item;
                        _item = new ShippingAddress();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.email = _cursor.getString(_cursorIndexOfEmail);
                        _item.phone = _cursor.getString(_cursorIndexOfPhone);
                        _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _item.streetNumber = _cursor.getString(_cursorIndexOfStreetNumber);
                        _item.zipCode = _cursor.getString(_cursorIndexOfZipCode);
                        _item.city = _cursor.getString(_cursorIndexOfCity);
                        _item.state = _cursor.getString(_cursorIndexOfState);
                        _item.county = _cursor.getString(_cursorIndexOfCounty);
                        _item.country = _cursor.getString(_cursorIndexOfCountry);
                        _item.address1 = _cursor.getString(_cursorIndexOfAddress1);
                        _item.address2 = _cursor.getString(_cursorIndexOfAddress2);
                        _item.address3 = _cursor.getString(_cursorIndexOfAddress3);
                        _item.inmate = _cursor.getString(_cursorIndexOfInmate);
                        _item.via = _cursor.getString(_cursorIndexOfVia);
                        _item.hidden = _cursor.getString(_cursorIndexOfHidden);
                        _item.numeroCivico = _cursor.getString(_cursorIndexOfNumeroCivico);
                        _item.referredOtherText = _cursor.getString(_cursorIndexOfReferredOtherText);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsPrisonAddress);
                        _item.isPrisonAddress = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
                        _item.isDefault = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfLastUsed);
                        _item.lastUsed = _tmp_2 != 0;
                        _item.referredFromId = _cursor.getInt(_cursorIndexOfReferredFromId);
                        _item.finishCorrectionalFacility = _cursor.getInt(_cursorIndexOfFinishCorrectionalFacility);
                        _result.add(_item);
                    }
                    // Each rerun delivers a new list instance, so observers can compare the old
                    // and new lists to see changes.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Held for the life of the callable because the statement is needed again after every
            // table invalidation, not just once.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
