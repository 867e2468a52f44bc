// Backend stand-in: the in-memory data of the app's backend stand-in (accounts, sessions, devices, kept records).
package com.alnoro.backend;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

    /** A customer account. */
    public static final class Account {
        public final int customerId;
        public String email;
        public String firstName;
        public String lastName;
        public String phone = "";
        String passwordHash;
        public final String inviteCode;
        public final String dateCreated;
        public String referredBy;
        public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
        public final List<String> cartIds = new CopyOnWriteArrayList<>();
        public final List<JSONObject> addresses = new CopyOnWriteArrayList<>();

        Account(int customerId, String email, String password, String firstName, String lastName) {
            this.customerId = customerId;
            this.email = email;
            this.passwordHash = hash(password);
            this.firstName = firstName;
            this.lastName = lastName;
            this.inviteCode = "FP" + Integer.toString(customerId * 7919 + 100000, 36).toUpperCase(Locale.US);
            this.dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }

        public boolean checkPassword(String password) {
            return passwordHash.equals(hash(password));
        }

        public void setPassword(String password) {
            passwordHash = hash(password);
        }

        /** The account as the app's Account class reads it (sessionKey added by the caller). */
        public JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("first_name", firstName);
            json.put("last_name", lastName);
            json.put("customer_base_id", String.valueOf(customerId));
            json.put("invite_code", inviteCode);
            json.put("ab_test", SiteMethods.accountExperiments(customerId));
            json.put("remain_reprint_count", OrderMethods.remainReprints(this));
            json.put("date_created", dateCreated);
            json.put("email_verify_status", "verified");
            json.put("freeNum", 0);
            json.put("share_earn_num", 0);
            json.put("last_order_no", orders.isEmpty() ? "" : orders.get(orders.size() - 1).optString("order_no"));
            json.put("last_cart_ids", new JSONArray(cartIds));
            json.put("defaultValues", new JSONObject().put("defaultPhone", phone));
            // The running sweepstakes (sweepstakes.json), shown to signed-in customers.
            JSONObject sweepstakes = new JSONObject(BackendStandIn.data("sweepstakes.json"));
            // their info page is a page of the stand-in (its text stays there)
            sweepstakes.remove("info_page");
            sweepstakes.put("sweepstakes_info_po", BackendStandIn.baseUrl() + sweepstakes.getString("sweepstakes_info_po"));
            return BackendStandIn.putAll(json, sweepstakes);
        }
    }

    /** What the backend knows of one installation (by its install id). */
    public static final class Device {
        public final String id;
        public int launches;
        public String pushToken;
        public String pushType;
        public String customerCode;
        public final List<String> promosDisplayed = new CopyOnWriteArrayList<>();
        /** The last push sent to this device (a test's own call): handed again at launch as last_push until echoed. */
        public volatile JSONObject lastPush;

        Device(String id) {
            this.id = id;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> kept = new ConcurrentHashMap<>();
    private final AtomicInteger nextCustomerId = new AtomicInteger(1001);

    synchronized void clear() {
        accounts.clear();
        sessions.clear();
        devices.clear();
        kept.clear();
        nextCustomerId.set(1001);
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.US));
    }

    public Account accountById(String customerId) {
        for (Account a : accounts.values()) {
            if (String.valueOf(a.customerId).equals(customerId)) {
                return a;
            }
        }
        return null;
    }

    /** Creates an account; null when the e-mail is taken. */
    public synchronized Account createAccount(String email, String password, String firstName, String lastName) {
        String key = email.trim().toLowerCase(Locale.US);
        if (accounts.containsKey(key)) {
            return null;
        }
        Account a = new Account(nextCustomerId.getAndIncrement(), key, password, firstName, lastName);
        accounts.put(key, a);
        return a;
    }

    public String openSession(Account account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, account.email);
        return key;
    }

    public void closeSession(String sessionKey) {
        if (sessionKey != null) {
            sessions.remove(sessionKey);
        }
    }

    public Account accountForSession(String sessionKey) {
        if (sessionKey == null || sessionKey.isEmpty()) {
            return null;
        }
        return account(sessions.get(sessionKey));
    }

    /** Every account. */
    public List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** Gives the account (and its open sessions) a new e-mail; false when another account has it. */
    public synchronized boolean changeEmail(Account account, String email) {
        String key = email.trim().toLowerCase(Locale.US);
        if (accounts.containsKey(key)) {
            return key.equals(account.email);
        }
        accounts.remove(account.email);
        for (Map.Entry<String, String> session : sessions.entrySet()) {
            if (session.getValue().equals(account.email)) {
                session.setValue(key);
            }
        }
        account.email = key;
        accounts.put(key, account);
        return true;
    }

    /** The saved addresses of all accounts. */
    public List<JSONObject> allAddresses() {
        List<JSONObject> all = new ArrayList<>();
        for (Account a : accounts.values()) {
            all.addAll(a.addresses);
        }
        return all;
    }

    public Device device(String installId) {
        return devices.computeIfAbsent(installId == null ? "" : installId, Device::new);
    }

    /** Keeps a record under a name (tracked events, push echoes, ...). */
    public void keep(String name, JSONObject record) {
        kept.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(record);
    }

    /** The records kept under a name, oldest first. */
    public List<JSONObject> kept(String name) {
        List<JSONObject> list = kept.get(name);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
