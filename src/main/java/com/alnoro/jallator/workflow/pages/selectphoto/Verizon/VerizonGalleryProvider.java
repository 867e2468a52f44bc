/*
 * Browses a cloud storage account through the CloudAPI SDK for the photo picker, treating each
 * remote folder as an Album and each JPEG or PNG image as a Photo. One static CloudAPI client is
 * created lazily and shared by all instances and the static helpers. Login is started through it,
 * and the result goes to the receiver. enumPhotos first replays what is cached for an album;
 * otherwise it starts an EnumPhotosTask, which pages through the folder's metadata in the
 * background, fills cachedAlbums and cachedPhotos, and streams folders and then photos to the
 * receiver. The ids in searchingAlbumThread, guarded by the provider's monitor, keep one album
 * from being fetched twice at once.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.Verizon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fptiles.ww.R;
import com.briretec.cloud.sdk.CloudAPI;
import com.briretec.cloud.sdk.listener.AuthorizationListener;
import com.briretec.cloud.sdk.model.MediaMetadata;
import com.briretec.cloud.sdk.model.MetadataList;
import com.briretec.cloud.sdk.model.ShareItem;
import com.briretec.cloud.sdk.model.SortKey;
import com.briretec.cloud.sdk.exception.CloudAPIException;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VerizonGalleryProvider extends BaseGalleryProvider {

	/**
	 * Used by getAttachedActivity only when it holds an Activity; release sets it back to null.
	 */
	public Context mContext;
	private static final String VerizonAPPID = AppResources
			.getString(R.string.verizon_app_id);
	private static final String VerizonAPPSECRET = AppResources
			.getString(R.string.verizon_app_secret);

	private static final String VerizonCALLBACK = "http://localhost/verizon_redirect_url";
	private static final String TAG = "VerizonGalleryProvider";
	/**
	 * Shared by every provider instance and by the static helpers; each access path creates it on
	 * first use, and signout sets it back to null so the next access builds a new client.
	 */
	private static CloudAPI mCloudAPIManager;
	private static final String MEDIA_TYPE_IMAGE = "image";
	private static final String MEDIA_TYPE_AUDIO = "audio";
	private static final String MEDIA_TYPE_VIDEO = "video";
	private static final String ROOT_CALL_PATH = "/";
	// number of items requested per metadata page
	private static final int PAGESIZE = 200;
	/**
	 * Album id to that album's photos keyed by photo id; LinkedHashMap keeps the order in which
	 * the task found them, so replays come out in the same order.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
	/**
	 * Folder albums keyed by name, which is their full path, not by id; the LinkedHashMap keeps
	 * discovery order for replays.
	 */
	private HashMap<String, Album> cachedAlbums = new LinkedHashMap<String, Album>();
	/**
	 * Ids of albums whose EnumPhotosTask is still running; enumPhotos adds an id before starting a
	 * task and the task removes it on every return path.
	 */
	private ArrayList<String> searchingAlbumThread = new ArrayList<String>();
	/**
	 * Held weakly so the provider does not keep the fragment alive; every callback checks get()
	 * for null first.
	 */
	public WeakReference<IGalleryReceiver> receiver;

	public VerizonGalleryProvider(SelectPhotoFragmentBase fragment) {
		super();
		if (cachedPhotos != null) {
			cachedPhotos.clear();
		}
		if (searchingAlbumThread != null) {
			searchingAlbumThread.clear();
		}
		// The fragment is the receiver of every login and gallery callback from this provider and
		// its tasks.
		this.receiver = new WeakReference<IGalleryReceiver>(fragment);
	}

	@Override
	public boolean enumAlbums() {
		// Returns false without listing anything; folders reach the receiver as entries of
		// enumPhotos, starting from getRootAlbum.
		return false;
	}

	@Override
	public boolean didLogin() {
		// Creates the shared client lazily, so didLogin works even before any other method has
		// run.
		if (mCloudAPIManager == null) {
			mCloudAPIManager = new CloudAPI(VerizonAPPID, VerizonAPPSECRET,
					VerizonCALLBACK);
		}
		if (mCloudAPIManager != null
				&& mCloudAPIManager.hasAuthorization(getAttachedActivity())) {
			return true;
		}
		return false;
	}

	public static CloudAPI getCloudAPIMagager() {
		if (mCloudAPIManager == null) {
			mCloudAPIManager = new CloudAPI(VerizonAPPID, VerizonAPPSECRET,
					VerizonCALLBACK);
		}

		return mCloudAPIManager;
	}

	@Override
	public String getLoginURL() {
		if (mCloudAPIManager == null) {
			mCloudAPIManager = new CloudAPI(VerizonAPPID, VerizonAPPSECRET,
					VerizonCALLBACK);
		}
		// Authorization finishes asynchronously; the listener reports success or failure to the
		// receiver, and the method returns null because there is no login URL to load.
		mCloudAPIManager.authorize(getAttachedActivity(),
				new AuthorizationListener() {

					@Override
					public void onError(CloudAPIException cloudAPIException) {
						if ((receiver != null) && (receiver.get() != null)) {
							receiver.get().loginFailed();
						}
					}

					@Override
					public void onSuccess() {
						if ((receiver != null) && (receiver.get() != null)) {
							receiver.get().loginSuccess();
						}
					}
				});
		return null;
	}

	@Override
	public void pageFinished(String url) {
		super.pageFinished(url);
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return super.enumAlbumsWithoutNotification();
	}

	/**
	 * Synchronized on the provider, the same monitor the task uses for its cache and
	 * searchingAlbumThread writes, so the check-then-start below cannot race with a finishing
	 * task.
	 */
	@Override
	public synchronized boolean enumPhotos(Album album, boolean withUIUpdateing) {
		if (receiver != null && album != null) {
			boolean hasDatabase = false;
			if (!withUIUpdateing) {
				// An album already being fetched only gets what is cached so far; false is
				// returned when no photos are cached yet, and no second task starts.
				if (searchingAlbumThread.contains(album.id)) {
					if (cachedAlbums != null) {
						hasDatabase = false;
						for (String key : cachedAlbums.keySet()) {
							Album subAlbum = cachedAlbums.get(key);
							// A cached folder counts as a child when its parentID equals the
							// requested id ignoring case; folders without a parentID, other than
							// "/" itself, are shown under the root album "/".
							if (subAlbum != null
									&& subAlbum.parentID != null
									&& (subAlbum.parentID.compareToIgnoreCase(album.id) == 0)) {
								if ((this.receiver != null)
										&& (this.receiver.get() != null)) {
									this.receiver.get().gotPhoto(album,
											subAlbum);
									if (!hasDatabase) {
										hasDatabase = true;
									}
								}
							} else if (subAlbum != null
									&& (subAlbum.parentID == null)
									&& (subAlbum.id
											.compareToIgnoreCase(ROOT_CALL_PATH) != 0)
									&& (album.id
											.compareToIgnoreCase(ROOT_CALL_PATH) == 0)) {
								if ((this.receiver != null)
										&& (this.receiver.get() != null)) {
									this.receiver.get().gotPhoto(album,
											subAlbum);
									if (!hasDatabase) {
										hasDatabase = true;
									}
								}

							}

						}
					}
					// If photos are cached, each is replayed, then gotPhoto(album, null) and
					// finishGotAlbum close the album; with nothing to replay, gotPhoto(null, null)
					// reports it empty.
					if (cachedPhotos != null
							&& cachedPhotos.containsKey(album.id)) {
						for (String key : cachedPhotos.get(album.id).keySet()) {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(album,
										cachedPhotos.get(album.id).get(key));
							}
							if (!hasDatabase) {
								hasDatabase = true;
							}
						}
						if (!hasDatabase) {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(null, null);
							}
						} else {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(album, null);
								album._hasPhotos = true;
								this.receiver.get().finishGotAlbum(album);
							}
						}
						return true;
					}
					return false;
				} else {

					if (cachedAlbums != null) {
						hasDatabase = false;
						for (String key : cachedAlbums.keySet()) {
							Album subAlbum = cachedAlbums.get(key);
							if (subAlbum != null
									&& subAlbum.parentID != null
									&& (subAlbum.parentID.compareToIgnoreCase(album.id) == 0)) {
								// Outside a fetch, child folders are replayed only when the
								// requested album itself is cached under its name, which the task
								// does when it finishes that album.
								if (cachedAlbums.containsKey(album.name)) {
									if ((this.receiver != null)
											&& (this.receiver.get() != null)) {
										this.receiver.get().gotPhoto(album,
												subAlbum);
										if (!hasDatabase) {
											hasDatabase = true;
										}
									}
								}

							} else if (subAlbum != null
									&& (subAlbum.parentID == null)
									&& (subAlbum.id
											.compareToIgnoreCase(ROOT_CALL_PATH) != 0)
									&& (album.id
											.compareToIgnoreCase(ROOT_CALL_PATH) == 0)) {
								if ((this.receiver != null)
										&& (this.receiver.get() != null)) {
									this.receiver.get().gotPhoto(album,
											subAlbum);
								}

							}
						}
					}

					// serve photos from the cache
					if (cachedPhotos != null
							&& cachedPhotos.containsKey(album.id)) {
						for (String key : cachedPhotos.get(album.id).keySet()) {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(album,
										cachedPhotos.get(album.id).get(key));
							}
							if (!hasDatabase) {
								hasDatabase = true;
							}
						}
						if (!hasDatabase) {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(null, null);
							}
						} else {
							if ((this.receiver != null)
									&& (this.receiver.get() != null)) {
								this.receiver.get().gotPhoto(album, null);
								album._hasPhotos = true;
								this.receiver.get().finishGotAlbum(album);
							}
						}
						return true;
					}
				}
			}
			// Reached with withUIUpdateing true, which skips the cache, or after a cache miss; a
			// fetch starts only when none is running for this id.
			if (!hasDatabase) {
				if (!searchingAlbumThread.contains(album.id)) {
					if ((this.receiver != null)
							&& (this.receiver.get() != null)) {
						// finishGotAlbum(null) is sent before the task starts, ahead of any of its
						// results.
						this.receiver.get().finishGotAlbum(null);
					}

					searchingAlbumThread.add(album.id);
					executeAsyncTask(new EnumPhotosTask(album), album);
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Loads one album in the background; onProgressUpdate and onPostExecute then run on the UI
	 * thread and pass each item and the final outcome to the receiver.
	 */
	private class EnumPhotosTask extends
			AsyncTask<Album, Photo, ArrayList<Photo>> {

		private Album mAlbum;

		public EnumPhotosTask(Album album) {
			super();
			this.mAlbum = album;
		}

		@Override
		protected void onProgressUpdate(Photo... values) {
			if (receiver != null && receiver.get() != null) {
				// Folders are published through this same Photo channel, so Album must be a Photo
				// subtype; the receiver tells them apart.
				receiver.get().gotPhoto(mAlbum, values[0]);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			// null means an error or lost authorization, an empty list means an empty folder, and
			// a non-empty list means photos or subfolders were found.
			if (result == null) {
				// Something went wrong while loading
				if ((receiver != null) && (receiver.get() != null)) {
					receiver.get().processError();
				}
			} else if ((result != null) && (result.size() == 0)) {
				// Nothing found in this album
				if ((receiver != null) && (receiver.get() != null)) {
					receiver.get().gotPhoto(null, null);
				}
			} else {
				if ((result != null) && (result.size() > 0)
						&& (receiver != null) && (receiver.get() != null)) {
					receiver.get().finishGotAlbum(mAlbum);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
			ArrayList<Photo> pList = new ArrayList<Photo>();
			Album album = params[0];
			try {
				// enumPhotos adds the album id to searchingAlbumThread before the task starts, and
				// it is removed on every exit path. enumPhotos reads this list to avoid starting a
				// second fetch for the same album.
				List<Album> folderList = new ArrayList<Album>();
				int fileCount = PAGESIZE;
				int pageNuber = 1;
				try {
					// Pages continue while a full page of 200 comes back; 450 items take pages 1
					// to 3 (200, 200, 50), and exactly 400 items need a third, empty page to stop.
					while (fileCount == PAGESIZE) {
						SortKey sortKey = SortKey.NAME;
						MetadataList<MediaMetadata> mediaMetadata;
						mediaMetadata = mCloudAPIManager
								.getMetadata(
										PurpleRainApp.getLastInstance()
												.getApplicationContext(),
										album.id, sortKey, pageNuber, PAGESIZE,
										null, false);
						fileCount = mediaMetadata.getCount();
						if (fileCount >= PAGESIZE) {
							pageNuber++;
						}
						for (int j = 0; j < mediaMetadata.getCount(); j++) {
							MediaMetadata metaItem = mediaMetadata.getItem(j);
							// An item with no content token and a null or "directory" MIME type is
							// a folder; everything else is treated as a file.
							if (metaItem.getContentToken() == null
									&& (metaItem.getMimeType() == null || metaItem
											.getMimeType()
											.equalsIgnoreCase("directory"))) {

								// here means the content is a folder
								Album con = new Album();
								con.from = Source.Verizon;
								// Ids and names are full paths: parent "/" and name "Trip" give
								// "/Trip", while parent "/Pictures" gives "/Pictures/Trip".
								con.id = "/".equals(metaItem.getParentPath()) ? metaItem
										.getParentPath()
										+ metaItem.getName()
										: metaItem.getParentPath()
												+ "/"
												+ metaItem.getName();
								con.path = "folder.jpg";
								con.thumbPath = "folder.jpg";
								con.name = "/".equals(metaItem.getParentPath()) ? metaItem
										.getParentPath() + metaItem.getName()
										: metaItem.getParentPath()
												+ "/"
												+ metaItem.getName();
								synchronized (VerizonGalleryProvider.this) {
								if (cachedAlbums == null) {
									cachedAlbums = new LinkedHashMap<String, Album>();
								}
								// The parent link lets enumPhotos find this folder among
								// cachedAlbums when the parent album is replayed.
								con.parentID = album.id;
								// An existing cache entry under the same name is kept rather than
								// replaced, but the folder is still published for this fetch.
								if (!cachedAlbums.containsKey(con.name)) {
									if (!folderList.contains(con)) {
										folderList.add(con);
									}
									cachedAlbums.put(con.name, con);
								} else {
									if (!folderList.contains(con)) {
										folderList.add(con);
									}
								}
								}

							} else {
								// Audio and video are skipped; of the image types, only jpg and
								// jpeg extensions pass, plus png when isNoPNG is false.
								if (!metaItem.getMimeType().contains(
										MEDIA_TYPE_AUDIO)
										&& !metaItem.getMimeType().contains(
												MEDIA_TYPE_VIDEO)) {
									if (metaItem.getMimeType().contains(
											MEDIA_TYPE_IMAGE)) {
										// Media Type is image
										if (metaItem.getExtension() != null
												&& (metaItem.getExtension().toLowerCase(Locale.US).endsWith("jpg")
														|| (metaItem.getExtension()
																.toLowerCase(Locale.US).endsWith("jpeg"))
														|| ((!isNoPNG()) && (metaItem
																.getExtension()
																.toLowerCase(Locale.US).endsWith("png"))))) {

											Photo photoItem = new Photo();
											photoItem.from = Source.Verizon;
											photoItem.id = "/"
													.equals(metaItem
															.getParentPath()) ? metaItem
													.getParentPath()
													+ metaItem.getName()
													: metaItem.getParentPath()
															+ "/"
															+ metaItem
																	.getName();
											photoItem.name = metaItem.getName();
											photoItem.path = metaItem.getUri();
											int targetdegree = 0;
											int orientation = metaItem
													.getOrientation();
											// Orientation values 3, 6 and 8 map to 180, 90 and 270
											// degrees; any other value means no rotation.
											switch (orientation) {
											case 3:
												targetdegree = 180;
												break;
											case 6:
												targetdegree = 90;
												break;
											case 8:
												targetdegree = 270;
												break;
											default:
												targetdegree = 0;
											}
											// For a quarter turn the stored width and height are
											// swapped, so a 4000x3000 item with orientation 6
											// becomes 3000 wide and 4000 tall.
											if ((targetdegree == 90)
													|| (targetdegree == 270)) {
												photoItem.height = metaItem
														.getWidth();
												photoItem.width = metaItem
														.getHeight();
											} else {
												photoItem.height = metaItem
														.getHeight();
												photoItem.width = metaItem
														.getWidth();
											}
											photoItem.size = String
													.valueOf(metaItem.getSize());

											photoItem.checkSum = metaItem
													.getChecksum();

											// Previews are capped at 640 wide with height scaled
											// by integer division: 4000x3000 gives 640x480, while
											// 500x300 stays 500x300 and a zero width skips the
											// division.
											int totalWidth = 640;
											int totalHeight = 0;

											if (photoItem.width > totalWidth) {
												totalHeight = (photoItem.height * totalWidth)
														/ photoItem.width;
											} else {
												totalHeight = photoItem.height;
												totalWidth = photoItem.width;
											}

											if (!TextUtils.isEmpty(metaItem
													.getCreationDate())) {
												try {
													// The trailing 'Z' is matched as a literal, and the
													// time is read as UTC. If
													// parsing fails, the error is logged and the
													// timestamp is left as it was.
													SimpleDateFormat format = new SimpleDateFormat(
															"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
															Locale.getDefault());
													format.setTimeZone(TimeZone.getTimeZone("UTC"));
													Date temp = format.parse(metaItem
																	.getCreationDate());
													photoItem.timestamp = temp
															.getTime();
												} catch (Exception e) {

													ErrorLog.sendExceptionToGA(e);

												}
											}

											try {
												// Preview paths pack height, width and content
												// token, separated by "#", after a prefix that tells
												// thumbnail and low-resolution requests apart.
												photoItem.thumbPath = "verizonhumbnail:\\thumb-"
														+ String.valueOf(totalHeight)
														+ "#"
														+ String.valueOf(totalWidth)
														+ "#"
														+ metaItem
																.getContentToken();
												photoItem.lowResPath = "verizonlowresolution:\\low-"
														+ String.valueOf(totalHeight)
														+ "#"
														+ String.valueOf(totalWidth)
														+ "#"
														+ metaItem
																.getContentToken();
												// Duplicates are dropped from the list.
												if (!pList
														.contains(photoItem)) {
													pList.add(photoItem);
												}
											} catch (Exception ep) {
												ep.printStackTrace();
											}

										}
									}
								}
							}
						}
					}

					// cache the current album and publish its folders
					if (cachedAlbums == null) {
						cachedAlbums = new LinkedHashMap<String, Album>();
					}
					synchronized (VerizonGalleryProvider.this) { cachedAlbums.put(album.name, album); }
					// Folders are published before any photos, so they come first in the
					// receiver's list.
					for (int m = 0; m < folderList.size(); m++) {
						publishProgress(folderList.get(m));
					}

					// cache the photos by id
					LinkedHashMap<String, Photo> cachedPhoto = new LinkedHashMap<String, Photo>();
					for (int k = 0; k < pList.size(); k++) {
						try {
							// Photos sharing an id keep one cache entry, the last one, though the
							// list itself was only checked with contains.
							cachedPhoto.put(pList.get(k).id, pList.get(k));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					for (int k = 0; k < pList.size(); k++) {
						publishProgress(pList.get(k));
					}
					if (pList.size() > 0) {
						mAlbum._hasPhotos = true;
					}
					// The cache is replaced only after a successful listing, so a failed fetch
					// leaves the previous entry as it was.
					synchronized (VerizonGalleryProvider.this) { cachedPhotos.put(album.id, cachedPhoto); }
					album.count = cachedPhoto.size();

					// With no photos and no folders, the empty list makes onPostExecute report an
					// empty album.
					if (pList.size() == 0 && folderList.size() == 0) {
						synchronized (VerizonGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
						return new ArrayList<Photo>();
					}
					synchronized (VerizonGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
					// A folder-only album gets one placeholder Photo so the result is non-empty
					// and onPostExecute calls finishGotAlbum instead of reporting it empty.
					if (pList.size() == 0) {
						if (pList.size() == 0 && folderList.size() > 0) {
							pList.add(new Photo());
						}
					}

				} catch (CloudAPIException e) {
					// On lost authorization the stored session is logged out and loginFailed is
					// sent on the UI thread, because this code runs on the background thread.
					if (e.getCode() == CloudAPIException.ErrorCode.OPERATION_UNAUTHORIZED
							|| e.getCode() == CloudAPIException.ErrorCode.USER_UNAUTHORIZED) {
						mCloudAPIManager.logout(getAttachedActivity());
						getAttachedActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if ((receiver != null)
										&& (receiver.get() != null)) {
									receiver.get().loginFailed();
								}
							}
						});
					}
					synchronized (VerizonGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
					// Returning null makes onPostExecute call processError.
					return null;
				} catch (Exception ex) {
					ex.printStackTrace();
					synchronized (VerizonGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				synchronized (VerizonGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
				return null;
			}
			return pList;
		}

	}

	@Override
	public Album getRootAlbum() {

		Album album = new Album();

		album.name = ROOT_CALL_PATH;
		album.id = ROOT_CALL_PATH;
		album.path = ROOT_CALL_PATH;
		album.from = Source.Verizon;
		return album;
	}

	@Override
	public void setOperatedPosition(Album album) {
		super.setOperatedPosition(album);
	}

	@Override
	public ArrayList<Album> getLatestAlums() {
		return super.getLatestAlums();
	}

	@Override
	public void release() {
		super.release();
		mContext = null;
	}

	private Activity getAttachedActivity() {
		// Falls back to FBYActivity.getLastPossibleActivity when mContext is null or is not an
		// Activity.
		Context context = mContext;
		if (context != null && context instanceof Activity) {
			return (Activity) context;
		} else {
			return FBYActivity.getLastPossibleActivity();
		}
	};

	@Override
	public boolean isNoPNG() {
		return super.isNoPNG();
	}

	@Override
	public void setNoPNG(boolean noPNG) {
		super.setNoPNG(noPNG);
	}

	@SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
			T... params) {
		// From Honeycomb on, tasks run on the thread pool so several album fetches can proceed at
		// once; on older releases execute is called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	public Album getParentAlbum(Album a) {
		// The parent is the part of the name before the last "/": "/Trip" gives index 0 and the
		// cached or a new root album, while "/Pictures/Trip" looks up "/Pictures".
		int index = a.name.lastIndexOf("/");
		if (index == 0) {// in the root
			if (cachedAlbums != null) {
				Album folder = cachedAlbums.get(ROOT_CALL_PATH);
				if (folder == null) {
					folder = getRootAlbum();
				}
				return folder;
			}
		}
		String parentAlbumName = a.name.substring(0, index);
		Album temp = cachedAlbums.get(parentAlbumName);
		// An uncached parent is rebuilt from the child's parentID and the name prefix, so callers
		// always get an album with a name and id.
		if (temp == null) {
			temp = new Album();
			temp.id = a.parentID;
			temp.name = parentAlbumName;
			temp.from = Source.Verizon;
		}
		return temp;
	}

	/**
	 * Creates a public share of the cart item's file through the shared client and rewrites the
	 * item's URI as the service's share URL followed by the returned invite key.
	 */
	public static void sGetSpecificShareLink(final CartItem item) {

		try {
			List<ShareItem> selectedItem = new ArrayList<>();
			ShareItem template = new ShareItem();
			template.setName(item.getSelectedPhoto().fileName);
			template.setLocation(item.getUri());
			// The file size must be a numeric string; Long.parseLong throws NumberFormatException
			// otherwise, and only CloudAPIException is caught here.
			template.setSize(Long.parseLong(item.getFileSize()));
			selectedItem.add(template);
			item.setUri("https://vault.myvzw.com/webcs/app/share/media/"
					+ VerizonGalleryProvider
							.getCloudAPIMagager().createShare(
									PurpleRainApp.getLastInstance()
											.getApplicationContext(),
									item.getItemId(), 0, selectedItem)
							.getPublicInviteKey(), item.getItemId());
		} catch (CloudAPIException e) {
			// Only unauthorized errors are logged; any other CloudAPIException leaves the item's
			// URI unchanged without a log.
			if (e.getCode() == CloudAPIException.ErrorCode.USER_UNAUTHORIZED
					|| e.getCode() == CloudAPIException.ErrorCode.OPERATION_UNAUTHORIZED) {
				ErrorLog.log("Create Share",
						"User not authorized, please call CloudAPI#authorize()");
			}
		}

	}

	/**
	 * Helper method to check the user is logged in or not
	 * 
	 * @return true - if the User is logged in, otherwise false
	 */
	public static boolean getSignStatus() {
		// Calling getCloudAPIMagager also creates the shared client if none exists, so the null
		// check always passes.
		if ((VerizonGalleryProvider.getCloudAPIMagager() != null)
				&& VerizonGalleryProvider
						.getCloudAPIMagager()
						.hasAuthorization(
								PurpleRainApp.getLastInstance()
										.getBaseContext())) {
			return true;
		}
		return false;
	}

	/**
	 * Helper method for log out
	 */
	public static void signout() {
		if (VerizonGalleryProvider.getCloudAPIMagager() != null) {
			VerizonGalleryProvider.getCloudAPIMagager().logout(
					PurpleRainApp.getLastInstance().getBaseContext());
			// Dropping the client makes the next getCloudAPIMagager call build a new one.
			VerizonGalleryProvider.mCloudAPIManager = null;
		}
	}

	/**
	 * Returns the file's SHA-256 hash from HashUtils, or an empty string after logging any
	 * failure, such as a missing file.
	 */
	public static String checkSHA256Checksum(String path) {

		try {
			return HashUtils.getFileHash(path, "SHA-256");
		} catch (Exception e) {
			ErrorLog.error(e.toString());
			return "";
		}
	}

}
