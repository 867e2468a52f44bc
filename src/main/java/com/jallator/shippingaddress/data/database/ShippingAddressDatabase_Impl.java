package com.jallator.shippingaddress.data.database;

import androidx.room.b.e;
import androidx.room.g;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ShippingAddressDatabase_Impl extends ShippingAddressDatabase {
  private volatile ShippingAddressDao shippingAddressDao;

  @Override
  protected androidx.j.a.c b(androidx.room.a_2 configuration) {
    // Schema version 1. The first hash passed after this callback must stay identical to the
    // identity hash written into room_master_table on create.
    final l _openHelper = new l(configuration, new l.a_2(1) {
      @Override
      public void b(androidx.j.a.b_2 _db) {
        // Column names and types here must match the validation map built in f(). Primitives are
        // INTEGER NOT NULL; every String column may hold null.
        _db.c("CREATE TABLE IF NOT EXISTS `shippingaddress` (`id` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `firstName` TEXT, `lastName` TEXT, `displayName` TEXT, `streetNumber` TEXT, `zipCode` TEXT, `city` TEXT, `state` TEXT, `county` TEXT, `country` TEXT, `address1` TEXT, `address2` TEXT, `address3` TEXT, `inmate` TEXT, `via` TEXT, `hidden` TEXT, `numeroCivico` TEXT, `referredOtherText` TEXT, `isPrisonAddress` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, `lastUsed` INTEGER NOT NULL, `referredFromId` INTEGER NOT NULL, `finish_correctional_facility` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room keeps one fixed row with id 42 holding the schema identity hash. It is read back on
        // open to detect a schema change.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b05b95dde6252d78c98058d7cb761f17')");
      }

      @Override
      public void a(androidx.j.a.b_2 _db) {
        // This drops the table and every saved address with it. The registered callbacks are told
        // only after the drop.
        _db.c("DROP TABLE IF EXISTS `shippingaddress`");
        if (ShippingAddressDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.c_3.get(_i).c(_db);
          }
        }
      }

      @Override
      protected void d(androidx.j.a.b_2 _db) {
        if (ShippingAddressDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.c_3.get(_i).a(_db);
          }
        }
      }

      @Override
      public void c(androidx.j.a.b_2 _db) {
        // The open database is stored before a(_db) and the callbacks run, so anything they
        // trigger already sees it.
        ShippingAddressDatabase_Impl.this.a = _db;
        ShippingAddressDatabase_Impl.this.a(_db);
        if (ShippingAddressDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = ShippingAddressDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ShippingAddressDatabase_Impl.this.c_3.get(_i).b(_db);
          }
        }
      }

      @Override
      public void g(androidx.j.a.b_2 _db) {
        androidx.room.b.c.dropFtsSyncTriggers(_db);
      }

      @Override
      protected l.b_2 f(androidx.j.a.b_2 _db) {
        // A capacity of 25 equals the number of columns in the CREATE TABLE above.
        final HashMap<String, e.a_2> _columnsShippingaddress = new HashMap<String, e.a_2>(25);
        // id is the sole primary key column (position 1) and the only NOT NULL text column.
        _columnsShippingaddress.put("id", new e.a_2("id", "TEXT", true, 1, null, 1));
        _columnsShippingaddress.put("email", new e.a_2("email", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("phone", new e.a_2("phone", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("firstName", new e.a_2("firstName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("lastName", new e.a_2("lastName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("displayName", new e.a_2("displayName", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("streetNumber", new e.a_2("streetNumber", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("zipCode", new e.a_2("zipCode", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("city", new e.a_2("city", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("state", new e.a_2("state", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("county", new e.a_2("county", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("country", new e.a_2("country", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address1", new e.a_2("address1", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address2", new e.a_2("address2", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("address3", new e.a_2("address3", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("inmate", new e.a_2("inmate", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("via", new e.a_2("via", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("hidden", new e.a_2("hidden", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("numeroCivico", new e.a_2("numeroCivico", "TEXT", false, 0, null, 1));
        _columnsShippingaddress.put("referredOtherText", new e.a_2("referredOtherText", "TEXT", false, 0, null, 1));
        // These five are Java primitives, so they can never be null and are declared notNull here.
        _columnsShippingaddress.put("isPrisonAddress", new e.a_2("isPrisonAddress", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("isDefault", new e.a_2("isDefault", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("lastUsed", new e.a_2("lastUsed", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("referredFromId", new e.a_2("referredFromId", "INTEGER", true, 0, null, 1));
        _columnsShippingaddress.put("finish_correctional_facility", new e.a_2("finish_correctional_facility", "INTEGER", true, 0, null, 1));
        final HashSet<e.b_2> _foreignKeysShippingaddress = new HashSet<e.b_2>(0);
        final HashSet<e.d> _indicesShippingaddress = new HashSet<e.d>(0);
        final e _infoShippingaddress = new e("shippingaddress", _columnsShippingaddress, _foreignKeysShippingaddress, _indicesShippingaddress);
        // This reads the table as it exists on disk, so a database built by an older schema shows
        // its real columns.
        final e _existingShippingaddress = e.read(_db, "shippingaddress");
        // On any mismatch the result carries both descriptions instead of throwing here. Room
        // decides what happens next.
        if (! _infoShippingaddress.equals(_existingShippingaddress)) {
          return new l.b_2(false, "shippingaddress(com.jallator.shippingaddress.entity.ShippingAddress).\n"
                  + " Expected:\n" + _infoShippingaddress + "\n"
                  + " Found:\n" + _existingShippingaddress);
        }
        return new l.b_2(true, null);
      }

      @Override
      public void h(androidx.j.a.b_2 _db) {
      }
    }, "b05b95dde6252d78c98058d7cb761f17", "091bfda56286fc93f2bd1d89f3eecafa");
    final androidx.j.a.c.b_2 _sqliteConfig = androidx.j.a.c.b_2.builder(configuration.b)
        .a(configuration.c)
        .a(_openHelper)
        .a();
    return configuration.a.a(_sqliteConfig);
  }

  @Override
  protected g c() {
    // There are no FTS shadow tables or views, so shippingaddress is the only table tracked for
    // invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new g(this, _shadowTablesMap, _viewTables, "shippingaddress");
  }

  @Override
  public ShippingAddressDao getShippingAddressDao() {
    // The volatile field plus the synchronized second check give one DAO instance per database,
    // created on first use.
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
