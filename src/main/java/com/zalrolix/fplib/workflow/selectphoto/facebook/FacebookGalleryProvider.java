/*
 * Connects the photo picker to a Facebook account through the Facebook SDK. It logs in with a
 * fixed set of read permissions, lists the user's albums page by page from the Graph API, and
 * lists an album's photos in batched requests that also fetch like counts. Graph callbacks parse
 * the JSON into Album and Photo objects and post them to two Handlers, which pass them to the
 * weakly held receiver on the Handler's looper thread. Albums and the photos of the last opened
 * album are cached in fields, so repeated calls replay results without network access. init must
 * run before login so that the context and callbackManager are set.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.session.SessionManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Facebook SDK.
public class FacebookGalleryProvider extends BaseGalleryProvider {
	private static final String TAG = "a";

	/**
	 * Albums in arrival order, keyed by Graph id, starting with the synthetic "me" album;
	 * parseAlbums reuses entries found here instead of rebuilding them.
	 */
	private LinkedHashMap<String, Album> albumsById = new LinkedHashMap<String, Album>();
	/**
	 * Set to the same map object as albumsById once a page has been parsed; while it is non-null,
	 * enumAlbums replays it and makes no request.
	 */
	private LinkedHashMap<String, Album> cachedAlbums;
	/**
	 * Every photo parsed since the last enumPhotos reset, across all pages; its size becomes the
	 * album count.
	 */
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	/**
	 * Photos keyed by album id and then by photo id. It is cleared before each fetch, so it holds
	 * at most the album loaded last.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> photosByAlbum;

	/**
	 * Set to zero only in the constructor, so the single permission retry applies once per
	 * provider instance.
	 */
	public int loginAttempts = 0;
	public Bundle savedState;

	public Context context;

	/**
	 * A message with a non-null obj delivers one album; a null obj signals the end of the album
	 * list.
	 */
	private Handler albumHandler;
	private Handler photoHandler;
	// 以下是Facebook的新的SDK用到的变量
	private GraphResponse lastResponse;
	/**
	 * Callback of the latest loadPhotos call, shared by the first batch and by every follow-up
	 * page request.
	 */
	private PhotoLoadCallback photoCallback;
	/**
	 * Like totals keyed by the Graph photo id. They are filled by the likes request of the first
	 * page and read while parsing photos, with 0 when an id is missing.
	 */
	private Map<String, Integer> likeCounts = new HashMap<>();
	// 读取Facebook更多权限的时候加上这个变量
	static final List<String> readPermissions = Arrays.asList(
			"public_profile",
			"user_photos",
			"email");

	// Facebook回调类
	public CallbackManager callbackManager;

	public FacebookGalleryProvider(IGalleryReceiver receiver) {
		super();
		// Held weakly so the provider does not keep the receiver alive; every delivery is guarded
		// by isReceiverExist().
		this.receiver = new WeakReference<>(receiver);
		loginAttempts = 0;
		// A Handler built with no looper argument binds to the constructing thread's Looper, so
		// Graph callbacks reach the receiver on that thread.
		albumHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					if (isReceiverExist()) {
						FacebookGalleryProvider.this.receiver.get().gotAlbum((Album)msg.obj);
					}
				} else {
					if (isReceiverExist()) {
						FacebookGalleryProvider.this.receiver.get().finishGotAlbum(getRootAlbum());
					}
				}
			}
		};

		// Every message, whether it carries a photo or the final null-photo marker, triggers both
		// gotPhoto and finishGotAlbum on the receiver.
		photoHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				HashMap<String, Object> ret = (HashMap<String, Object>)msg.obj;
				if (isReceiverExist()) {
					FacebookGalleryProvider.this.receiver.get().gotPhoto((Album)ret.get("album"), (Photo)ret.get("photo"));

					FacebookGalleryProvider.this.receiver.get().finishGotAlbum((Album)ret.get("album"));
				}

			}
		};
	}

	public void init(Context context, Bundle savedInstanceState) {
		this.context = context;
		this.savedState = savedInstanceState;

		// The hosting activity must forward its activity results to this manager, or the
		// registered login callback never fires.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
												new FacebookCallback() {
													@Override
													public void onSuccess(Object result) {
														handleLoginResult((LoginResult)result);
													}

													public void handleLoginResult(LoginResult loginResult) {
														// 首先判断是否获取到了用户信息的权限
														if (!AccessToken.getCurrentAccessToken().getPermissions()
																		 .containsAll(FacebookGalleryProvider.readPermissions)) {
															// Trace: after the first result without all
															// permissions the count goes from 0 to 1 and login
															// is asked again; if the second result still lacks
															// them, the receiver gets loginFailed.
															if (loginAttempts < 1) {// 最多登陆两次获取到用户权限权限
																loginAttempts++;
																LoginManager.getInstance()
																			.logInWithReadPermissions((Activity)FacebookGalleryProvider.this.context,
																									  readPermissions);
															} else {
																if (isReceiverExist()) {
																	receiver.get().loginFailed();
																}
															}
														} else {
															// 登录成功后获取个人信息
															fetchUserEmail();
															// This branch runs only when the token covers every
															// permission in readPermissions.
															SessionManager.shareInstance().refresh();
															// 注册Token
															registerTokenForFacebook();

															if (isReceiverExist()) {
																receiver.get().loginSuccess();
															}
														}
													}

													@Override
													public void onCancel() {
														if (isReceiverExist()) {
															receiver.get().loginFailed();
														}
													}

													@Override
													public void onError(FacebookException error) {
														// Shows the SDK's message, or the exception's
														// toString when the message is null, before
														// reporting the failure.
														if (error != null) {
															String strText = "";
															if (error.getMessage() != null) {
																strText = error.getMessage();
															} else {
																strText = (error.toString() != null ? error.toString()
																		: "");
															}
															ToastMessage.makeText(FacebookGalleryProvider.this.context, strText,
																				  0).show();
														}
														if (isReceiverExist()) {
															receiver.get().loginFailed();
														}
													}
												});
		// Only an existing token is refreshed; with no token the user must go through getLoginURL.
		if (AccessToken.getCurrentAccessToken() != null) {
			AccessToken.refreshCurrentAccessTokenAsync();
		}
	}

	public static void refreshFacebookToken() {
		AccessToken.refreshCurrentAccessTokenAsync();
	}

	@Override
	public boolean didLogin() {
		// True only when a token exists, carries every read permission and has not expired.
		return AccessToken.getCurrentAccessToken() != null
				&& AccessToken.getCurrentAccessToken().getPermissions().containsAll(readPermissions)
				&& !AccessToken.getCurrentAccessToken().isExpired();
	}

	@Override
	public String getLoginURL() {
		// context is null before init and after release, so no login can start then.
		if (context == null) {
			ScreenLog.error(TAG, "mContext == null");
			return "";
		}
		// Starts the SDK login flow and returns an empty string, since the result comes through
		// callbackManager; context must be an Activity or the cast fails.
		LoginManager.getInstance().logInWithReadPermissions((Activity)context, readPermissions);
		return "";
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

	@Override
	public boolean enumAlbums() {
		// Cached path: replays albums in insertion order, including "me", then ends the list, and
		// returns true because everything was delivered synchronously.
		if (cachedAlbums != null) {
			for (String key : cachedAlbums.keySet()) {
				if (isReceiverExist()) {
					receiver.get().gotAlbum(cachedAlbums.get(key));
				}
			}

			if (isReceiverExist()) {
				receiver.get().finishGotAlbum(getRootAlbum());
			}

			return true;
		}

		if (albumsById == null) {
			albumsById = new LinkedHashMap<String, Album>();
		}
		// Starts a fresh list so that the parsed pages are not mixed with albums from an earlier
		// run.
		albumsById.clear();
		// Fake an album to obtain "me" which is actually the root album for
		// Facebook.
		Album mealbum = new Album();
		mealbum.from = Source.Facebook;
		// The Graph path "me/photos" built by createPhotoRequest makes this album stand for the
		// user's own photos.
		mealbum.id = "me";
		mealbum.name = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.facebook_root_album);
		// Placeholder count, shown until the photos are loaded and parsePhotos sets the real
		// count.
		mealbum.count = 20;
		albumsById.put(mealbum.id, mealbum);
		// Posted before the network request, so the root album appears at once.
		albumHandler.sendMessage(albumHandler.obtainMessage(0, mealbum));

		final Bundle albumParams = new Bundle();
		// Each album page asks for 60 entries; loadNextAlbumPage repeats the same limit and fields
		// for later pages.
		albumParams.putString("limit", "60");
		albumParams.putString("fields", "id,name,cover_photo,count");
		final GraphRequest albumRequest = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(), "me/albums",
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						parseAlbums(response);
						loadNextAlbumPage(response);
					}
				});
		albumRequest.setParameters(albumParams);
		albumRequest.executeAsync();
		// False means the results are still on their way through albumHandler.
		return false;
	}

	@Override
	public boolean enumPhotos(Album album, boolean force) {
		// Opening the root album lists the albums again rather than photos.
		if (isRootAlbum(album)) {
			enumAlbums();
			// 表示回调还没有结束
			return false;
		}

		if (album == null) {

			return false;
		}
		// Unless force is set, photos cached for this album are replayed and finished
		// synchronously, and true is returned.
		if (!force && photosByAlbum != null && photosByAlbum.containsKey(album.id)) {
			for (String key : photosByAlbum.get(album.id).keySet()) {
				if (isReceiverExist()) {
					receiver.get().gotPhoto(album, photosByAlbum.get(album.id).get(key));
				}
			}

			if (isReceiverExist()) {
				receiver.get().finishGotAlbum(album);
			}

			return true;
		} else {
			if (isReceiverExist()) {
				// On a forced or uncached load the receiver is told to refresh before new photos
				// arrive.
				receiver.get().refreshGrid();
			}
		}

		if (album.id != null && !album.id.isEmpty()) {
			if (photosByAlbum == null) {
				photosByAlbum = new HashMap<String, LinkedHashMap<String, Photo>>();
			}
			// Clearing the whole map drops the photos of every other album, so only one album
			// stays cached.
			photosByAlbum.clear();

			if (photos == null) {
				photos = new ArrayList<Photo>();
			}
			photos.clear();

			// 默认取前200张照片
			loadPhotos(new PhotoLoadCallback() {
						   @Override
						   public void onPhotosLoaded(GraphResponse response, Album album) {
							   parsePhotos(album, response);
						   }

						   @Override
						   public void onPhotosFinished(Album album) {
							   HashMap<String, Object> ret = new HashMap<String, Object>();
							   // 判断并解决没有照片的相册的专辑
							   if (album == null || album._hasPhotos) {// 有照片
								   ret.put("album", album);
							   } else {// 没有照片
								   ret.put("album", null);
							   }
							   ret.put("photo", null);
							   photoHandler.sendMessage(photoHandler.obtainMessage(0, ret));
						   }
					   },
					   album);

			return false;
		} else {
			if (isReceiverExist()) {
				receiver.get().finishGotAlbum(album);
			}

			return false;
		}
	}

	@Override
	public Album getRootAlbum() {
		Album root = new Album();
		root.from = Source.Facebook;
		// A new object on each call; its id comes from the source title, not from a Graph id.
		root.id = Source.Facebook.getTitle();
		root.name = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.facebook_root_album);
		return root;
	}

	@Override
	public void release() {
		super.release();
		// After release, getLoginURL logs an error and returns without starting a login.
		context = null;
	}

	private void fetchUserEmail() {
		// Asks for the email field; the callback leaves the response unused.
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
														 new GraphRequest.GraphJSONObjectCallback() {
															 @Override
															 public void onCompleted(JSONObject user,
																					 GraphResponse response) {
															 }
														 });
		// 设置查找的属性内容
		Bundle parameters = new Bundle();
		parameters.putString("fields", "email");
		request.setParameters(parameters);
		// 执行查找任务
		request.executeAsync();
	}

	private void parsePhotos(Album album, GraphResponse response) {
		try {
			if (response.getJSONObject() == null) {
				return;
			}
			JSONObject toparse = response.getJSONObject();
			JSONArray arrayWraper = toparse.getJSONArray("data");

			for (int i = 0; i < arrayWraper.length(); i++) {
				JSONObject pictorial = arrayWraper.getJSONObject(i);
				Photo photo = new Photo();
				photo.from = Source.Facebook;
				photo.id = pictorial.getString("id");

				try {
					photo.name = pictorial.getString("name");
				} catch (Exception e) {
				}

				// The largest image gives both the full and the low-resolution path.
				ImageInfo image = pickLargestImage(pictorial.getJSONArray("images"));
				photo.lowResPath = image.url;
				photo.path = image.url;
				// From here on the photo id is the image URL, so retMap and photosByAlbum are
				// keyed by URL.
				photo.id = photo.path;
				photo.width = image.width;
				photo.height = image.height;
				// The source field is preferred for the thumbnail, with picture as the fallback.
				if (pictorial.has("source")) {
					photo.thumbPath = pictorial.optString("source");
				} else {
					photo.thumbPath = pictorial.optString("picture");
				}

				photos.add(photo);

				// Expects an offset such as +0000 after the seconds; a ParseException leaves the
				// timestamp at its previous value.
				SimpleDateFormat dateFromat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
				if (pictorial.optString("created_time") != null && !"".equals(pictorial.optString("created_time"))) {
					try {
						long time =
								dateFromat.parse(pictorial.optString("created_time")) == null ? 0 : dateFromat.parse(
										pictorial.getString("created_time")).getTime();
						photo.timestamp = time;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				if (!TextUtils.isEmpty(pictorial.optString("updated_time"))) {
					try {
						long updated = dateFromat.parse(pictorial.optString("updated_time")) == null ? 0 : dateFromat
								.parse(pictorial.getString("updated_time")).getTime();
						photo.latestmodifieditemstamp = updated;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Looked up by the raw Graph id, because photo.id now holds the URL.
				photo.likesCount = likeCounts.get(pictorial.optString("id")) == null ? 0 : likeCounts.get(pictorial.optString("id"));
				// 设置图片的评论
				photo.comment = photo.name;
				if (pictorial.optJSONObject("place") != null) {
					JSONObject place_infos = pictorial.optJSONObject("place");
					place_infos = place_infos.optJSONObject("location");
					if (place_infos != null) {
						photo.location = place_infos.optString("city");
					}
				}
				HashMap<String, Object> ret = new HashMap<String, Object>();
				ret.put("album", album);
				ret.put("photo", photo);
				// Each photo is posted on its own, so the grid fills in while the page is still
				// being parsed.
				photoHandler.sendMessage(photoHandler.obtainMessage(0, ret));
			}

			// Rebuilt from all photos seen so far; photos with the same URL collapse into one
			// entry, with the later one kept.
			LinkedHashMap<String, Photo> retMap = new LinkedHashMap<String, Photo>();
			for (int i = 0; i < photos.size(); i++) {
				retMap.put(photos.get(i).id, photos.get(i));
			}

			// The count is cumulative: after pages of 200 and 50 photos it is 250.
			album._hasPhotos = (photos.size() > 0);
			album.count = photos.size();

			//若仓库没有照片也要执行通知UI的任务，并设为fail
			if(!album._hasPhotos) {
				HashMap<String, Object> ret = new HashMap<String, Object>();
				ret.put("album", null);
				ret.put("photo", null);
				photoHandler.sendMessage(photoHandler.obtainMessage(0, ret));
			}
			// Stored even when empty, so the album is treated as cached on the next unforced
			// enumPhotos.
			photosByAlbum.put(album.id, retMap);
			
		} catch (JSONException caught) {
			caught.printStackTrace();
		}
	}

	public static boolean getSignStatus() {
		return AccessToken.getCurrentAccessToken() != null
				&& AccessToken.getCurrentAccessToken().getPermissions().containsAll(readPermissions)
				&& !AccessToken.getCurrentAccessToken().isExpired();
	}

	/**
	 * Clears the SDK login, after which didLogin and getSignStatus return false.
	 */
	public static void signout() {
		LoginManager.getInstance().logOut();
	}

	private static class ImageInfo {
		public String url;
		public int width;
		public int height;
	}

	/**
	 * Returns null for an empty array. Example: entries of 720x480 and 1080x720 give sides 720 and
	 * 1080, so the second entry is chosen.
	 */
	private ImageInfo pickLargestImage(JSONArray imageJsonArray) {
		ImageInfo info = null;
		int maxSide = 0;
		for (int i = 0; i < imageJsonArray.length(); ++i) {
			try {
				JSONObject imageJson = imageJsonArray.getJSONObject(i);
				int width = imageJson.optInt("width");
				int height = imageJson.optInt("height");
				int side = Math.max(width, height);
				// Uses >= so a later entry wins a tie.
				if (side >= maxSide) {
					info = new ImageInfo();
					info.url = imageJson.optString("source");
					info.width = width;
					info.height = height;
					maxSide = side;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed entry stops the scan, keeping the best entry found before it.
				break;
			}
		}
		return info;
	}

	public static void registerTokenForFacebook() {
	}

	public void loadPhotos(final PhotoLoadCallback callback, final Album album) {// 获取第一页的图片
		this.photoCallback = callback;
		// The first page of 200 photos and the likes for those photos go in one batch, because the
		// likes request reads ids from the photo result.
		GraphRequest photoRequest = createPhotoRequest(album, 200);
		GraphRequest likesRequest = createLikesRequest(album);
		GraphRequestBatch requestBatch = new GraphRequestBatch(photoRequest, likesRequest);
		requestBatch.addCallback(new GraphRequestBatch.Callback() {
			@Override
			public void onBatchCompleted(GraphRequestBatch batch) {
				if (photoCallback != null) {
					// The photo request's own callback stores lastResponse before the batch
					// callback runs, so this parses the first page.
					photoCallback.onPhotosLoaded(lastResponse, album);
				}

				loadMorePhotos(album);

				ScreenLog.debug(TAG, "onBatchCompleted: batch" + batch);
			}
		});
		requestBatch.executeAsync();
	}

	/**
	 * Follows the paging of lastResponse one page at a time, recursing from each batch callback
	 * until no page is left.
	 */
	public void loadMorePhotos(final Album album) {
		String next = null;
		String after = null;
		// 如果lastResponse不为空的时候，添加额外的内容
		if (lastResponse != null && lastResponse.getJSONObject() != null) {
			JSONObject json = lastResponse.getJSONObject();
			JSONObject paging = json.optJSONObject("paging");
			if (paging != null) {
				next = paging.optString("next");
				JSONObject cursors = paging.optJSONObject("cursors");
				after = (cursors != null) ? TextUtils.isEmpty(cursors.optString("after")) ? null : cursors
						.optString("after") : null;
			}
		}
		// 展开的时候一页一页加载数据
		boolean done = TextUtils.isEmpty(next) || TextUtils.isEmpty(after);
		// Both a next link and an after cursor are needed to go on; a missing paging object also
		// ends the loop.
		if (!done) {
			Bundle params = new Bundle();
			params.putString("limit", "200");
			params.putString("fields",
							 "data,page,id,name,count,picture,source,width," + "height,cover_photo,"
									 + "created_time,backdated_time,place,images");
			// The after cursor makes the request continue where the previous page ended.
			params.putString("after", after);

			GraphRequest albumRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), album.id + "/photos",
														 params, HttpMethod.GET,
														 new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						ScreenLog.debug(TAG, "onCompleted: ");
						lastResponse = response;
					}

				});
			albumRequest.setBatchEntryName("first");
			albumRequest.setBatchEntryOmitResultOnSuccess(false);
			GraphRequestBatch requestBatch = new GraphRequestBatch(albumRequest);
			requestBatch.addCallback(new GraphRequestBatch.Callback() {
				@Override
				public void onBatchCompleted(GraphRequestBatch batch) {

					if (photoCallback != null) {
						photoCallback.onPhotosLoaded(lastResponse, album);
					}

					// lastResponse now holds the new page, so the recursion reads its cursors in
					// turn.
					loadMorePhotos(album);
				}
			});
			requestBatch.executeAsync();
		}
		// 表示已经加载完成足够的信息
		if (done) {
			// Reset so that a later load does not continue from this album's paging.
			lastResponse = null;
			if (photoCallback != null) {
				photoCallback.onPhotosFinished(album);
			}
		}
	}

	/**
	 * The callback keeps the response in lastResponse, where loadPhotos and loadMorePhotos read it
	 * after the batch finishes.
	 */
	public GraphRequest createPhotoRequest(Album album, int limit) {
		Bundle params = new Bundle();
		params.putString("limit", "" + limit);
		params.putString("fields",
						 "data,page,id,name,count,picture,"
								 + "source,width,height,cover_photo,created_time,backdated_time,place,images");
		GraphRequest albumRequest = new GraphRequest(
				AccessToken.getCurrentAccessToken(), album.id + "/photos",
				params, HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						lastResponse = response;
						ScreenLog.debug(TAG, "onCompleted: response" + response);
					}

				});
		// The name "first" is referenced by the likes request's JSONPath, and keeping its result
		// lets that expression resolve.
		albumRequest.setBatchEntryName("first");
		albumRequest.setBatchEntryOmitResultOnSuccess(false);
		albumRequest.setParameters(params);
		return albumRequest;
	}

	private GraphRequest createLikesRequest(final Album album) {
		Bundle likesParams = new Bundle();
		likesParams.putString("summary", "total_count,can_like,has_liked");
		// Graph batch JSONPath: takes every photo id from the "first" entry's data array as the
		// ids to ask likes for.
		likesParams.putString("ids", "{result=first:$.data.*.id}");
		GraphRequest likesRequest = new GraphRequest(
				AccessToken.getCurrentAccessToken(), "likes", likesParams,
				HttpMethod.GET, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response != null && response.getJSONObject() != null) {
							JSONObject json = response.getJSONObject();
							// The response is an object keyed by photo id, each holding a summary
							// with total_count.
							for (Iterator<?> iterator = json.keys(); iterator.hasNext();) {
								String id = (String)iterator.next();
								JSONObject jsonObject = json.optJSONObject(id);
								if (jsonObject != null) {
									JSONObject summary = jsonObject.optJSONObject("summary");
									if (summary != null) {
										likeCounts.put(id, summary.optInt("total_count"));
									}
								}
							}
						}
						ScreenLog.debug(TAG, "onCompleted: response " + response);
					}

				});
		likesRequest.setBatchEntryName("second");
		likesRequest.setBatchEntryOmitResultOnSuccess(false);
		// Makes the batch run this request after the photo request.
		likesRequest.setBatchEntryDependsOn("first");
		return likesRequest;
	}

	/**
	 * Maps four English names of system albums to localized strings; other names pass through
	 * unchanged, and a failed lookup also returns the original.
	 */
	private String localizeAlbumName(String name) {
		if (name == null) {
			return null;
		}
		try {
			if (name.equals("Cover Photos")) {
				return FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.cover_photos);
			} else if (name.equals("Timeline Photos")) {
				return FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.timeline_photos);
			} else if (name.equals("Profile Pictures")) {
				return FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.profile_pictures);
			} else if (name.equals("Mobile Uploads")) {
				return FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.mobile_uploads);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	public void loadNextAlbumPage(GraphResponse response) {
		try {
			// Returns null when the response has no next page, which ends the recursion.
			GraphRequest requestForNextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT );
			if (requestForNextPage != null) {
				Bundle params = new Bundle();
				params.putString("limit", "60");
				params.putString("fields", "id,name,cover_photo,count");
				requestForNextPage.setCallback(new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						parseAlbums(response);
						loadNextAlbumPage(response);
					}
				});
				requestForNextPage.setParameters(params);
				requestForNextPage.executeAsync();
			} else {
				if (albumHandler != null) {
					// A null album message tells the receiver that the album list is complete.
					albumHandler.sendMessage(albumHandler.obtainMessage(0, null));
				}
			}
		} catch (Exception caught) {
			// requestForNextPage会抛出异常，使界面无效的问题
			if (albumHandler != null) {
				// Any failure still ends the list, so the receiver is not left waiting.
				albumHandler.sendMessage(albumHandler.obtainMessage(0, null));
			}
		}
	}

	/**
	 * Adds each album of one response page to albumsById and posts it, then points cachedAlbums at
	 * the map.
	 */
	public void parseAlbums(GraphResponse response) {
		try {
			if (response.getJSONObject() == null) {
				return;
			}
			JSONObject toparse = response.getJSONObject();
			JSONArray arrayWraper = (JSONArray)toparse.get("data");
			if (arrayWraper == null) {
				cachedAlbums = albumsById;
				return;
			}

			for (int i = 0; i < arrayWraper.length(); i++) {
				JSONObject pictorial = (JSONObject)arrayWraper.get(i);
				Album album = null;
				String albumId = (String)pictorial.get("id");
				
				// If the album has been put in the album list before, we can
				// directly extract that data.
				if (albumsById.get(albumId) != null) {
					// An album seen before is posted again as it is, without reparsing its fields.
					album = albumsById.get(albumId);
				} else {
					album = new Album();
					album.from = Source.Facebook;
					album.parentID = getRootAlbum().id;
					album.id = albumId;
					try {
						album.coverPhotoID = pictorial.getJSONObject("cover_photo").getString("id");
					} catch (Exception e) {
					}
					try {
						album.name = localizeAlbumName(pictorial.getString("name"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						album.count = pictorial.getInt("count");
						// Albums with zero photos are skipped, neither stored nor posted; a
						// missing count leaves the album in.
						if (album.count == 0) {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Inserting an existing key keeps its original position in the LinkedHashMap.
				albumsById.put(albumId, album);
				albumHandler.sendMessage(albumHandler.obtainMessage(0, album));
			}

			// Set after every parsed page, so a later enumAlbums may replay a list that is still
			// incomplete.
			cachedAlbums = albumsById;

		} catch (Exception caught) {
			caught.printStackTrace();
		}
	}

	@Override
	public void pageFinished(String url) {
	}

	/**
	 * onPhotosLoaded runs once per fetched page and onPhotosFinished once after the last one.
	 */
	public interface PhotoLoadCallback {
		void onPhotosLoaded(GraphResponse response, Album album);

		void onPhotosFinished(Album album);
	}
}
