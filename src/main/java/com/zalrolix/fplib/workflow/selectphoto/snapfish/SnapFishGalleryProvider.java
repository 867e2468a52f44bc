/*
 * Connects the photo picker to a remote photo service through OAuth: pageFinished parses an access
 * token from the login callback URL and persists it in FeatureFlags, and didLogin rereads it.
 * enumAlbums fetches the album list on an AlbumLoadTask and streams each album to the weakly held
 * receiver while caching it in albumMap. enumPhotos fetches an album's assets page by page on a
 * PhotoLoadTask and caches them per album in photoCache. Both paths replay their cache
 * synchronously when it is filled and report failures through processError. An authorization
 * failure while loading albums clears the token and asks the receiver to log in again.
 */
package com.zalrolix.fplib.workflow.selectphoto.snapfish;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.network.NetworkClient;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SnapFish
 */
public class SnapFishGalleryProvider extends BaseGalleryProvider {

	/**
	 * Overwritten from the config by every constructor call, and pageFinished matches incoming
	 * URLs against it as a prefix.
	 */
	static String callbackUrl = "https://callback.example/services/snapfish_callback.php";
	/**
	 * Used both as the request limit and as the skip increment; a page that returns exactly this
	 * many entities triggers another fetch.
	 */
	private int pageSize = 200;
	static String stageAuthUrlFormat = "https://us.sf-stg.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
	static String authUrlFormat = "https://www.snapfish.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
	static String stageCollectionUrl = "https://pct.sf-stg.com/pict/v2/collection/";
	static String collectionUrl = "https://assets.snapfish.com/pict/v2/collection/";
	static String stageThumbnailUrl = "https://tnl.sf-stg.com/assetrenderer/v2/thumbnail/";
	static String thumbnailUrl = "https://tnl.snapfish.com/assetrenderer/v2/thumbnail/";
	private AsyncTask albumTask;
	private AsyncTask photoTask;
	/**
	 * When false, every URL builder picks the production host and the production client id.
	 */
	private static boolean useStage = false;
	/**
	 * Ids of albums whose photo load is in flight; enumPhotos refuses a second load for an id in
	 * this list until the task removes it.
	 */
	private ArrayList<String> loadingAlbumIds = new ArrayList<String>();
	/**
	 * Set and cleared by AlbumLoadTask on its background thread; enumAlbums returns false while it
	 * is set.
	 */
	private boolean isLoadingAlbums = false;
	/**
	 * Shared by all instances, and refreshed from storage by getSignStatus and getLoginURL before
	 * it is used.
	 */
	private static String accessToken;
	/**
	 * Insertion-ordered album cache keyed by id; fetchAlbums adds the root entry last, once at
	 * least one album is stored.
	 */
	private LinkedHashMap<String, Album> albumMap;
	/**
	 * Maps an album id to that album's photos keyed by photo id, in load order.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> photoCache;
	/**
	 * Set by the error listeners on background threads; deliverAlbums consumes it and resets it.
	 */
	private boolean authFailed = false;
	/**
	 * Holds the raw entity count of the last page fetched on the current thread, before PNG
	 * filtering, so the paging loop decides by what the server sent.
	 */
	private final ThreadLocal<Integer> lastPageEntityCount = new ThreadLocal<Integer>();
	static String productClientId;
	static String stageClientId;

	/**
	 * constructor
	 * 
	 * @param receiver
	 */
	public SnapFishGalleryProvider(IGalleryReceiver receiver) {
		productClientId = FPLibManager.getInstance().getConfig().getSnapfishClientId();
		stageClientId = FPLibManager.getInstance().getConfig().getSnapfishStageClientId();
		callbackUrl = FPLibManager.getInstance().getConfig().getSnapfishCallbackUrl();
		if (loadingAlbumIds != null) {
			loadingAlbumIds.clear();
		}
		if (photoCache != null) {
			photoCache.clear();
		}
		if (albumMap != null) {
			albumMap.clear();
		}
		// Held weakly; every callback below checks isReceiverExist before calling into it.
		this.receiver = new WeakReference<IGalleryReceiver>(receiver);

	}

	public static void saveToken(String token) {
		FeatureFlags.instance().saveString("snapfish-Token", token);
	}

	public static String readToken() {
		return FeatureFlags.instance().readString("snapfish-Token", null);
	}

