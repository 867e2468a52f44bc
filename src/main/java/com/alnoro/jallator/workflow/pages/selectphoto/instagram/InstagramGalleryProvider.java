/*
 * Supplies photos from an Instagram account to a gallery receiver, using a browser login that
 * returns an access token in the redirect fragment. getLoginURL starts the login, and pageFinished
 * watches each loaded page for the redirect, then stores the token in preferences and in a static
 * field that every instance shares. enumAlbums reports one fixed album; enumPhotos then fetches
 * its photos page by page on a background task, streaming each to the receiver and caching the
 * list so that a later call can replay it without a network fetch. The receiver is held weakly, so
 * each callback first checks that it still exists.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.instagram;

import android.text.TextUtils;

import com.alnoro.jallator.AppResources;
import com.zalrolix.fplib.network.NetworkClient;
import com.alnoro.jallator.info.Account;
import com.zalrolix.fplib.tools.SimpleAsyncTask;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramGalleryProvider extends BaseGalleryProvider {
	static String cAppID = AppResources.getString(R.string.instagram_api_key);
	/**
	 * Chosen by region in the static block below; pageFinished matches redirects against exactly
	 * this value, so it must stay identical to the redirect_uri placed in the login URL.
	 */
	static String cRedirectURL;
	static {
		if (AppResources.isUS()) {
			cRedirectURL = "https://callback-us.example/services/instagram_callback.php";
		} else {
			cRedirectURL = "https://callback-uk.example/services/instagram_callback.php";
		}
	}
	
	static String cLoginURLFormat = "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=token";
	static String cQueryFormat = "https://api.instagram.com/v1/users/self/media/recent?count=%d&access_token=%s";
	/**
	 * Id of the only album this provider exposes, shared by enumAlbums and getRootAlbum.
	 */
	static String cAlbumRecent200 = "aLbumrEcent200";
	public static final String kInstagramPrefName = "instagram--pref";
	public static final String kInstagramToken = "instagram-Token";
	static String kLoginDialogBaseURL = "https://instagram.com/accounts/login";
	/**
	 * Static, so it is shared across instances; it is reloaded from preferences by getLoginURL and
	 * getSignStatus and set by pageFinished, and enumPhotos builds its query from whatever value
	 * it holds at that moment.
	 */
	private static String accessToken;
	private WeakReference<IGalleryReceiver> receiver;
	private ArrayList<Photo> cachedPhotos;
	/**
	 * Set at the start of enumPhotos and cleared only after the cache replay or in onPostExecute,
	 * so a fetch that never finishes blocks later enumerations.
	 */
	private boolean isEnumThreadRunning = false;
	
	public InstagramGalleryProvider(IGalleryReceiver receiver) {
		this.receiver = new WeakReference<IGalleryReceiver>(receiver);
	}

	@Override
	public boolean didLogin() {
		return getSignStatus();
	}

	@Override
	public String getLoginURL() {
		// A stored non-empty token means no login page is needed, which is signalled by returning
		// null.
		accessToken = readToken();

		if (accessToken == null || accessToken.length() <= 0)
			return String.format(cLoginURLFormat, cAppID, cRedirectURL);
		else
			return null;
	}

	@Override
	public boolean enumAlbums() {
		final Album album = new Album();
		album.from = Source.Instagram;
		album.id = cAlbumRecent200;
		album.name = "";
		album.count = 0;
		// The single album is followed by a null album to mark the end of the list, then
		// finishGotAlbum(null); all of this happens before the method returns true.
		if (receiver != null && receiver.get() != null) {
			receiver.get().gotAlbum(album);
			receiver.get().gotAlbum(null);
			receiver.get().finishGotAlbum(null);
		}
		return true;
	}
	
	@Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

	@Override
	public boolean enumPhotos(final Album album, boolean includeSize) {
	    // A call made while a fetch is still running returns false and sends no callbacks.
	    if (isEnumThreadRunning) {
	        return false;
	    }
	    isEnumThreadRunning = true;
	    
	    // Replay happens only when includeSize is false and the cache holds at least one photo;
	    // the photos, the null end marker and finishGotAlbum are delivered synchronously and the
	    // method returns true.
	    if (!includeSize && cachedPhotos != null && cachedPhotos.size() > 0) {
	        for (Photo item : cachedPhotos) {
	            if (receiver != null && receiver.get() != null) receiver.get().gotPhoto(album, item);
            }
	        
	        if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
                album._hasPhotos = cachedPhotos.size() > 0;
                receiver.get().finishGotAlbum(album);
	        }
	        
	        isEnumThreadRunning = false;
	        return true;
	    } else {
    		page_index = 0;
    		// Requests up to 200 items per page; accessToken must already have been loaded by a
    		// login-status or login-URL call.
    		final String url = String.format(cQueryFormat, 200, accessToken);
    		if (receiver != null && receiver.get() != null) receiver.get().refreshGrid();
    		new SimpleAsyncTask() {
    			@Override
    			protected void doInBackground() {
    				ArrayList<Photo> items = null;
    				try {
    					items = new ArrayList<Photo>();

    					// Each page returns its pagination object and the loop follows next_url;
    					// on the last page getString throws, the inner catch sets pagination to
    					// null, and the loop ends.
    					JSONObject pagination = getPhotos(url, items);
    					while (pagination != null) {
    						try {
    							DebugLog.d(InstagramGalleryProvider.class.getSimpleName(), "pageindex = " + page_index++ + ", " +
    									"pagenumber = " + items.size());
    							pagination = getPhotos(pagination.getString("next_url"), items);
    						} catch (Exception e) {
    							pagination = null;
    						}
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    				if (items != null && items.size() > 0)
    					album._hasPhotos = true;

    				// An empty list is cached too, but the replay path needs at least one photo,
    				// so the next call fetches again.
    				cachedPhotos = items;
    			}

    			@Override
    			protected void onProgressUpdate(Object o) {
    				// Receives each photo passed to publishProgress in getPhotos, delivering
    				// photos while later pages are still loading.
    				if (receiver != null && receiver.get() != null) receiver.get().gotPhoto(album, (Photo) o);
    			}

    			@Override
    			protected void onPostExecute() {
    				// A null photo marks the end of the album; an empty result also sends
    				// gotPhoto(null, null), and a null cache finishes with a null album.
    				if (receiver != null && receiver.get() != null) receiver.get().gotPhoto(album, null);
    				if (cachedPhotos != null) {
    					if (cachedPhotos.isEmpty()) {
    						if (receiver != null && receiver.get() != null) receiver.get().gotPhoto(null, null);
    					}
    					if (receiver != null && receiver.get() != null) receiver.get().finishGotAlbum(album);
    				} else
    					if (receiver != null && receiver.get() != null) receiver.get().finishGotAlbum(null);
    				
    				isEnumThreadRunning = false;
    			}

    			private JSONObject getPhotos(final String url, ArrayList<Photo> res) throws URISyntaxException, IOException, JSONException {
    				// A null response ends paging just as a missing pagination object does.
    				JSONObject parser = NetworkClient.dejsonContaineErrorResponse(url);
    				if (parser == null)
    					return null;
    				JSONArray datas = parser.getJSONArray("data");
    				for (int i = 0; i < datas.length(); i++) {
    					JSONObject obj = datas.getJSONObject(i);
    					// getString throws when a field is absent, which stops the whole fetch,
    					// not just this item.
    					String name = obj.getString("caption");
    					String username = obj.getJSONObject("user").optString("username");
    					String id = obj.getString("id");
    					String picurl = obj.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
    					String pic100url = obj.getJSONObject("images").getJSONObject("thumbnail").getString("url");
    					String pic300url = obj.getJSONObject("images").getJSONObject("low_resolution").getString("url");
    					String mediaUrl = obj.getString("link");
    					// Drop the username path segment from the post link
    					mediaUrl = TextUtils.isEmpty(username) ? mediaUrl : mediaUrl.replace("/" + username + "/", "/");
    					int width = obj.getJSONObject("images").getJSONObject("standard_resolution").getInt("width");
    					int height = obj.getJSONObject("images").getJSONObject("standard_resolution").getInt("height");

    					Photo pItem = new Photo();
    					pItem.from = Source.Instagram;
    					pItem.id = id;
    					pItem.name = name;
    					pItem.path = picurl;
    					pItem.id = pItem.path;
    					pItem.thumbPath = pic100url;
    					pItem.lowResPath = pic300url;
    					pItem.width = width;
    					pItem.height = height;
    					// optString returns an empty string rather than null for a missing key, so
    					// this check always passes; a missing or non-numeric created_time throws
    					// inside the try and is only logged. Seconds become milliseconds, so 12
    					// becomes 12000.
    					if (obj.optString("created_time") != null) {
    						try {
    							pItem.timestamp = Long.valueOf(obj.getString("created_time")) * 1000l;
    						} catch (Exception e) {
    							ErrorLog.sendExceptionToGA(e);
    						}
    					}

    					// The path becomes the post link plus "media?size=l", and the
    					// standard-resolution URL is kept as pathFallBack; with an empty link both
    					// fields hold the same URL.
    					pItem = handle1080SizeByMediaSize(pItem, mediaUrl);
    					res.add(pItem);
    					publishProgress(pItem);
    				}
    				JSONObject pagination = null;
    				try {
    					// A response without pagination returns null, which ends the page loop.
    					pagination = parser.getJSONObject("pagination");
    				} catch (Exception e) {
    				}
    				return pagination;
    			}

    			@SuppressWarnings("unused")
    			private Photo handle1080SizeImage(Photo pItem) {
    				if (pItem.path != null && pItem.path.contains("s640x640")) {
    					pItem.pathFallBack = pItem.path;
    					pItem.path = pItem.path.replace("vp/", "");
    					pItem.path = pItem.path.replace("s640x640", "s1080x1080");
    					if (pItem.width == 640) {
    						pItem.width = 1080;
    						pItem.height = pItem.height * 1080 / 640;
    					} else if (pItem.height == 640) {
    						pItem.height = 1080;
    						pItem.width = pItem.width * 1080 / 640;
    					}
    				}
    				return pItem;
    			}

    			private Photo handle1080SizeByMediaSize(Photo pItem, String mediaUrl) {
    				pItem.pathFallBack = pItem.path;
    				if (!TextUtils.isEmpty(mediaUrl)) {
    					pItem.path = mediaUrl + "media?size=l";
    				}
    				return pItem;
    			}
    		}.execute();
    		// Unlike the replay path, this returns false; results arrive later through the
    		// receiver.
    		return false;
	    }
	}

	int page_index = 0;

	@Override
	public Album getRootAlbum() {
		Album album = new Album();
		album.from = Source.Instagram;
		album.id = cAlbumRecent200;
		album.name = "";
		album.count = 0;
		return album;
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void pageFinished(String url) {
		// The token is everything after the fragment prefix, so the redirect URL followed by
		// "#access_token=abc" yields "abc". It is saved and registered before loginSuccess fires;
		// other redirects that contain "error" report loginFailed, and any other page triggers no
		// callback.
		if (url.startsWith(cRedirectURL + "#access_token=")) {
			accessToken = url.substring((cRedirectURL + "#access_token=").length());
			saveToken(accessToken);
			registerTokenForInstagram();
			if (receiver != null && receiver.get() != null) receiver.get().loginSuccess();
		} else if (url.startsWith(cRedirectURL)) {
			if (url.indexOf("error") != -1) {
				if (receiver != null && receiver.get() != null) receiver.get().loginFailed();
			}
		}

	}

	public static void saveToken(String insToken) {
		// Static, so other code can read or change the token without creating a provider.
		PreferenceStore pref = new PreferenceStore(kInstagramPrefName);
		pref.putString(kInstagramToken, insToken);
	}

	public static String readToken() {
		PreferenceStore pref = new PreferenceStore(kInstagramPrefName);
		return pref.getString(kInstagramToken, null);
	}

	public static boolean getSignStatus() {
		// Reloads from preferences on every call, which also refreshes the shared static token.
		accessToken = readToken();
		boolean insSigned = false;
		if (accessToken != null && accessToken.length() > 0)
			insSigned = true;
		return insSigned;
	}

	public static void signout() {
		if (getSignStatus()) {
			// Deletes all browser cookies, not only Instagram's, before clearing the stored token.
			BrowserInfo.deleteAllCookies();
			
			accessToken = null;
			saveToken(accessToken);
		}
	}

	public static void registerTokenForInstagram() {
		// Runs only when the app account is logged in and a token is stored; the outcome is only
		// logged, so a failed registration is not retried.
		if (Account.hasLogin() && getSignStatus()) {
			JallaTorAPI.getsInstance().registerSocialToken("instagram", accessToken, new JallaTorAPI.APICallBack() {
				@Override
				public void onSuccess(JSONObject resultInJSON) {
					DebugLog.d("registerTokenForInstagram", "Success!");
				}

				@Override
				public void onFailed(JSONObject errorInJSON) {
					DebugLog.d("registerTokenForInstagram", "Failed!");
				}
			});
		}
	}
}
