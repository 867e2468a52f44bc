/*
 * Reads the picked contact in three ContentResolver queries: first its _ID from the picked URI,
 * then its structured name, then its postal data, each filtered by that id. Each query uses only
 * its first row. A contact without a name or postal row leaves those fields as
 * ShippingAddress.obtain() set them.
 */
package com.jallator.shippingaddress.validation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * Turns a contact picked from the contacts app into a blank address filled with the contact's
 * name and first postal address.
 */
public class AddressDecoder {

    public static ShippingAddress decode(Context context, Uri contactUri) {
        ShippingAddress address = ShippingAddress.obtain();
        ContentResolver resolver = context.getContentResolver();
        String contactId = null;
        // ContentResolver.query can return null, so each cursor is checked before use and closed
        // right after its first row is read.
        Cursor contact = resolver.query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (contact != null) {
            if (contact.moveToFirst()) {
                contactId = contact.getString(0);
            }
            contact.close();
        }
        // Without an id the later queries have nothing to filter on, so the address goes back as
        // obtain() made it.
        if (contactId == null) {
            return address;
        }

        // The Data table holds rows of every kind for a contact, so the MIMETYPE filter is needed.
        // Without it, the first row could be a phone or email row, and its columns would be read
        // as names.
        Cursor name = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, StructuredName.CONTENT_ITEM_TYPE}, null);
        if (name != null) {
            if (name.moveToFirst()) {
                address.firstName = name.getString(0);
                address.lastName = name.getString(1);
            }
            name.close();
        }

        Cursor postal = resolver.query(StructuredPostal.CONTENT_URI,
                new String[]{StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE},
                StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (postal != null) {
            if (postal.moveToFirst()) {
                // STREET is the whole street as one string, possibly over several lines, and all
                // of it goes into address1. REGION is copied into state as the contact entered it.
                address.address1 = postal.getString(0);
                address.city = postal.getString(1);
                address.state = postal.getString(2);
                address.zipCode = postal.getString(3);
            }
            postal.close();
        }
        return address;
    }
}
