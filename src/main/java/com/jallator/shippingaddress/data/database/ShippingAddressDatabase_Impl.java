/*
 * Implements the abstract address database on top of Room's open-helper machinery.
 * createOpenHelper wires a delegate that creates, drops and validates the single shippingaddress
 * table and notifies registered callbacks, then hands it to the configured SQLite helper factory.
 * createInvalidationTracker tells Room which table to watch for change notifications,
 * clearAllTables empties that table off the main thread, and getShippingAddressDao lazily builds
 * one DAO per database instance. The table layout in createAllTables and the expected schema in
 * onValidateSchema must be changed together.
 */
package com.jallator.shippingaddress.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ShippingAddressDatabase_Impl extends ShippingAddressDatabase {
  /**
   * Cached DAO; volatile so the unlocked read in getShippingAddressDao sees an instance only after
   * it is fully built.
   */
  private volatile ShippingAddressDao shippingAddressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 1, and the first string passed after it must equal
    // the one written into room_master_table in createAllTables, or opening an existing file will
    // not match.
    final SupportSQLiteOpenHelper.Callback _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and types here must match the validation map built in onValidateSchema(). Primitives are
        // INTEGER NOT NULL; every String column may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shippingaddress` (`id` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `firstName` TEXT, `lastName` TEXT, `displayName` TEXT, `streetNumber` TEXT, `zipCode` TEXT, `city` TEXT, `state` TEXT, `county` TEXT, `country` TEXT, `address1` TEXT, `address2` TEXT, `address3` TEXT, `inmate` TEXT, `via` TEXT, `hidden` TEXT, `numeroCivico` TEXT, `referredOtherText` TEXT, `isPrisonAddress` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, `lastUsed` INTEGER NOT NULL, `referredFromId` INTEGER NOT NULL, `finish_correctional_facility` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row in room_master_table, overwriting it on every
        // create rather than adding duplicates.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b05b95dde6252d78c98058d7cb761f17')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `shippingaddress`");
        if (ShippingAddressDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (ShippingAddressDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before internalInitInvalidationTracker(_db) and the callbacks run, so anything they
        // trigger already sees it.
        ShippingAddressDatabase_Impl.this.mDatabase = _db;
        ShippingAddressDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (ShippingAddressDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears FTS sync triggers before any migration runs so they cannot fire against tables
        // being rebuilt.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsShippingaddress = new HashMap<String, TableInfo.Column>(25);
        _columnsShippingaddress.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsShippingaddress.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("streetNumber", new TableInfo.Column("streetNumber", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("zipCode", new TableInfo.Column("zipCode", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("county", new TableInfo.Column("county", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address1", new TableInfo.Column("address1", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address2", new TableInfo.Column("address2", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address3", new TableInfo.Column("address3", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("inmate", new TableInfo.Column("inmate", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("via", new TableInfo.Column("via", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("hidden", new TableInfo.Column("hidden", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("numeroCivico", new TableInfo.Column("numeroCivico", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("referredOtherText", new TableInfo.Column("referredOtherText", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("isPrisonAddress", new TableInfo.Column("isPrisonAddress", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("isDefault", new TableInfo.Column("isDefault", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("lastUsed", new TableInfo.Column("lastUsed", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("referredFromId", new TableInfo.Column("referredFromId", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("finish_correctional_facility", new TableInfo.Column("finish_correctional_facility", "INTEGER", true, 0, null, 1));
        // Empty foreign-key and index sets are part of the expected description, so the file is
        // expected to have neither.
        final HashSet<TableInfo.ForeignKey> _foreignKeysShippingaddress = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShippingaddress = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShippingaddress = new TableInfo("shippingaddress", _columnsShippingaddress, _foreignKeysShippingaddress, _indicesShippingaddress);
        final TableInfo _existingShippingaddress = TableInfo.read(_db, "shippingaddress");
        // Any difference, for example a column missing or isPrisonAddress stored as nullable,
        // fails validation and the message shows both the expected and the found layout.
        if (! _infoShippingaddress.equals(_existingShippingaddress)) {
          return new RoomOpenHelper.ValidationResult(false, "shippingaddress(com.jallator.shippingaddress.entity.ShippingAddress).\n"
                  + " Expected:\n" + _infoShippingaddress + "\n"
                  + " Found:\n" + _existingShippingaddress);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "b05b95dde6252d78c98058d7cb761f17", "091bfda56286fc93f2bd1d89f3eecafa");
    // The factory comes from the configuration, so the builder decides which SQLite helper
    // actually opens the file under the configured name.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "shippingaddress");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `shippingaddress`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ShippingAddressDao getShippingAddressDao() {
    if (shippingAddressDao != null) {
      return shippingAddressDao;
    } else {
      synchronized(this) {
        if(shippingAddressDao == null) {
          shippingAddressDao = new ShippingAddressDaoImpl(this);
        }
        return shippingAddressDao;
      }
    }
  }
}
