/*
 * Supplies photos from an Instagram account to the gallery picker and handles that account's
 * sign-in. Sign-in begins with the authorize URL from getLoginURL. pageFinished watches loaded
 * URLs for the redirect that carries a code, and getToken trades that code for an access token.
 * The token is kept in a private preferences file together with a logged-in flag and an expired
 * flag. enumPhotos then reads the static accessToken, pages through the Graph media list in a
 * background task, hands each image to the weakly held receiver as it is built, and caches the
 * whole list for later calls. Static helpers also keep per-account boolean maps as JSON strings in
 * FeatureFlags.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule.UrlUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.network.NetworkClient;
import com.zalrolix.fplib.tools.SimpleAsyncTask;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks go to the receiver passed to the constructor. Sign-in state is also exposed through
 * static methods, so other code can check or clear the stored token without an instance.
 */
public class InstagramGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "InstagramGalleryProvider";

    /**
     * Holds the photos gathered by the last fetch that got a first page, and is replaced rather
     * than merged each time. When it is non-empty, enumPhotos without forceRefresh replays this
     * list instead of using the network.
     */
    private ArrayList<Photo> cachedPhotos;
    private HashMap<String, Album> cachedAlbums = new HashMap<>();
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();
    int page_index = 0;
    /**
     * Guards enumPhotos against overlapping runs. It is set on entry and cleared either at the end
     * of the cached replay or in the task's onPostExecute.
     */
    private boolean isEnumThreadRunning = false;

    /**
     * The constructor fills these from the library config. Every instance shares and overwrites
     * the same values, and the static token exchange reads them too.
     */
    public static String cRedirectURL;
    public static String cAppID;
    public static String cAppSecret;
    /**
     * The id given to the single root album that getRootAlbum builds.
     */
    public static String cAlbumRecent200 = "aLbumrEcent200";

    /**
     * Name of the private SharedPreferences file that holds the token, its save time, and the
     * logged-in and expired flags under the keys below.
     */
    public static final String kInstagramPrefName = "instagram--pref";
    private static final String kInstagramHasLoggedIn = "instagram-has-loggedin";
    public static final String kInstagramToken = "instagram-Token";
    public static final String kInstagramTokenTs = "instagram-Token-ts";
    private static final String kInstagramIsExpired = "instagram-is-expired";

    /**
     * Graph fields requested for each media item; processImage reads the id, media_type, media_url
     * and timestamp from the parsed reply.
     */
    public static String cFields = "id,caption,media_type,media_url,permalink,thumbnail_url,timestamp,username";
    /**
     * The placeholders are, in order, the app id, the URL-encoded redirect URL and cScope.
     */
    public static String cLoginURLFormat = "https://api.instagram.com/oauth/authorize?app_id=%s&redirect_uri=%s&scope=%s&response_type=code";
    public static String cQueryFormat = "https://api.instagram.com/v1/users/self/media/recent?count=%d&access_token=%s";
    public static String cQueryFormatPB = "https://graph.instagram.com/me/media?fields=%s&access_token=%s";
    public static String cScope = "user_profile,user_media";

    /**
     * The token used to build media request URLs, shared by all instances. getSignStatus,
     * getLoginURL and the token exchange refresh it, and signout sets it to null.
     */
    private static String accessToken;

    static String kLoginDialogBaseURL = "https://instagram.com/accounts/login";

    /**
     * Because the receiver is held in a WeakReference, it can be collected while a fetch runs;
     * every callback therefore checks isReceiverExist first.
     */
    public InstagramGalleryProvider(IGalleryReceiver receiver) {
        cRedirectURL = FPLibManager.getInstance().getConfig().getInstagramRedirectUrl();
        cAppID = FPLibManager.getInstance().getConfig().getInstagramAppId();
        cAppSecret = FPLibManager.getInstance().getConfig().getInstagramAppSecret();
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    @Override
    public boolean didLogin() {
        // Delegates to getSignStatus, which also drops a token flagged as expired and reloads
        // accessToken.
        return getSignStatus();
    }

    @Override
    public String getLoginURL() {
        // Reloads the stored token first. readToken clears storage and returns null while the
        // expired flag is set.
        accessToken = readToken();
        // Only a signed-out user gets a URL. A null result means the user is already signed in or
        // the redirect URL could not be encoded. The redirect is URL-encoded so its own separators
        // do not break the query, while cScope is inserted as is.
        if (!getSignStatus()) {
            try {
                return String.format(cLoginURLFormat, cAppID, URLEncoder.encode(cRedirectURL, "UTF-8"),
                        cScope);
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean enumAlbums() {
        // There is only one album, so nothing is enumerated here; the root album comes from
        // getRootAlbum.
        return true;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean isEnumeratingPhotos() {
        return isEnumThreadRunning;
    }

    @Override
    public boolean enumPhotos(final Album album, final boolean forceRefresh) {
        // Refuses a second call while a fetch or replay is running; false here means nothing was
        // started.
        if (isEnumThreadRunning) {
            return false;
        }

        isEnumThreadRunning = true;
        // With cached photos and no forced refresh, the whole list is replayed synchronously to
        // the receiver and true is returned. An empty or absent cache falls through to a network
        // fetch.
        if (!forceRefresh) {
            if (cachedPhotos != null && cachedPhotos.size() > 0) {
                final Album cachedAlbum = album == null ? getRootAlbum() : album;
                for (Photo photo : cachedPhotos) {
                    if (isReceiverExist()) {
                        receiver.get().gotPhoto(cachedAlbum, photo);
                    }
                }
                cachedAlbum._hasPhotos = cachedPhotos.size() > 0;

                // The replay ends with finishGotAlbum, the same way a network fetch does.
                if (isReceiverExist()) {
                    receiver.get().finishGotAlbum(cachedAlbum);
                }
                isEnumThreadRunning = false;

                return true;
            }
        }

        page_index = 0;

        final Album targetAlbum;
        if (album == null) {
            targetAlbum = getRootAlbum();
        } else {
            targetAlbum = album;
        }
        // Tells the receiver to refresh before any photo of the new fetch arrives.
        if (isReceiverExist()) {
            receiver.get().refreshGrid();
        }
        // The fetch runs in a SimpleAsyncTask. enumPhotos returns false straight away, and results
        // arrive later through gotPhoto and finishGotAlbum.
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() {
                ArrayList<Photo> photos = null;
                try {
                    photos = new ArrayList<Photo>();
                    MediaListObject mediaObject = getMediaList();
                    // A null first page comes from a failed request or an API error handled in
                    // getMediaList. In that case the return skips the assignment below, so
                    // cachedPhotos keeps its earlier value.
                    if (mediaObject == null) {
                        return;
                    }

                    ArrayList<MediaListObject.DataBean> tmpData = (ArrayList<MediaListObject.DataBean>) mediaObject.getData();
                    MediaListObject.PagingBean paging = mediaObject.getPaging();

                    // next starts null, so the first pass uses the page already fetched. Each pass
                    // then reads paging.next, and a non-empty value makes the following pass fetch
                    // that URL. For example, if page one links to page two and page two has no
                    // next link, the loop runs twice and stops.
                    String next = null;
                    do {
                        if (!TextUtils.isEmpty(next)) {
                            mediaObject = getNextPage(next);
                            tmpData = (ArrayList<MediaListObject.DataBean>) mediaObject.getData();
                            paging = mediaObject.getPaging();
                        }

                        // Only CAROUSEL_ALBUM and IMAGE entries become photos, and any other media
                        // type is skipped. A carousel adds one photo built from its own media_url,
                        // not from its children.
                        for (MediaListObject.DataBean dataBean : tmpData) {
                            if (dataBean.getMedia_type().equalsIgnoreCase("CAROUSEL_ALBUM")) {
                                processImage(dataBean, photos);
                            } else if (dataBean.getMedia_type().equalsIgnoreCase("IMAGE")) {
                                processImage(dataBean, photos);
                            }
                        }

                        next = paging.getNext();
                    } while (!TextUtils.isEmpty(next));

                } catch (Exception e) {
                    // Any failure while paging ends the loop, but the photos gathered so far are
                    // still cached below.
                    e.printStackTrace();
                }
                if (photos != null && photos.size() > 0) {
                    // _hasPhotos is only ever set to true here, never cleared.
                    targetAlbum._hasPhotos = true;
                }
                cachedPhotos = photos;
            }

            @Override
            protected void onProgressUpdate(Object o) {
                // Receives each photo passed to publishProgress, so the receiver sees photos one
                // at a time while later pages are still loading.
                if (isReceiverExist()) {
                    receiver.get().gotPhoto(targetAlbum, (Photo) o);
                }
            }

            // Builds one Photo from a media entry, using its id as both id and name and its
            // media_url for every path. An entry with no media_url is dropped and false is
            // returned. The timestamp comes from parseTimeStamp, so one that cannot be parsed
            // becomes 0.
            private boolean processImage(MediaListObject.DataBean entity, ArrayList<Photo> photos) {
                Photo pic = new Photo();
                pic.from = Source.Instagram;
                pic.id = entity.getId();
                pic.name = entity.getId();
                pic.timestamp = parseTimeStamp(entity.getTimestamp());
                pic.thumbPath = pic.lowResPath = entity.getMedia_url();
                if (TextUtils.isEmpty(pic.thumbPath)) {
                    return false;
                }
                pic.path = entity.getMedia_url();
                pic.pathFallBack = pic.path;
                photos.add(pic);
                // publishProgress passes the photo to onProgressUpdate, while the photos list
                // keeps every photo for the cache.
                publishProgress(pic);
                return true;
            }

            @Override
            protected void onPostExecute() {
                // finishGotAlbum is skipped when the user is no longer signed in, for example
                // after getMediaList signed out on an OAuth error and scheduled relogin instead.
                // The running flag is cleared in every case so later calls can start.
                if (isReceiverExist() && didLogin()) {
                    receiver.get().finishGotAlbum(targetAlbum);
                }
                isEnumThreadRunning = false;
            }

            private JSONObject getPhotos(String res, ArrayList<Photo> phs) throws JSONException {
                JSONObject o = NetworkClient.dejsonContaineErrorResponse(res);
                if (o == null) {
                    return null;
                }
                if (o.optJSONObject("meta") != null
                        && "OAuthAccessTokenException"
                        .equalsIgnoreCase(o.optJSONObject("meta").optString(
                                "error_type"))) {
                    setTokenExpired(true);
                    signout();

                    if (isReceiverExist()) {
                        receiver.get().relogin();
                    }
                    return null;
                }
                JSONArray jPhotos = o.getJSONArray("data");
                for (int i = 0; i < jPhotos.length(); i++) {
                    JSONObject jPhoto = jPhotos.getJSONObject(i);
                    // videos are skipped
                    if ("video".equals(jPhoto.optString("type"))) {
                        continue;
                    }

                    String caption = jPhoto.getString("caption");
                    String ownerName = jPhoto.getJSONObject("user").optString("username");

                    String id = jPhoto.getString("id");
                    String fullPath = jPhoto.getJSONObject("images").getJSONObject("standard_resolution")
                            .getString("url");
                    String thumbPath = jPhoto.getJSONObject("images").getJSONObject("thumbnail")
                            .getString("url");
                    String lowPath = jPhoto.getJSONObject("images").getJSONObject("low_resolution")
                            .getString("url");
                    String originalPageURL = jPhoto.getString("link");

                    if (!TextUtils.isEmpty(ownerName)) {
                        originalPageURL = originalPageURL.replace("/" + ownerName + "/", "/");
                    }

                    int width = jPhoto.getJSONObject("images").getJSONObject("standard_resolution")
                            .getInt("width");
                    int height = jPhoto.getJSONObject("images").getJSONObject("standard_resolution")
                            .getInt("height");

                    Photo pic = new Photo();
                    pic.from = Source.Instagram;
                    pic.id = id;
                    pic.name = caption;
                    pic.path = fullPath;
                    pic.id = pic.path;
                    pic.lowResPath = lowPath;
                    pic.thumbPath = pic.lowResPath;
                    pic.width = width;
                    pic.height = height;
                    if (jPhoto.optString("created_time") != null) {
                        try {
                            pic.timestamp = Long.valueOf(jPhoto.getString("created_time")) * 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (jPhoto.optJSONObject("caption") != null) {
                        pic.comment = jPhoto.getJSONObject("caption").optString("text");
                    }

                    if (jPhoto.optJSONObject("location") != null) {
                        pic.location = jPhoto.optJSONObject("location").optString("name");
                    }

                    if (jPhoto.optJSONObject("likes") != null) {
                        pic.likesCount = jPhoto.optJSONObject("likes").optInt("count");
                    }

                    pic = handle1080SizeByMediaSize(pic, originalPageURL);
                    pic.lowResPath = pic.path;
                    phs.add(pic);
                    publishProgress(pic);
                }
                JSONObject pagination;
                try {
                    pagination = o.getJSONObject("pagination");
                } catch (Exception e) {
                    pagination = null;
                }
                return pagination;
            }

            // returns the photo unchanged
            private Photo handle1080SizeImage(Photo pic) {
                return pic;
            }

            private Photo handle1080SizeByMediaSize(Photo pic, String mediaURL) {
                pic.pathFallBack = pic.path;

                if (!TextUtils.isEmpty(mediaURL)) {
                    mediaURL = mediaURL + "media?size=l";
                    pic.path = mediaURL;
                }

                return pic;
            }
        }.execute();
        return false;
    }

    @Override
    public Album getRootAlbum() {
        // A new Album is built on every call, so callers get distinct objects that all carry the
        // same id.
        Album album = new Album();
        album.from = Source.Instagram;
        album.id = cAlbumRecent200;
        album.name = "";
        album.count = 0;
        return album;
    }

    @Override
    public void pageFinished(String url) {
        String decodeUrl = "";
        try {
            decodeUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // A decoded URL containing the redirect URL followed by ?code= carries the authorization
        // code, which getToken exchanges for a token. Any other page under the redirect URL that
        // contains "error" reports a failed login, and unrelated pages are ignored.
        if (decodeUrl.contains(cRedirectURL + "?code=")) {
            getToken(decodeUrl);
        } else if (decodeUrl.startsWith(cRedirectURL)) {
            if (decodeUrl.indexOf("error") != -1) {// Error occurs
                if (isReceiverExist()) {
                    receiver.get().loginFailed();
                }
            }
        }


    }


    /**
     * True only between a successful login (registerTokenForInstagram) and signout; it does not
     * check the token itself.
     */
    public static boolean hasLoggedIn() {
        SharedPreferences pref = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE);
        return pref.getBoolean(kInstagramHasLoggedIn, false);
    }

    /**
     * Saving null removes the token, since putString with null acts as a remove, and also removes
     * its timestamp. Any other value is stored with the current time in milliseconds. commit
     * writes synchronously, so a read that follows sees the change.
     */
    public static void saveToken(String token) {
        SharedPreferences.Editor edit = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE).edit();
        edit.putString(kInstagramToken, token);
        if (token == null) {
            edit.remove(kInstagramTokenTs);
        } else {
            edit.putLong(kInstagramTokenTs, System.currentTimeMillis());
        }
        edit.commit();
    }

    public static String readToken() {
        // While the expired flag is set, the token is wiped before reading, so this returns null.
        // The flag itself stays set until setTokenExpired(false) is called.
        if (isTokenExpired()) {
            saveToken(null);
        }
        SharedPreferences pref = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE);
        return pref.getString(kInstagramToken, null);
    }

    /**
     * Besides answering, this copies the stored token into the static accessToken that media
     * requests use.
     */
    public static boolean getSignStatus() {
        // An expired token is cleared and false is returned without updating accessToken.
        if (isTokenExpired()) {
            saveToken(null);
            return false;
        }

        String token = readToken();
        accessToken = token;
        // Null and empty tokens both count as signed out.
        return (token != null && token.length() > 0);
    }

    public static void setTokenExpired(boolean tf) {
        SharedPreferences.Editor edit = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE).edit();
        edit.putBoolean(kInstagramIsExpired, tf);
        edit.commit();
    }

    /**
     * Checked before every token read, so no stored token is returned while this is true.
     */
    public static boolean isTokenExpired() {
        SharedPreferences pref = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE);
        return pref.getBoolean(kInstagramIsExpired, false);
    }

    /**
     * Clears the logged-in flag, the device cookies, the in-memory token, and the stored token
     * with its timestamp. The expired flag is left unchanged.
     */
    public static void signout() {
        SharedPreferences.Editor edit = FPLibManager.getInstance().getContext()
                .getSharedPreferences(kInstagramPrefName,
                        Context.MODE_PRIVATE).edit();
        edit.putBoolean(kInstagramHasLoggedIn, false).commit();
        DeviceUtils.deleteAllCookies();
        accessToken = null;

        saveToken(null);
    }

    /**
     * Sets the logged-in flag only if getSignStatus finds a usable stored token, so it has to run
     * after saveToken.
     */
    public static void registerTokenForInstagram() {
        if (InstagramGalleryProvider.getSignStatus()) {
            SharedPreferences.Editor edit = FPLibManager.getInstance().getContext()
                    .getSharedPreferences(kInstagramPrefName,
                            Context.MODE_PRIVATE).edit();
            edit.putBoolean(kInstagramHasLoggedIn, true).commit();
        }
    }

    /**
     * Stores the flag in a JSON object that is kept as one string in FeatureFlags and keyed by the
     * account string. For example, saving "a" as true on an empty store gives {"a":true}, and
     * saving again overwrites only that key. An empty account string is logged and ignored, and a
     * stored string that is not valid JSON makes the save do nothing.
     */
    public static void saveOverlayStatusByAccount(String emailStr, boolean isShowing) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "saveOverlayStatusByAccount--->email==null");
            return;
        }

        String currentOverlayStatus = FeatureFlags.instance().getString("instagram_accountoverlay_map", "");
        try {
            JSONObject allEmailJson = null;
            allEmailJson = TextUtils.isEmpty(currentOverlayStatus) ? new JSONObject() : new JSONObject(currentOverlayStatus);
            allEmailJson.put(emailStr, isShowing);
            FeatureFlags.instance().putString("instagram_accountoverlay_map", allEmailJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key, an empty store or unreadable JSON all give false.
     */
    public static boolean loadOverlayStatusByAccount(String emailStr) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "loadOverlayStatusByAccount--->email==null");
            return false;
        }

        String currentOverlayStatus = FeatureFlags.instance().getString("instagram_accountoverlay_map", "");
        try {
            JSONObject allEmailJson = null;
            if (!TextUtils.isEmpty(currentOverlayStatus)) {
                allEmailJson = new JSONObject(currentOverlayStatus);
                return allEmailJson.optBoolean(emailStr);
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same scheme as the overlay map, under its own FeatureFlags key.
     */
    public static void saveBannerStatusByAccount(String emailStr, boolean isShowing) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "saveBannerStatusByAccount--->email==null");
            return;
        }

        String currentBannerStatus = FeatureFlags.instance().getString("instagram_accountbanner_map", "");
        try {
            JSONObject allEmailJson = null;
            allEmailJson = TextUtils.isEmpty(currentBannerStatus) ? new JSONObject() : new JSONObject(currentBannerStatus);
            allEmailJson.put(emailStr, isShowing);
            FeatureFlags.instance().putString("instagram_accountbanner_map", allEmailJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup as loadOverlayStatusByAccount: false unless the account has a stored
     * true.
     */
    public static boolean loadBannerStatusByAccount(String emailStr) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "loadBannerStatusByAccount--->email==null");
            return false;
        }

        String currentBannerStatus = FeatureFlags.instance().getString("instagram_accountbanner_map", "");
        try {
            JSONObject allEmailJson = null;
            if (!TextUtils.isEmpty(currentBannerStatus)) {
                allEmailJson = new JSONObject(currentBannerStatus);
                return allEmailJson.optBoolean(emailStr);
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same JSON-map scheme as the overlay and banner savers, under a third FeatureFlags
     * key.
     */
    public static void saveFirstEnterMyBooksStatusByAccount(String emailStr, boolean isFirst) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "loadFirstEnterMyBooksStatusByAccount--->email==null");
            return;
        }

        String currentSwipeLeftStatus = FeatureFlags.instance().getString("firstclick_mybooks_map", "");
        try {
            JSONObject allEmailJson = null;
            allEmailJson = TextUtils.isEmpty(currentSwipeLeftStatus) ? new JSONObject() : new JSONObject(currentSwipeLeftStatus);
            allEmailJson.put(emailStr, isFirst);
            FeatureFlags.instance().putString("firstclick_mybooks_map", allEmailJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the overlay and banner loaders, this defaults to true. An account with no entry, an
     * empty store or unreadable JSON all count as a first entry, and only a stored false gives
     * false. An empty account string, however, returns false.
     */
    public static boolean loadFirstEnterMyBooksStatusByAccount(String emailStr) {
        if (TextUtils.isEmpty(emailStr)) {
            ScreenLog.e(TAG, "loadFirstEnterMyBooksStatusByAccount--->email==null");
            return false;
        }

        String currentSwipeLeftStatus = FeatureFlags.instance().getString("firstclick_mybooks_map", "");
        try {
            JSONObject allEmailJson = null;
            if (!TextUtils.isEmpty(currentSwipeLeftStatus)) {
                allEmailJson = new JSONObject(currentSwipeLeftStatus);
                if(allEmailJson.has(emailStr))
                   return allEmailJson.optBoolean(emailStr);
                else
                   return true;
            } else {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A static form of the code exchange in getToken that sends the same parameters. On success it
     * only stores the token and clears the expired flag. It does not set the logged-in flag or
     * notify a receiver, and failure produces no callback.
     */
    public static void sGetToken(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Reads the code parameter from the redirect URL and removes any "#_" from it before the
        // exchange.
        final String code = UrlUtils.urlGetParameters(url).get("code").replace("#_", "");
        new SimpleAsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() {
                JSONObject jObj = null;
                try {
                    HashMap<String, String> paras = new HashMap<String, String>();
                    paras.put("app_id", cAppID);
                    paras.put("app_secret", cAppSecret);
                    paras.put("code", code);
                    paras.put("grant_type", "authorization_code");
                    paras.put("redirect_uri", URLEncoder.encode(cRedirectURL, "UTF-8"));
                    jObj = NetworkClient.ask("https://api.instagram.com/oauth/access_token", paras);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jObj != null) {
                    accessToken = jObj.optString("access_token", null);
                    if (!TextUtils.isEmpty(accessToken)) {
                        accessToken = accessToken.replace("#_", "");
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    InstagramGalleryProvider.setTokenExpired(false);
                }
            }
        }.execute();
    }

    /**
     * Exchanges the authorization code in the redirect URL for an access token at the access_token
     * endpoint, inside a SimpleAsyncTask. The reply goes into the static accessToken, so after a
     * successful exchange it is also the token that later media requests use.
     */
    private void getToken(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String code = UrlUtils.urlGetParameters(url).get("code").replace("#_", "");
        new SimpleAsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() {
                JSONObject jObj = null;
                try {
                    HashMap<String, String> paras = new HashMap<String, String>();
                    paras.put("app_id", cAppID);
                    paras.put("app_secret", cAppSecret);
                    paras.put("code", code);
                    paras.put("grant_type", "authorization_code");
                    paras.put("redirect_uri", URLEncoder.encode(cRedirectURL, "UTF-8"));
                    jObj = NetworkClient.ask("https://api.instagram.com/oauth/access_token", paras);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jObj != null) {
                    accessToken = jObj.optString("access_token", null);
                    // Any "#_" in the returned token is removed too.
                    if (!TextUtils.isEmpty(accessToken)) {
                        accessToken = accessToken.replace("#_", "");
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                // The token is saved before registerTokenForInstagram, which sets the logged-in
                // flag only after reading a stored token back. A reply without a token, or a
                // failed request, ends in loginFailed.
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    InstagramGalleryProvider.registerTokenForInstagram();
                    if (isReceiverExist()) {
                        receiver.get().loginSuccess();
                    }
                    InstagramGalleryProvider.setTokenExpired(false);
                } else {
                    if (isReceiverExist()) {
                        receiver.get().loginFailed();
                    }
                }
            }
        }.execute();
    }

    /**
     * The paging link is fetched as given, since it already carries its query and token; a failed
     * request gives null.
     */
    private MediaListObject getNextPage(String nextPageUrl) {
        if (TextUtils.isEmpty(nextPageUrl)) {
            return null;
        }

        JSONObject nextPageObject = null;
        try {
            nextPageObject  = NetworkClient.get(nextPageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nextPageObject != null) {
            return new Gson().fromJson(nextPageObject.toString(), MediaListObject.class);
        }
        return null;
    }

    /**
     * Requests the first page of the signed-in user's media with cFields and the static
     * accessToken, through the client call that keeps error bodies. Gson turns a successful reply
     * into a MediaListObject.
     */
    private MediaListObject getMediaList() {
        String format = String.format("https://graph.instagram.com/me/media?fields=%s&access_token=%s", cFields, accessToken);

        JSONObject imediasObjectMedia = null;
        try {
            imediasObjectMedia = NetworkClient.getContainsError(format);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // optString on a present error object returns its JSON text, so any error key counts. An
        // OAuthException error signs the user out and, 100 ms later, asks the receiver to log in
        // again. Every error returns null, which stops enumPhotos.
        if (imediasObjectMedia != null && !TextUtils.isEmpty(imediasObjectMedia.optString("error"))) {
            JSONObject error = imediasObjectMedia.optJSONObject("error");
            if (error != null && !TextUtils.isEmpty(error.optString("type")) && error.optString("type").compareToIgnoreCase("OAuthException") == 0) {
                InstagramGalleryProvider.signout();

                FPLibManager.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isReceiverExist()) {
                            receiver.get().relogin();
                        }
                    }
                }, 100);
            }
            return null;
        }
        if (imediasObjectMedia != null) {
            return new Gson().fromJson(imediasObjectMedia.toString(), MediaListObject.class);
        }
        return null;
    }

    private MediaListObject getMediaIds(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }

        String getMediaIdUrl = "https://graph.instagram.com/%s/children?access_token=%s";
        getMediaIdUrl = String.format(getMediaIdUrl, mediaId, accessToken);
        JSONObject imediasObjectMedia = null;
        try {
            imediasObjectMedia  = NetworkClient.get(getMediaIdUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imediasObjectMedia != null) {
            return new Gson().fromJson(imediasObjectMedia.toString(), MediaListObject.class);
        }
        return null;
    }

    private MediaListObject.DataBean getMedia(String mediaItemId) {
        if (TextUtils.isEmpty(mediaItemId)) {
            return null;
        }

        String getMediaUrl = "https://graph.instagram.com/%s?fields=%s&access_token=%s";
        getMediaUrl = String.format(getMediaUrl, mediaItemId, cFields, accessToken);
        JSONObject imediasObjectMedia = null;
        try {
            imediasObjectMedia  = NetworkClient.get(getMediaUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imediasObjectMedia != null) {
            return new Gson().fromJson(imediasObjectMedia.toString(), MediaListObject.DataBean.class);
        }
        return null;
    }

    private boolean checkError(JSONObject obj) {
        if(obj == null) {
            return true;
        }
        if(obj.has("error") || obj.has("error_type"))
        {
            InstagramGalleryProvider.setTokenExpired(true);
            InstagramGalleryProvider.signout();

            if (isReceiverExist()) {
                receiver.get().relogin();
            }
            return true;
        }
        return false;
    }

    /**
     * Parses a timestamp with a numeric zone offset such as +0000 into epoch milliseconds, using
     * the default locale. A string that does not match the pattern gives 0.
     */
    private long parseTimeStamp(String timestamp) {
        SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        try {
            try {
                Date d = simpDate.parse(timestamp);
                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        } catch (Throwable throwable) {
            // e.g. a null timestamp
        }
        return 0;
    }

}
