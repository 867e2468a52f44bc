/*
 * Keeps a per-user list of shipping addresses and the id of the selected one. Both are persisted
 * as JSON in PreferenceStore, under keys built from the country prefix, a fixed tag and the user's
 * email. A second list holds addresses fetched from the server. The local list is loaded lazily by
 * getAddresses, replaced by loadByJSONArray and written back by save, while the selection id lives
 * in mSelectedId and most setters write it straight to preferences. Server calls go through
 * JallaTorAPI callbacks, which refill the server list or, after a delete, the local list, and then
 * notify a listener. Most methods catch and print exceptions instead of throwing them.
 */
package com.alnoro.jallator.info;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookHelper
{
    /**
     * Called after a fetch of all addresses succeeds, or after a session-expired failure; other
     * failures never call it.
     */
    public interface AddressBookRefreshListener
    {
        public void onRefreshed();
    }

    /**
     * Callbacks for a server-side delete: onsucess gets the full response after any returned list
     * has been saved locally, and onfail gets the failure response.
     */
    public interface AddressBookDeleteListener
    {
        public void onsucess(JSONObject response);

        public void onfail(JSONObject response);
    }

    private static final String DATA_HEAD_NAME = "addressbook";

    /**
     * Preference key tag for the selected address id, combined with the country prefix and email
     * in the same way as DATA_HEAD_NAME.
     */
    private static final String DATA_SELECTED = "addressbook_selected";
    private String mEmail;
    /**
     * Null means not loaded yet or nothing stored; getAddresses reads preferences only while it is
     * null, and save writes nothing while it is null.
     */
    private ArrayList<ShippingAddress> mAddressBook; // all the saved addresses

    /**
     * Filled only by getAllAddresses, and stays null until a response carries a non-empty array.
     */
    private ArrayList<ShippingAddress> mAllAddressBook; // addresses fetched from the server

    /**
     * Id of the selected address, or "" for none; setSelected(String) does not check it against
     * the entries.
     */
    private String mSelectedId = "";
    private AddressBookRefreshListener mRefreshListener = null;

    /**
     * A null email leaves the helper empty; any other email, even "", is stored, but getAddresses
     * loads nothing for an empty one.
     */
    public AddressBookHelper(String email)
    {
        try
        {
            if (email != null)
            {
                mEmail = email;
                getAddresses();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadByEmail(String email)
    {
        // Reloading only happens for a different non-null email, so calling again with the same
        // email keeps in-memory edits that were not saved.
        if (email != null && !email.equals(mEmail))
        {
            // Clearing first drops the old user's list and selection, so getAddresses, which only
            // loads while the list is null, reads the new user's data.
            clear();
            mEmail = email;
            getAddresses();
        }
    }

    public void clear()
    {
        try
        {
            if (mAddressBook != null)
            {
                mAddressBook.clear();
                mAddressBook = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mSelectedId = "";
    }

    public ArrayList<ShippingAddress> getAddresses()
    {
        try
        {
            // Lazy load: once the list exists it is returned untouched, so later preference
            // changes are not picked up until clear() is called.
            if (mAddressBook == null)
            {
                if (mEmail != null && !mEmail.isEmpty())
                {
                    String json = PreferenceStore.instance().getString(_getStringWithCountry(DATA_HEAD_NAME) + mEmail, null);
                    // A missing or empty stored string, which save writes for an empty list,
                    // leaves the list null, so the caller gets null rather than an empty list.
                    if (json != null && !json.isEmpty())
                    {
                        JSONArray jsonArray = new JSONArray(json);
                        loadByJSONArray(jsonArray);
                    }
                    // The selection is read even when no list was stored, which is why
                    // getSelectedIndex still checks that the list is non-empty.
                    mSelectedId = PreferenceStore.instance().getString(_getStringWithCountry(DATA_SELECTED) + mEmail, "");
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return mAddressBook;
    }

    public void loadByJSONArray(JSONArray array)
    {
        // A null array returns before touching the list, so the existing entries stay as they
        // were.
        if (array == null)
        {
            return;
        }
        if (mAddressBook == null)
        {
            mAddressBook = new ArrayList<ShippingAddress>();
        } else
        {
            // The existing list object is reused and emptied, so callers holding the reference
            // from getAddresses see the new contents.
            mAddressBook.clear();
        }

        if (array != null)
        {
            try
            {
                // A JSONException part-way through stops the loop but keeps the entries parsed so
                // far; a failure at index 2 leaves entries 0 and 1 in the list.
                for (int i = 0; i < array.length(); i++)
                {
                    ShippingAddress one = new ShippingAddress();
                    JSONObject object = (JSONObject) array.get(i);
                    one.loadByJson(object);
                    mAddressBook.add(one);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean save()
    {
        try
        {
            // Nothing is written, and false is returned, when the list was never loaded or the
            // email is null or empty.
            if (mAddressBook != null && mEmail != null && !mEmail.isEmpty())
            {
                if (mAddressBook.size() > 0)
                {
                    JSONArray array = new JSONArray();
                    for (ShippingAddress address : mAddressBook)
                    {
                        array.put(address.jsonExport());
                    }

                    String jsonStr = array.toString();
                    PreferenceStore.instance().putString(_getStringWithCountry(DATA_HEAD_NAME) + mEmail, jsonStr);
                    PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, mSelectedId);
                } else
                {
                    // An empty list writes "" under both keys, which getAddresses later treats as
                    // no stored data.
                    PreferenceStore.instance().putString(_getStringWithCountry(DATA_HEAD_NAME) + mEmail, "");
                    PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, "");
                }
                return true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public String getSelectedIndex()
    {
        try
        {
            // Returns the stored selection id, not a position, and returns "" whenever the list is
            // null or empty, even if an id is stored.
            if (mAddressBook != null && mAddressBook.size() > 0 && mSelectedId != null && !mSelectedId.isEmpty())
            {
                return mSelectedId;
            }
        } catch (Exception e)
        {
        }
        return "";
    }

    public ShippingAddress getSelected()
    {
        try
        {
            // First pass: look for an entry whose id equals the stored selection.
            if (mAddressBook != null && mAddressBook.size() > 0 && mSelectedId != null && !mSelectedId.isEmpty())
            {
                for (ShippingAddress i : mAddressBook)
                {
                    if (i.id.equals(mSelectedId))
                    {
                        return i;
                    }
                }
            }
        } catch (Exception e)
        {
        }
        // If not found, returning the default address
        mSelectedId = getDefaultAddress();
        // The fallback id from getDefaultAddress is persisted through setSelected, so the next
        // call finds it in the first pass.
        if (mAddressBook != null && mAddressBook.size() > 0 && mSelectedId != null && !mSelectedId.isEmpty())
        {
            setSelected(mSelectedId);
            for (ShippingAddress i : mAddressBook)
            {
                if (i.id.equals(mSelectedId))
                {
                    return i;
                }
            }
        }

        return null;
    }

    public void setSelected(String newSelectedId)
    {
        try
        {
            // The id only changes when the list is non-empty and the new id is non-empty.
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                if (newSelectedId != null && !newSelectedId.isEmpty())
                {
                    mSelectedId = newSelectedId;
                }
            }
            // The current id is written even when it did not change, under the key for the current
            // email.
            PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, mSelectedId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private String _getStringWithCountry(String str)
    {
        // The country prefix keeps each country's address book and selection under separate
        // preference keys.
        return AppResources.getCountry() + str;
    }

    public void setSelected(ShippingAddress curAddress)
    {

        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                // Matches with ShippingAddress.equals and keeps scanning, so when several entries
                // match the last one wins; with no match the selection stays as it was.
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    if (mAddressBook.get(i).equals(curAddress))
                    {
                        mSelectedId = mAddressBook.get(i).id;
                    }
                }
            }
            PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, mSelectedId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSelectedByID(String id)
    {
        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    // Works like the overload above but compares ids; an unknown id keeps the
                    // previous selection, which is still written back.
                    if (mAddressBook.get(i).id.equals(id))
                    {
                        mSelectedId = mAddressBook.get(i).id;
                    }
                }
            }
            PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, mSelectedId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks in order: the first entry flagged isDefault, then the first flagged lastUsed, then
     * the first entry; "" when the list is empty.
     */
    public String getDefaultAddress()
    {
        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    if (mAddressBook.get(i).isDefault)
                    {
                        return mAddressBook.get(i).id;
                    }
                }
                // Second, return the element last used.
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    if (mAddressBook.get(i).lastUsed)
                    {
                        return mAddressBook.get(i).id;
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // If it still doesn't exist, just return the first.
        try
        {
            // If the list is null this size call throws, the handler below catches it, and the
            // result is "".
            if (mAddressBook.size() > 0)
            {
                return mAddressBook.get(0).id;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public void setDefault(int index)
    {
        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                // When index is in range exactly one entry ends up flagged default; an index at or
                // past the end clears the flag on every entry.
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    mAddressBook.get(i).isDefault = (i == index);
                }
                // If index is not 0, swap it with 0
                if (index != 0 && index < mAddressBook.size())
                {
                    ShippingAddress temp = mAddressBook.get(index);
                    mAddressBook.set(index, mAddressBook.get(0));
                    mAddressBook.set(0, temp);
                    mSelectedId = mAddressBook.get(0).id;
                    PreferenceStore.instance().putString(_getStringWithCountry(DATA_SELECTED) + mEmail, mSelectedId);
                }
                // save then writes the reordered list and the selection id.
                save();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void getAllAddresses()
    {
        DebugLog.i("AddressBook", "getRemoteAddresses");
        // synchronized covers only issuing the request in this method body, not the callback,
        // which runs whenever JallaTorAPI invokes it.
        JallaTorAPI.getsInstance().getAddressUrl(new JallaTorAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                // A response without an "addresses" key leaves the server list as it was but still
                // notifies the listener.
                if (jsonObject.has("addresses"))
                {
                    JSONArray array = jsonObject.optJSONArray("addresses");
                    // A null or empty array empties an existing server list; a list that is still
                    // null stays null.
                    if (array == null || array.length() == 0)
                    {
                        if (mAllAddressBook != null)
                        {
                            mAllAddressBook.clear();
                        }
                    } else
                    {
                        if (mAllAddressBook == null)
                        {
                            mAllAddressBook = new ArrayList<ShippingAddress>();
                        } else
                        {
                            mAllAddressBook.clear();
                        }

                        if (array != null)
                        {
                            try
                            {
                                for (int i = 0; i < array.length(); i++)
                                {
                                    ShippingAddress one = new ShippingAddress();
                                    JSONObject object = (JSONObject) array.get(i);
                                    one.loadByJson(object);
                                    mAllAddressBook.add(one);
                                }
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                notifyRefreshListener();
            }

            @Override
            public void onFailed(JSONObject jsonObject)
            {
                // Only error 3 is handled; any other failure leaves the server list alone and does
                // not notify the listener.
                int error = jsonObject.optInt("error");
                // error 3: session key expired
                if (error == 3)
                {
                    // The session-expired intent goes out through LocalBroadcastManager, with the
                    // app's last instance as context, and carries the email when the response has
                    // one.
                    Intent intent = new Intent(HttpHelper.KEY_SESSION_EXPIRED);

                    if (!jsonObject.isNull("email"))
                    {
                        intent.putExtra(
                                "email", jsonObject.optString("email"));
                    }
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                    // The listener is notified here as well, with the server list unchanged.
                    notifyRefreshListener();
                }
            }
        });
    }

    private void notifyRefreshListener()
    {
        if (mRefreshListener != null)
        {
            mRefreshListener.onRefreshed();
        }
    }

    public ShippingAddress findAddressByIDFromAllAddresses(String id)
    {
        try
        {
            // Searches the server list first and then falls back to the local list, so an id known
            // only locally is still found; returns null when neither list has it.
            if (mAllAddressBook != null && mAllAddressBook.size() > 0)
            {
                for (int i = 0; i < mAllAddressBook.size(); i++)
                {
                    if (mAllAddressBook.get(i).id.equals(id))
                    {
                        return mAllAddressBook.get(i);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return findAddressByID(id);
    }

    public void saveAddressesInLocal(ShippingAddress address)
    {
        try
        {
            // Appends only when the local list is loaded, with no duplicate check; save then
            // persists the whole list.
            if (mAddressBook != null && address != null)
            {
                mAddressBook.add(address);
                save();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private JSONObject request2(String url, HashMap<String, String> postParams)
    {
        URL myurl = null;
        try
        {
            // A malformed url is rethrown as IllegalArgumentException rather than returning null.
            myurl = new URL(url);
        } catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = postParams.entrySet().iterator();

        // constructs the POST body
        while (iterator.hasNext())
        {
            Map.Entry<String, String> param = iterator.next();
            // Joins the entries as key=value separated by '&', in the map's iteration order, so
            // {a=1, b=2} may give "a=1&b=2" or "b=2&a=1".
            bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext())
            {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        DebugLog.v("AddressBook", "Posting '" + body + "' to " + myurl);

        byte[] bytes = body.getBytes();
        HttpURLConnection connection = null;
        JSONObject sb = null;
        try
        {
            // create connection
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myurl.openConnection());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The fixed length must equal the number of bytes written below, so it is taken from
            // the same array.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // post the request
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            ByteArrayOutputStream outputs = new ByteArrayOutputStream();
            DataInputStream inputs;
            // Reads the response one byte at a time into memory, then decodes the whole buffer as
            // UTF-8 before parsing it as JSON.
            inputs = new DataInputStream(connection.getInputStream());
            int ch;
            while ((ch = inputs.read()) != -1)
            {
                outputs.write(ch);
            }

            sb = new JSONObject(new String(outputs.toByteArray(), "UTF-8"));

        } catch (Exception e)
        {
        } finally
        {
            if (connection != null)
            {
                // Disconnecting in finally releases the connection on both success and failure.
                connection.disconnect();
            }
        }
        // Any failure after the URL check, including a response that is not JSON, is caught above
        // and leaves the result null.
        return sb;

    }

    public void deleteAddresses(ShippingAddress tempAddress)
    {
        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                // Removes the first entry equal to tempAddress from memory only; nothing is saved
                // here.
                mAddressBook.remove(tempAddress);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void deleteAddresses(String addressId, final AddressBookDeleteListener deleteListener)
    {
        JallaTorAPI.getsInstance().deleteAddressUrl(addressId, new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response)
            {
                // When the server returns the remaining addresses they replace the local list and
                // are saved; the listener is called in either case.
                if (response.has("addresses"))
                {
                    JSONArray array = response.optJSONArray("addresses");
                    loadByJSONArray(array);
                    save();
                }

                if (deleteListener != null)
                {
                    deleteListener.onsucess(response);
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                // Logs the HttpHelper.KEY_MESSAGE constant itself, not any field of the response.
                DebugLog.d(AddressBookHelper.this.getClass().getSimpleName(), HttpHelper.KEY_MESSAGE);
                if (deleteListener != null) {
                    deleteListener.onfail(response);
                }
            }
        });
    }

    /**
     * Looks in the local list only; returns null when it is null, empty or has no entry with that
     * id.
     */
    public ShippingAddress findAddressByID(String id)
    {
        try
        {
            if (mAddressBook != null && mAddressBook.size() > 0)
            {
                for (int i = 0; i < mAddressBook.size(); i++)
                {
                    if (mAddressBook.get(i).id.equals(id))
                    {
                        return mAddressBook.get(i);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void setOnAddressBookRefreshListener(AddressBookRefreshListener l)
    {
        mRefreshListener = l;
    }

    /**
     * True only after a load that produced at least one entry.
     */
    public boolean hasAddress()
    {
        if (mAddressBook != null && mAddressBook.size() > 0)
        {
            return true;
        }
        return false;
    }

}
