/*
 * Gives the whole process one shared Room database of shipping addresses, built on the first
 * getInstance() call from the application context; callers reach the DAO through
 * getShippingAddressDao() on that instance.
 */
package com.jallator.shippingaddress.data.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

public abstract class ShippingAddressDatabase extends RoomDatabase {
    private static volatile ShippingAddressDatabase instance;
	/**
	 * Computed once when the class is initialized, so AppContext must already know the app name
	 * before this class is first touched.
	 */
	private static final String databaseName = AppContext.getAppName().shortName + "-shippingAddress-db";

    public static ShippingAddressDatabase getInstance() {

        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases; volatile makes the finished instance visible to every
            // thread.
            synchronized (ShippingAddressDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(AppContext.getApplication(), ShippingAddressDatabase.class, databaseName).build();
                }
            }
        }

        return instance;
    }

    public abstract ShippingAddressDao getShippingAddressDao();
}