	public static void clearToken() {
		FeatureFlags.instance().remove("snapfish-Token");
		accessToken = null;
	}

	@Override
	public boolean didLogin() {
		return getSignStatus();
	}

	/**
	 * Get current login state.
	 * 
	 * @return True to login, else false.
	 */
	public static boolean getSignStatus() {
		// Each call overwrites the shared accessToken with the stored value; an empty string
		// counts as signed out.
		accessToken = readToken();
		if (null != accessToken && accessToken.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get login URL
	 */
	@Override
	public String getLoginURL() {
		// Null means that a token is already stored and no login page is needed.
		accessToken = readToken();
		if (null != accessToken && accessToken.length() > 0) {
			return null;
		}

		return buildAuthUrl();
	}

	private String buildAuthUrl() {
		if (useStage) {
			// The state parameter carries "Stage" or "Product" to match the chosen host and client
			// id.
			return String.format(stageAuthUrlFormat, stageClientId, callbackUrl, "Stage");
		} else {
			return String.format(authUrlFormat, productClientId, callbackUrl, "Product");
		}
	}

	/**
	 * The offset counts items, not pages; for example, offset 400 with count 200 asks for items
	 * 400 to 599.
	 */
	private String buildAssetsUrl(String albumId, int offset, int pageCount) {
		String baseUrl;
		if (useStage) {
			baseUrl = stageCollectionUrl + albumId + "/assets?skip=" + offset + "&limit=" + pageCount;
		} else {
			baseUrl = collectionUrl + albumId + "/assets?skip=" + offset + "&limit=" + pageCount;
		}

		return baseUrl;
	}

	private String buildThumbnailUrl(String thumbnailId) {
		// Thumbnail and low-res URLs use the same id and differ only in the requested height, 400
		// against 600.
		return useStage ? stageThumbnailUrl + thumbnailId + "?height=400" : thumbnailUrl + thumbnailId + "?height=400";
	}

	private String buildLowResUrl(String thumbnailId) {
		return useStage ? stageThumbnailUrl + thumbnailId + "?height=600" : thumbnailUrl + thumbnailId + "?height=600";
	}

	/**
	 * build to-get albumlist URL
	 * 
	 * @return
	 */
	private String buildListUrl() {
		return useStage ? stageCollectionUrl + "list?" : collectionUrl + "list?";
	}

	@Override
	public void pageFinished(String url) {
		// Get Token
		if (url.startsWith(callbackUrl + "#access_token=")) {
			int tokenBeginLen = (callbackUrl + "#access_token=").length();
			int endIndex = url.indexOf("&", tokenBeginLen);
			if (endIndex < 0) {
				endIndex = url.length();
			}
			accessToken = url.substring(tokenBeginLen, endIndex);

			saveToken(accessToken);
			onTokenReceived();
			if (isReceiverExist()) {
				receiver.get().loginSuccess();
			}
		} else if (url.startsWith(callbackUrl) && url.indexOf("error") != -1) {
			if (isReceiverExist()) {
				receiver.get().loginFailed();
			}
		}
	}

	private void onTokenReceived() {
	}

	@Override
	public boolean enumAlbums() {

		if (!didLogin()) {
			return false;
		}

		if (isLoadingAlbums) {
			return false;
		}

		// check cache
		if (null != albumMap && albumMap.size() > 0) {
			Iterator<String> it = albumMap.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				if (isReceiverExist()) {
					receiver.get().gotAlbum(albumMap.get(key));
				}
			}

			if (isReceiverExist()) {
				receiver.get().finishGotAlbum(getRootAlbum());
			}
			return true;
		}

		// Reached only when no album load is flagged, so any earlier task is cancelled and the
		// flag reset before the new one starts.
		if (albumTask != null) {
			albumTask.cancel(true);
			isLoadingAlbums = false;
		}
		albumTask = new AlbumLoadTask();
		TaskExecutor.execute(albumTask, new String[]{buildListUrl()});
		return true;
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {

		return super.enumAlbumsWithoutNotification();
	}

	/**
	 * The page argument is a skip offset in items. The method returns null when the request yields
	 * no JSON, and otherwise a list that can be shorter than the page because filtered or
	 * malformed entities are skipped.
	 */
	private ArrayList<Photo> fetchPhotoPage(Album album, final int page) {
		String urlStr = buildAssetsUrl(album.id, page, pageSize);

		JSONObject jsonObject = null;
		ArrayList<Photo> photoResult = new ArrayList<Photo>();
		jsonObject = NetworkClient.get_snapfish(urlStr, accessToken, new CloudDriveErrorListener() {

			@Override
			public void onError(int errorID, String errorStr) {
				authFailed = true;
			}
		});
		// On a null response it issues the same request once more and returns null in either case;
		// callers treat null as a failed load.
		if (jsonObject == null) {
			NetworkClient.get_snapfish(urlStr, accessToken, new CloudDriveErrorListener() {

				@Override
				public void onError(int errorID, String errorStr) {
					authFailed = true;
				}
			});
			return null;
		}
		JSONArray entities = jsonObject.optJSONArray("entities");
		// The count is recorded before filtering, so paging continues even when every entity on a
		// full page is dropped.
		lastPageEntityCount.set(entities != null ? entities.length() : 0);
		for (int i = 0; null != entities && i < entities.length(); ++i) {
			try {
				JSONObject entity = entities.getJSONObject(i);
				String pid = entity.getString("id");
				String thumbId = "";
				String path = "";
				String name = "";
				int width = 0;
				int height = 0;
				JSONArray files = entity.optJSONArray("files");
				JSONArray userTags = entity.optJSONArray("userTags");

				// The name comes from the first user tag whose key is "caption", compared
				// case-insensitively.
				for (int j = 0; userTags != null && j < userTags.length(); j++) {
					JSONObject userTag = (JSONObject) userTags.get(j);
					if (userTag != null) {
						if (userTag.optString("key") != null && userTag.optString("key").equalsIgnoreCase("caption")) {
							name = userTag.optString("value");
							break;
						}
					}
				}

				/* named png check ,start */
				if (isNoPNG()) {
					boolean bfoundPNG = false;

					// check userTags
					for (int j = 0; userTags != null && j < userTags.length(); j++) {
						JSONObject userTag = (JSONObject) userTags.get(j);
						if (userTag != null) {
							if (userTag.optString("key") != null) {
								String value = userTag.optString("value");
								if (!TextUtils.isEmpty(value)) {
									value = value.toLowerCase();
								}
								if (value.endsWith(".png")) {
									bfoundPNG = true;
									break;
								}
							}
						}
					}

					if (bfoundPNG) {
						continue;
					}

				}
				/* named png check ,end */

				if (files != null) {
					for (int j = 0; j < files.length(); j++) {
						JSONObject file = (JSONObject) files.get(j);
						if (file != null) {
							// The HIRES file gives the full-size URL and dimensions, and the
							// THUMBNAIL file gives the id for both preview URLs; if a type
							// repeats, the last one wins.
							if ("HIRES".equalsIgnoreCase(file.optString("fileType"))) {
								path = file.getString("url");
								width = file.optInt("width");
								height = file.optInt("height");
							} else if ("THUMBNAIL".equalsIgnoreCase(file.optString("fileType"))) {
								thumbId = file.getString("url");
							} else if ("OLOWERS".equalsIgnoreCase(file.optString("fileType"))) {
								file.getString("url");
							}
						}
					}
				}

				Photo photo = new Photo();
				photo.from = Source.SnapFish;
				photo.id = pid;
				photo.name = name;
				photo.path = path;
				// The id ends up as the high-res URL, so photoCache keys and the map in
				// fetchAllPhotos are keyed by that URL.
				photo.id = photo.path;
				photo.thumbPath = buildThumbnailUrl(thumbId);
				photo.lowResPath = buildLowResUrl(thumbId);
				photo.width = width;
				photo.height = height;
				if (entity.optString("createDate") != null) {
					try {
						// createDate is read as seconds and stored in milliseconds, so 1700
						// becomes 1700000; a non-numeric value is logged and the timestamp stays
						// unset.
						photo.timestamp = Long.valueOf(entity.getString("createDate")) * 1000L;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				photoResult.add(photo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return photoResult;
	}

	private synchronized void finishPhotoLoad(String albumId) {
		loadingAlbumIds.remove(albumId);
	}

	@Override
	public synchronized boolean enumPhotos(Album album, boolean refresh) {
		if (!didLogin()) {
			return false;
		}

		if (receiver == null || album == null) {
			return false;
		}

		if (isRootAlbum(album)) {
			enumAlbums();
			return false;
		}

		// Passing refresh as true skips the cache and reloads from the network.
		if (!refresh && photoCache != null && photoCache.containsKey(album.id)) {
			for (String pk : photoCache.get(album.id).keySet()) {
				if (isReceiverExist()) {
					receiver.get().gotPhoto(album, photoCache.get(album.id).get(pk));
				}
			}

			if (isReceiverExist()) {
				receiver.get().finishGotAlbum(album);
			}
			return true;
		}

		if (loadingAlbumIds.contains(album.id)) {
			return false;
		}
		loadingAlbumIds.add(album.id);
		if (isReceiverExist()) {
			// The grid is refreshed before the background task starts.
			receiver.get().refreshGrid();
		}
		photoTask = new PhotoLoadTask(album);
		TaskExecutor.execute(photoTask, new Album[]{album});

		return true;

	}

	private class PhotoLoadTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
		private Album targetAlbum;

		public PhotoLoadTask(Album album) {
			targetAlbum = album;
		}

		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
			return fetchAllPhotos(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			deliverPhotos(result);
		}

		protected ArrayList<Photo> fetchAllPhotos(Album... params) {
			Album album = params[0];

			ArrayList<Photo> photos = new ArrayList<Photo>();
			ArrayList<Photo> tempPhotos;
			// Keyed by photo id, so entries with repeated ids collapse in the cache, while the
			// photos list keeps every entry.
			LinkedHashMap<String, Photo> imgMap = new LinkedHashMap<String, Photo>();

			if (album != null) {
				int page = 0;
				tempPhotos = fetchPhotoPage(album, page);
				if (tempPhotos == null) {
					finishPhotoLoad(album.id);
					return null;
				}
				// Paging stops at the first server page shorter than pageSize. With 200, the skip
				// values run 0, 200, 400, …
				while (tempPhotos != null) {
					for (int i = 0; i < tempPhotos.size(); i++) {
						try {
							imgMap.put(tempPhotos.get(i).id, tempPhotos.get(i));
							photos.add(tempPhotos.get(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Each photo is delivered one at a time through onProgressUpdate on the UI
					// thread after its page is recorded.
					for (int i = 0; i < tempPhotos.size(); i++) {
						publishProgress(tempPhotos.get(i));
					}

					if (tempPhotos.size() > 0) {
						targetAlbum._hasPhotos = true;
					}

					// Read on the same background thread that fetchPhotoPage used to set the
					// value, which is why a ThreadLocal works here.
					if (lastPageEntityCount.get() == pageSize) {
						tempPhotos.clear();
						page += pageSize;
						tempPhotos = fetchPhotoPage(album, page);
						if (tempPhotos == null) {
							finishPhotoLoad(album.id);
							return null;
						}
					} else {
						break;
					}
				}

				// Locks the provider so that enumPhotos sees the cache entry and the cleared
				// loading flag together; album.count becomes the number of distinct ids.
				synchronized (SnapFishGalleryProvider.this) {
					if (photoCache == null) {
						photoCache = new HashMap<String, LinkedHashMap<String, Photo>>();
					}
					photoCache.put(album.id, imgMap);
					album.count = imgMap.size();
					loadingAlbumIds.remove(album.id);
				}
				return photos;
			} else {
				loadingAlbumIds.remove(album.id);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Photo... values) {
			deliverPhoto(values);
		}

		protected void deliverPhotos(ArrayList<Photo> result) {
			// A null result means a page request failed.
			if (result == null) {
				if (isReceiverExist()) {
					receiver.get().processError();
				}
			} else {
				if (isReceiverExist()) {
					receiver.get().finishGotAlbum(targetAlbum);
				}
			}

			super.onPostExecute(result);
		}

		protected void deliverPhoto(Photo... values) {
			if (isReceiverExist()) {
				receiver.get().gotPhoto(targetAlbum, values[0]);
			}
		}

	}

	/**
	 * Root album of the SnapFish source
	 */
	@Override
	public Album getRootAlbum() {
		// A new object is built on each call; the id "root" is what fetched albums carry as their
		// parentID.
		Album root = new Album();
		root.from = Source.SnapFish;
		root.id = "root";
		root.name = "";
		root.count = 0;
		return root;
	}

	@Override
	public ArrayList<Album> getLatestAlums() {

		return super.getLatestAlums();
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public Album getParentAlbum(Album album) {
		// A missing parent id gives the root album; a parent id that albumMap does not hold gives
		// null.
		if (albumMap != null && album.parentID != null) {
			return albumMap.get(album.parentID);
		} else {
			return getRootAlbum();
		}
	}

	/**
	 * Signout
	 */
	public static void signout() {
		// Acts only when a token is stored; it clears the token and also deletes all cookies.
		if (getSignStatus()) {
			clearToken();
			DeviceUtils.deleteAllCookies();
		}
	}

	private class AlbumLoadTask extends AsyncTask<String, Album, ArrayList<Album>> {

		public AlbumLoadTask() {

		}

		@Override
		protected ArrayList<Album> doInBackground(String... params) {

			return fetchAlbums(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			deliverAlbums(result);
		}

		protected ArrayList<Album> fetchAlbums(String... params) {
			// Every return path below resets this flag before the method returns.
			isLoadingAlbums = true;

			String urlStr = params[0];
			if (TextUtils.isEmpty(urlStr)) {
				isLoadingAlbums = false;
				return null;
			}

			ArrayList<Album> albums = new ArrayList<Album>();
			JSONObject jsonObject = NetworkClient.get_snapfish(urlStr, accessToken, new CloudDriveErrorListener() {

				@Override
				public void onError(int errorID, String errorStr) {
					// Only a 401 marks an authorization failure here, while the photo path marks
					// one on any error.
					if (errorID == 401) {
						authFailed = true;
					}
				}
			});
			if (jsonObject == null) {
				NetworkClient.get_snapfish(urlStr, accessToken, new CloudDriveErrorListener() {

					@Override
					public void onError(int errorID, String errorStr) {
						if (errorID == 401) {
							authFailed = true;
						}
					}
				});

				isLoadingAlbums = false;
				return null;
			} else if ("false".equalsIgnoreCase(jsonObject.optString("result")) || authFailed == true) {
				isLoadingAlbums = false;
				return null;
			}

			JSONArray entities = jsonObject.optJSONArray("entities");

			if (albumMap == null) {
				albumMap = new LinkedHashMap<String, Album>();
			}
			for (int i = 0; null != entities && i < entities.length(); ++i) {
				try {
					JSONObject entity = (JSONObject) entities.get(i);
					String id = entity.optString("id");

					// Empty ids and ids already cached are skipped, so a reload publishes and
					// returns only albums that are new.
					if (TextUtils.isEmpty(id) || albumMap.get(id) != null) {
						continue;
					}

					Album album = new Album();
					album.from = Source.SnapFish;
					album.parentID = "root";
					album.id = id;
					try {
						JSONArray albumNames = entity.optJSONArray("userTags");
						JSONArray countList = entity.optJSONArray("assetIdList");
						JSONObject thumObj = entity.optJSONObject("firstAssetId");

						if (albumNames != null) {
							// The name is the first user tag's value, the cover is the 600px URL
							// built from firstAssetId, and the count is the length of assetIdList.
							album.name = ((JSONObject) albumNames.get(0)).optString("value");
						}

						if (thumObj != null) {
							album.path = buildLowResUrl(thumObj.optString("thumbnailEncryption"));
						}

						if (countList != null) {
							album.count = countList.length();
						}

						albums.add(album);
						publishProgress(album);
						albumMap.put(id, album);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The root entry goes in last and only when albums exist, so an empty result leaves
			// the cache empty and enumAlbums fetches again next time.
			if (albumMap.size() > 0) {
				albumMap.put(getRootAlbum().id, getRootAlbum());
			}
			isLoadingAlbums = false;
			return albums;
		}

		@Override
		protected void onProgressUpdate(Album... values) {
			deliverAlbum(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void deliverAlbum(Album... values) {
			if (isReceiverExist()) {
				receiver.get().gotAlbum(values[0]);
			}
		}

		protected void deliverAlbums(ArrayList<Album> result) {
			if (result == null) {
				if (isReceiverExist()) {
					receiver.get().processError();
				}
				// A failed load caused by authorization also clears the token, asks the receiver
				// to log in again and resets the flag for the next attempt.
				if (authFailed) {
					clearToken();
					if (isReceiverExist()) {
						receiver.get().relogin();
					}
					authFailed = false;
				}
			} else {
				if (isReceiverExist()) {
					receiver.get().finishGotAlbum(getRootAlbum());
				}
			}

			super.onPostExecute(result);
		}

	}

}
