/*
 * Connects the photo picker to a Flickr account: it signs the user in through OAuth and lists
 * their albums and photos, reporting each one to a receiver. The token and user are kept in a
 * named preference store. getLoginURL loads a request-token page into webView, getInfoAfterOAuth
 * trades the callback's token and verifier for an access token, and onOAuthDone saves it.
 * enumAlbums and enumPhotos replay cached results or start background tasks that fill the caches
 * and stream items to the receiver, ending each stream with a null item. Two busy flags, set in
 * onPreExecute and cleared in onPostExecute, refuse a new request while a task is running.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.flickr;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.Size;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlickrGalleryProvider extends BaseGalleryProvider {
	
	private static final Logger logger = LoggerFactory.getLogger(FlickrGalleryProvider.class);
	/**
	 * Held weakly, so the provider does not keep the receiver from being collected; every callback
	 * first checks that get() still returns it.
	 */
	private WeakReference<IGalleryReceiver> receiver;
	
	
	/**
	 * Name of the preference store and the four keys under which getOAuthToken, saveOAuthToken and
	 * signout read and write the sign-in.
	 */
	public final static String kFlickerPrefName = "flickrj--pref";
	public static final String kFlickerUserName = "flickrj-userName";
	public static final String kFlickerUserId = "flickrj-userId";
	public static final String kFlickerOAuthToken = "flickrj-oauthToken";
	public static final String kFlickerTokenSecret = "flickrj-tokenSecret";
	public static final String kFlickrCallbackURL = "exampleapp://callback";
	
	/**
	 * Stays null until an EnumAlbumsTask finds at least one album; it keeps insertion order, so a
	 * cached replay reports albums in the order they were fetched.
	 */
	private LinkedHashMap<String, Album> cachedAlbums;
	/**
	 * Maps album id to that album's photos keyed by photo id; the "all photos" list is stored here
	 * under kFilckerAllPhotosId by EnumAlbumsTask.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String,Photo>>();
	/**
	 * True between a task's onPreExecute and onPostExecute; while set, enumAlbums or enumPhotos
	 * returns false and starts nothing.
	 */
	private boolean isGetingAlbums = false;
	private boolean isGetingPhotos = false;
	public static final String kFilckerAllPhotosId = "flickrallphotos";
	
	public static final String SCHEME = "filckr://";
	
	/**
	 * Assigned from outside; GetURLTask loads the sign-in URL into it only when it is non-null at
	 * the time the task finishes.
	 */
	public WebView webView;
	
	public FlickrGalleryProvider(IGalleryReceiver iGalleryReceiver) {
		this.receiver = new WeakReference<IGalleryReceiver>(iGalleryReceiver);
	}

	/**
	 * Builds an OAuth from stored preferences. It returns null only when both token and secret are
	 * missing, so a half-stored pair still yields an object with a null field; getSignStatus
	 * checks every part.
	 */
	public static OAuth getOAuthToken() {
		PreferenceStore namedPref = new PreferenceStore(kFlickerPrefName);
		String oauthTokenString = namedPref.getString(kFlickerOAuthToken, null);
		String oauthTokenSecret = namedPref.getString(kFlickerTokenSecret, null);
		if(null == oauthTokenString && null == oauthTokenSecret){
			logger.warn("No oauth token retrieved");
			return null;
		}
		OAuth oauth = new OAuth();
		String userName = namedPref.getString(kFlickerUserName, null);
		String userId = namedPref.getString(kFlickerUserId, null);
		// The user is attached only when an id was stored, so a stored token without a user id
		// gives getUser() == null, which getInfoAfterOAuth uses to keep the exchange going.
		if (userId != null) {
			User user = new User();
			user.setUsername(userName);
			user.setId(userId);
			oauth.setUser(user);
		}
		OAuthToken oauthToken = new OAuthToken();
		oauth.setToken(oauthToken);
		oauthToken.setOauthToken(oauthTokenString);
		oauthToken.setOauthTokenSecret(oauthTokenSecret);
		return oauth;
	}
	
	/**
	 * Writes all four keys at once; signout passes four nulls to wipe them.
	 */
	public static void saveOAuthToken(String userName, String userId, String oauthToken, String oauthTokenSecret){
		PreferenceStore namedPref = new PreferenceStore(kFlickerPrefName);
		namedPref.putString(kFlickerOAuthToken, oauthToken);
		namedPref.putString(kFlickerTokenSecret, oauthTokenSecret);
		namedPref.putString(kFlickerUserName, userName);
		namedPref.putString(kFlickerUserId, userId);
	}
	
	
	/**
	 * Save the token after querying from the Flickr sign in page.
	 */
	public void onOAuthDone(OAuth oauth) {
		// A null result from the token exchange, delivered by GetInfoTask, counts as a failed
		// login.
		if(oauth == null){
			if(null != this.receiver && null != this.receiver.get()){
				this.receiver.get().loginFailed();
			}
			return;
		}
		
		User user = oauth.getUser();
		OAuthToken oauthToken = oauth.getToken();
		// An incomplete result returns without saving and without telling the receiver.
		if (user == null || user.getId() == null || oauthToken == null || oauthToken.getOauthToken() == null 
				|| oauthToken.getOauthTokenSecret() == null) {
			return;
		}

		saveOAuthToken(user.getUsername(), user.getId(), oauthToken.getOauthToken(), oauthToken.getOauthTokenSecret());
		
		// The receiver must be a SelectPhotoFragmentBase here, because the cast fails for any
		// other IGalleryReceiver; the view switches to the album list and then the grid source is
		// rebuilt.
		if(null != this.receiver && null != this.receiver.get()){
			((SelectPhotoFragmentBase)this.receiver.get()).changeViewStateTo(ViewState.AlbumList);
			((SelectPhotoFragmentBase)this.receiver.get()).setupGridSource(false);
		}
		
	}
	
	/**
	 * Reads the token and verifier from the query string and then requests the access token and user information.
	 */
	public void getInfoAfterOAuth(String queryString){
		// Runs only while no signed-in user is stored, so a repeated callback after a finished
		// login does nothing.
		OAuth oAuth = getOAuthToken();
		if (oAuth == null || oAuth.getUser() == null) {
			// Expects exactly two pairs, token first and verifier second:
			// "oauth_token=abc&oauth_verifier=xyz" gives "abc" and "xyz". Any other count of pairs
			// is ignored, and a pair without "=" yields the whole pair, because indexOf returns
			// -1.
			String[] keyValue = queryString.split("&");
			if ((keyValue != null) && (keyValue.length == 2)) {
				String oAuthToken = keyValue[0].substring(keyValue[0].indexOf("=") + 1);
				String oAuthVerifier = keyValue[1].substring(keyValue[1].indexOf("=") + 1);

				// The exchange also needs the token secret already stored from the request-token
				// step; without it nothing is started.
				if (oAuth != null && oAuth.getToken() != null && oAuth.getToken().getOauthTokenSecret() != null) {
					GetInfoTask getInfoTask = new GetInfoTask(oAuth);
					getInfoTask.execute(oAuthToken, oAuth.getToken().getOauthTokenSecret(), oAuthVerifier);
				}
			}
		}
	}
	
	
	@Override
	public boolean didLogin() {
		return FlickrGalleryProvider.getSignStatus();
	}
	
	@Override
	public String getLoginURL() {
		// The URL is not returned; it arrives later when GetURLTask loads it into webView, so
		// callers get no usable URL from the return value.
		GetURLTask task = new GetURLTask();
		task.execute(new String[0]);
		return "";
	}
	
	public static boolean getSignStatus(){
		OAuth token = FlickrGalleryProvider.getOAuthToken();
		// Signed in means a stored user id, token and token secret are all present.
		if(token != null && token.getUser() != null && token.getUser().getId() != null && token.getToken()!= null &&
				null != token.getToken().getOauthToken() && null != token.getToken().getOauthTokenSecret()){
			return true;
		}
		return false;
	}

	@Override
	public void pageFinished(String url) {
		// Landing on a page whose URL contains "#/home" instead of the callback is reported as a
		// failed login.
		if(url.indexOf("#/home") != -1){
			if(null != this.receiver && null != this.receiver.get()){
				this.receiver.get().loginFailed();
			}
		}
	}
	

	@Override
	public boolean enumAlbums() {
		if(this.isGetingAlbums ){
			return false;
		}
		// Cached path: each album in insertion order, then refreshGrid, a null album as the end
		// marker and finishGotAlbum(null); only this path returns true.
		if(null != this.cachedAlbums){
			for (Iterator iterator = cachedAlbums.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if(null != this.receiver && null != this.receiver.get()){
					this.receiver.get().gotAlbum(this.cachedAlbums.get(key));
				}
			}
			if(null != this.receiver && null != this.receiver.get()){
				this.receiver.get().refreshGrid();
				this.receiver.get().gotAlbum(null);
				this.receiver.get().finishGotAlbum(null);
			}
			return true;
		}else{
			new EnumAlbumsTask().execute(new String[0]);
		}
		return false;
	}
	
	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

	@Override
	public boolean enumPhotos(Album album, boolean forceRefresh) {
		if(this.isGetingPhotos){
			return false;
		}
		// The cache is used only when refresh is not forced and this album id has an entry; it is
		// replayed with a null photo as the end marker and then finishGotAlbum(album).
		if(!forceRefresh && null != this.cachedPhotos && this.cachedPhotos.containsKey(album.id)){
			LinkedHashMap<String, Photo> albumPhotos = this.cachedPhotos.get(album.id);
			for (Iterator iterator = albumPhotos.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if(null != this.receiver && null != this.receiver.get()){
					this.receiver.get().gotPhoto(album, this.cachedPhotos.get(album.id).get(key));
				}
			}
			if(null != this.receiver && null != this.receiver.get()){
				this.receiver.get().gotPhoto(album, null);
				this.receiver.get().finishGotAlbum(album);
			}
			return true;
		}else{
			// Before fetching, the grid is refreshed and finishGotAlbum(null) is sent, and then
			// the task streams photos as they arrive.
			if(null != this.receiver && null != this.receiver.get()){
				this.receiver.get().refreshGrid();
				this.receiver.get().finishGotAlbum(null);
			}
			new EnumPhotosTast(album).execute(new String[0]);
		}
		return false;
	}

	@Override
	public void release() {
		
		super.release();
	}
	
	public static void signout(){
		// Acts only when fully signed in: it clears browser cookies and overwrites the stored user
		// and token with nulls.
		if(getSignStatus()){
			BrowserInfo.deleteAllCookies();
			saveOAuthToken(null, null, null, null);
		}
	}
	
	@Override
	public Album getRootAlbum() {
		return null;
	}
	
	/**
	 * This AsyncTask obtains an access token from the Flickr API.
	 *
	 */
	private class GetInfoTask extends AsyncTask<String, Void, Void> {
		private OAuth auth;

		public GetInfoTask(OAuth auth) {
			this.auth = auth;
		}

		@Override
		protected Void doInBackground(String... params) {
			// auth is replaced by the result. A null result is passed on so onOAuthDone reports loginFailed.
			auth = FlickrHelper.FlickrObtainAccessTokenSync(params[0], params[1], params[2]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onOAuthDone(auth);
		}
	}
	
	/**
	 * This AsyncTask queries Flickr to get the login URL.
	 *
	 */
	private class GetURLTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns the request-token sign-in URL, or null, in which case onPostExecute loads
			// nothing.
			return FlickrHelper.FlickrObtainRequestTokenSync();
		}

		@Override
		protected void onPostExecute(String url) {
			if (url != null && webView != null) {
				webView.loadUrl(url);
			}
		}
	}
	
	private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {
		@Override
		protected ArrayList<Album> doInBackground(String... params) {
			// A local map that shadows the field; it is published to the field only at the end,
			// and only if at least one album was found.
			LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<String, Album>();
			OAuth oauth = getOAuthToken();
			User user = oauth.getUser();
			ArrayList<Photo> allPhotos = new ArrayList<Photo>();
			int page = 1;

			try {
				getAllPhotos(allPhotos, user.getId(), kFilckerAllPhotosId, page, 200);
				// Pages hold 200 items and another page is fetched while every page so far came
				// back full: 200 photos on page 1 means page 2 is fetched, and if page 2 brings
				// 150 the total of 350 is below 400, so fetching stops. A failed page adds nothing
				// and so ends the loop.
				while (allPhotos.size() >= page * 200) {
					page++;
					getAllPhotos(allPhotos, user.getId(), kFilckerAllPhotosId, page, 200);
				}
				
				LinkedHashMap<String, Photo> albumPhotos = new LinkedHashMap<String, Photo>(); 
				for (int i = 0; i < allPhotos.size(); i++) {
					albumPhotos.put(allPhotos.get(i).id, allPhotos.get(i));
				}
				// An empty "all photos" list is not cached, so a later enumPhotos for that id
				// fetches again.
				if (allPhotos.size() > 0) {
					cachedPhotos.put(kFilckerAllPhotosId, albumPhotos);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Album aAlbum = null;
			if (allPhotos.size() > 0) {
				// The synthetic "all photos" album is reported first, before any photoset.
				aAlbum = cachedAlbums.get(kFilckerAllPhotosId);
				if (aAlbum == null) {
					aAlbum = new Album();
					aAlbum.from = Source.Flickr;
					aAlbum.id = kFilckerAllPhotosId;
					aAlbum.name = AppResources.getString(R.string.TXT_ALL_PHOTOS);
					aAlbum.count = allPhotos.size();
					aAlbum.path = allPhotos.get(allPhotos.size() - 1).thumbPath; // cover is the last photo in the list.
					aAlbum.thumbPath = allPhotos.get(allPhotos.size() - 1).thumbPath;
					aAlbum._hasPhotos = true;
					publishProgress(aAlbum);
					cachedAlbums.put(kFilckerAllPhotosId, aAlbum);
				} else {
					aAlbum.count++;
					aAlbum._hasPhotos = true;
				}
			}

			if (user != null) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("user_id", user.getId());
					// Asks the JallaTor API for flickr.photosets.getList with the stored token and
					// secret and a JSON body holding user_id.
					JSONObject rs = JallaTorAPI.getsInstance().flickrCallAPI("flickr.photosets.getList",
							getOAuthToken().getToken().getOauthToken(), getOAuthToken().getToken().getOauthTokenSecret(), jobj.toString());

					if (rs.optJSONObject("photosets") != null) {
						// traverse json, get all the photosets
						JSONArray photoset = rs.optJSONObject("photosets").optJSONArray("photoset");

						for (int i = 0; photoset != null && i < photoset.length(); i++) {
							JSONObject o = photoset.getJSONObject(i);
							String sid = o.optString("id");
							String stitle = "";
							if (o.opt("title") != null) {
								Object title = o.get("title");
								if (title instanceof String) {
									// "title" may be a plain String.
									stitle = (String) title;
								} else {
									// Otherwise "title" is a JSONObject holding the text.
									stitle = FlickrHelper.getChildValue(o, "title");
								}
							}

							String count = o.optString("photos", null);
							String secret = o.optString("secret", null);
							String key = o.optString("primary");
							String server = o.optString("server", null);
							String farm = o.optString("farm", null);
							aAlbum = cachedAlbums.get(sid);
							
							if (aAlbum == null) {
								aAlbum = new Album();
								aAlbum.from = Source.Flickr;
								aAlbum.id = sid;
								aAlbum.name = stitle;
								// Integer.parseInt throws on a missing or non-numeric photos
								// count; the catch sits outside the loop, so the remaining sets
								// are skipped, while albums already found are kept.
								aAlbum.count = Integer.parseInt(count);
								aAlbum.path = FlickrHelper.getThumbnailUrl(farm, server, key, secret);
								aAlbum.thumbPath = FlickrHelper.getThumbnailUrl(farm, server, key, secret);
								publishProgress(aAlbum);
								cachedAlbums.put(sid, aAlbum);
							} else {
								// A set id that repeats in the response adds one to the count of
								// the first entry instead of making a new album.
								aAlbum.count++;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// With no albums the field keeps its old value and no end marker is published;
			// onPostExecute still calls finishGotAlbum.
			if (cachedAlbums.size() == 0)
				return null;

			FlickrGalleryProvider.this.cachedAlbums = cachedAlbums;
			// A new Album is published as the end marker; onProgressUpdate turns an album with a
			// null id into gotAlbum(null).
			publishProgress(new Album());
			
			return null;
		}
		
		private void getAllPhotos(ArrayList<Photo> retPhotos, String userId, String photosetId, int pageNum, int pageSize) {
			try {
				// Reads one page of the "all photos" list. Any exception is swallowed, so a failed
				// page returns after adding whatever was read, and the caller's paging loop stops.
				PhotoList photos = FlickrHelper.FlickrPhotosetsGetList(userId, photosetId, pageNum, pageSize);
	
				if (photos == null)
					return;
	
				Photo photo;
				com.googlecode.flickrjandroid.photos.Photo photoFlickr;
				for (int i = 0; i < photos.size(); i++) {
					photoFlickr = photos.get(i);
					photo = new Photo();
					photo.from = Source.Flickr;
					photo.id = photoFlickr.getId();
					photo.name = photoFlickr.getDescription();
					photo.path = SCHEME + photo.id;
					photo.thumbPath = photoFlickr.getSmall320Url();
					photo.lowResPath = photoFlickr.getMediumUrl();
					if (photoFlickr.getDateTaken() != null) {
						photo.timestamp = photoFlickr.getDateTaken().getTime();
					}
					Size size = photoFlickr.getLargeSize();
					if (size != null) {
						photo.width = size.getWidth();
						photo.height = size.getHeight();
					}
	
					retPhotos.add(photo);
				}
				
			} catch (Exception e) {
			}

		}
		
		@Override
		protected void onProgressUpdate(Album... values) {
			// An album with a null id is forwarded as null, which the receiver takes as the end of
			// the list.
			if(values[0].id == null){
				if(null != receiver && null != receiver.get()){
					receiver.get().gotAlbum(null);
				}
			}else {
				if(null != receiver && null != receiver.get()){
					receiver.get().gotAlbum(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			// The busy flag is cleared before the receiver is told, so the receiver may start a
			// new enumeration from inside finishGotAlbum.
			isGetingAlbums = false;
			if(null != receiver && null != receiver.get()){
				receiver.get().finishGotAlbum(getRootAlbum());
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			isGetingAlbums = true;
			super.onPreExecute();
		}
	}
	
	private class EnumPhotosTast extends AsyncTask<String, Photo, ArrayList<Photo>> {

		private Album mAlbum;
		/**
		 * Counts every photo Flickr returned across pages, including those dropped by format, so
		 * that the paging loop sees full pages; each task starts again from zero.
		 */
		private int fetchedCount = 0;
		
		public EnumPhotosTast(Album album) {
			this.mAlbum = album;
		}

		@Override
		protected ArrayList<Photo> doInBackground(String... params) {
			OAuth oauth = getOAuthToken();
			User user = oauth.getUser();
			String aid = mAlbum.id;
			ArrayList<Photo> albumPhotos = new ArrayList<Photo>();
			int page = 1;

			getPhotos(albumPhotos, user.getId(), aid, page, 200);
			// The same paging rule, counted on every photo returned, since getPhotos keeps only
			// jpg and png.
			while (fetchedCount >= page * 200) {
				page++;
				getPhotos(albumPhotos, user.getId(), aid, page, 200);
			}
			
			// With no kept photos nothing is cached, and onPostExecute sends gotPhoto(null, null)
			// before finishGotAlbum.
			if(albumPhotos.size() <= 0){
				return null;
			}
			LinkedHashMap<String, Photo> cachePhotos = new LinkedHashMap<String, Photo>(); 
			for (int i = 0; i < albumPhotos.size(); i++) {
				cachePhotos.put(albumPhotos.get(i).id, albumPhotos.get(i));
			}

			if (albumPhotos.size() > 0) {
				mAlbum._hasPhotos = true;
			}
			
			cachedPhotos.put(mAlbum.id, cachePhotos);
			return albumPhotos;
		}
		
		private void getPhotos(ArrayList<Photo> retPhotos, String userId, String photosetId, int pageNum, int pageSize) {
			try {
				PhotoList photos = FlickrHelper.FlickrGetPhotoList(userId, photosetId, pageNum, pageSize);
	
				if (photos == null)
					return;
				// Added before filtering: a page of 200 with 30 GIFs keeps 170 photos but still
				// counts 200, so the next page is fetched.
				fetchedCount += photos.size();
	
				Photo photo;
				com.googlecode.flickrjandroid.photos.Photo photoFlickr;
				for (int i = 0; i < photos.size(); i++) {
					photoFlickr = photos.get(i);
					ErrorLog.log("FlickgetOriginalFormat", photoFlickr.getOriginalFormat());
					// Only JPEG and PNG originals are kept, and each is published at once, so the
					// receiver gets photos while later pages load.
					if("jpg".equalsIgnoreCase(photoFlickr.getOriginalFormat()) || "png".equalsIgnoreCase(photoFlickr.getOriginalFormat())){
						photo = new Photo();
						photo.from = Source.Flickr;
						photo.id = photoFlickr.getId();
						photo.name = photoFlickr.getDescription();
						photo.path = SCHEME + photo.id;
						photo.thumbPath = photoFlickr.getSmall320Url();
						photo.lowResPath = photoFlickr.getMediumUrl();
						if (photoFlickr.getDateTaken() != null) {
							photo.timestamp = photoFlickr.getDateTaken().getTime();
						}
						Size size = photoFlickr.getLargeSize();
						if (size != null) {
							photo.width = size.getWidth();
							photo.height = size.getHeight();
						}
	
						retPhotos.add(photo);
						publishProgress(photo);
					}
				
				}
			} catch (Exception e) {
			}
		}
		@Override
		protected void onProgressUpdate(Photo... values) {
			if(values[0].id == null){
				if(null != receiver && null != receiver.get()){
					receiver.get().gotPhoto(mAlbum, null);
				}
			}else{
				if(null != receiver && null != receiver.get()){
					receiver.get().gotPhoto(mAlbum, values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			isGetingPhotos = false;
			// A null result is reported as gotPhoto with a null album and a null photo, instead of
			// the per-album end marker.
			if(result == null && null != receiver && null != receiver.get()){
				receiver.get().gotPhoto(null, null);
			}
			if(null != receiver && null != receiver.get()){
				receiver.get().finishGotAlbum(mAlbum);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Set here on the calling thread as execute() starts, so a second enumPhotos made
			// right after it is refused.
			isGetingPhotos = true;
			super.onPreExecute();
		}

	}
}
