/*
 * Lets a photo picker browse the user's OneDrive folders. It signs in through one OneDrive client
 * shared by all instances, lists a folder's children page by page, and turns subfolders into Album
 * objects and JPEG (and optionally PNG) files into Photo objects. It caches them per album and
 * pushes them to a weakly held receiver. enumPhotos answers from the cache when it can; otherwise
 * it marks the album as in progress and calls pageEnum. GetItemCallBackTask then handles the first
 * page, and each later page goes through getItemListCallback and GetItemListTask until no next
 * page remains. Login works in steps: didLogin first builds the client, and a later call tries a
 * silent login, with results reported through mAuthListener.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.onedrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.logger.LoggerLevel;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OneDriveGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "OneDriveGalleryProvider";

	/**
	 * Used both as the SharedPreferences file name and as the boolean key inside it that holds the
	 * signed-in flag.
	 */
	public static final String kOneDrivePrefName = "onedrive--pref";

    //EXPAND OPTIONS
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_PAGE = "thumbnails";

    //AUTHENTICATION COMPONENTS
    private static final String[] ACCESS_SCOPES_ARRAY = {"onedrive.readwrite", "onedrive.appfolder"};
    /**
     * Read from app resources when the class initializes; every MSAAuthenticator created here
     * returns this id together with ACCESS_SCOPES_ARRAY.
     */
    public static final String CLIENT_ID = AppResources.getString(R.string.onedrive_app_id);

	// The path to the user's live root
	public static final String LIVE_ROOT_PATH = "root";

	//KEYS
	public static final String ITEM_DOWNLOAD_URL_KEY = "@content.downloadUrl";

	//VARIABLES
	private Activity mActivity;
	/**
	 * Static, so all provider instances share it. saveInfo sets it, and didLogin resets it to
	 * false whenever no client exists.
	 */
	private static boolean mLoggedIn = false;
	/**
	 * Holds the one client for the whole process. It is set only when a build succeeds and cleared
	 * only when a logout through that client succeeds.
	 */
	private static final AtomicReference<IOneDriveClient> mOneDriveClient = new AtomicReference<IOneDriveClient>();

    /**
     * When null or empty, _getRootPath falls back to LIVE_ROOT_PATH, so the root album id becomes
     * "root".
     */
    private String actuallyParentID;

    private SelectPhotoActivity mParentActiviy;

	/**
	 * Held weakly so the provider does not keep the fragment alive. release nulls it, which is why
	 * each use checks both the reference and get().
	 */
	private WeakReference<IGalleryReceiver> receiver;

	/**
	 * Holds folders found while listing and the albums that were themselves listed; enumPhotos
	 * only replays subfolders when the listed album is present here.
	 */
	private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>(); // first:alubn id - second:album info
	/**
	 * The inner LinkedHashMap keeps photos in the order they were received, so a cached replay
	 * sends them in listing order.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();//first: album id - second:first: photo id , second: photo
	/**
	 * Album ids whose listing is running. enumPhotos adds an id; it is removed after the page with
	 * no next page, on a failed request, or when no client exists. While an id is present,
	 * enumPhotos starts no second listing for it.
	 */
	private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

    /**
     * The fragment serves as the receiver, and its parentActivity is the activity used later to
     * build the client.
     */
    public OneDriveGalleryProvider(SelectPhotoFragmentBase activity) {
        if (cachedAlbums != null) {
            cachedAlbums.clear();
        }
        if (cachedPhotos != null) {
            cachedPhotos.clear();
        }
        if (searchingAlbumThread != null) {
            searchingAlbumThread.clear();
        }

		mActivity = activity.parentActivity;
		receiver = new WeakReference<IGalleryReceiver>(activity);
	}

    /**
     * Unknown or missing parents resolve to the root. For example, if parentID is "abc" and "abc"
     * is not cached, a fresh root album is built, and the cached root instance replaces it when
     * one exists, since that instance carries count and _hasPhotos.
     */
    public Album getParentAlbum(Album album) {
        if (album == null) {
            return null;
        }

        if (album.parentID == null || album.parentID.isEmpty()) {
            return getRootAlbum();
        }

        Album parent = cachedAlbums.get(album.parentID);
        if (parent == null) {
            parent = getRootAlbum();
            if (cachedAlbums.get(parent.id) != null) {
                parent = cachedAlbums.get(parent.id);
            }
        }

        return parent;
    }

    @Override
	public boolean enumAlbums() {
		return false;
	}

    @Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

    @Override
	public Album getRootAlbum() {
		Album a = new Album();
        a.name = _getRootPath();
        a.id = _getRootPath();
		return a;
	}

    @Override
	public boolean didLogin() {
		if (mOneDriveClient.get() == null) {
			mLoggedIn = false;
			getOrCreateOneDriveClient();
		} else if ((null != mOneDriveClient.get()) && !mLoggedIn) {
			_doLogin();
		}
		return mLoggedIn;
	}
	
	public void setParentActivity(SelectPhotoActivity activity) {
		mParentActiviy = activity;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public synchronized boolean enumPhotos(Album album, boolean forceRefresh) {
		boolean existing = false;
		if (receiver == null || album == null) {
			return existing;
		}

        // A listing for this album is already running; the receiver gets finishGotAlbum(null) and
        // no request is made.
        if (searchingAlbumThread.contains(album.id)) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            return existing;
        }

        if (!forceRefresh) {
			if (cachedAlbums != null) {
				Iterator<String> iter = cachedAlbums.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					Album l = cachedAlbums.get(key);
					// Keeps only cached albums whose parentID matches this album's id, ignoring
					// case. Children of the root carry parentID "root", so they match the root
					// album.
					if (l == null || l.parentID == null || l.parentID.compareToIgnoreCase(album.id) != 0)
						continue;
					if (receiver != null) {
	                    // Subfolders are sent only when the album itself was cached, which the
	                    // tasks do after listing it.
	                    if (cachedAlbums.containsKey(album.id)) {
	                        if (receiver != null && receiver.get() != null) {
	                            receiver.get().gotPhoto(album, l);
	                        }
	                    }

						if (!existing && cachedAlbums.containsKey(album.id))
							existing = true;
					}
				}
			}

			if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
				Iterator<String> iterP = cachedPhotos.get(album.id).keySet().iterator();
				while (iterP.hasNext()) {
					String key = iterP.next();
					Photo photo = cachedPhotos.get(album.id).get(key);
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(album, photo);
					}
					if (!existing)
						existing = true;
				}

				// The cached map is empty and no subfolder was sent; gotPhoto(null, null) tells
				// the receiver the album is empty.
				if (!existing) {
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(null, null);
					}
				}
				else {
					if (receiver != null && receiver.get() != null) {
						// gotPhoto with a null photo, followed by finishGotAlbum, marks the end of
						// the replay.
						receiver.get().gotPhoto(album, null);
						receiver.get().finishGotAlbum(album);
					}
				}
				return true;
			}
		}

		// If cached subfolders were sent but no photo entry exists, existing is true, so no
		// listing starts and false is returned.
		if (!existing) {
			searchingAlbumThread.add(album.id);

			if (receiver != null && receiver.get() != null) {
				// The receiver is told before the request goes out; the listed items then arrive
				// through the task's progress updates.
				receiver.get().finishGotAlbum(null);
			}
			pageEnum(album, album.id);
		}
		return false;
	}
	
	@Override
	public void pageFinished(String inUrl) {
	}
	
	@Override
	public String getLoginURL() {
		return null;
	}
	
	@Override
	public void release() {
        // Only instance references are dropped. The static client and login flag stay, and
        // callbacks still in flight skip the receiver once it is null.
        super.release();

		receiver = null;
        mParentActiviy = null;
		mActivity = null;
	}
	
	/**
	 * Later pages are copied into a list and processed by GetItemListTask. A failure clears the
	 * album's in-progress mark and is logged.
	 */
	private DefaultCallback<IItemCollectionPage> getItemListCallback(Album parent, String pageId) {
		// pageId is the album id, the same key used in searchingAlbumThread, so a failure can
		// clear the mark.
		return new DefaultCallback<IItemCollectionPage>(parent, pageId) {
			@Override
			public void success(IItemCollectionPage result) {
				ArrayList<Item> items = new ArrayList<Item>();
				// Copies the current page so GetItemListTask works on its own list while still
				// holding the page object for next-page lookups.
				items.addAll(result.getCurrentPage());
				GetItemListTask task = new GetItemListTask(parent, pageId, result, items);
				task.execute(mAlbum);
			}

			@Override
			public void failure(ClientException ex) {
                // Takes the provider's lock, the same one that enumPhotos and both tasks hold
                // while they touch searchingAlbumThread.
                synchronized (OneDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(pageId);
                }
                if (ex != null && ex.getMessage() != null) {
                    DebugLog.e(getClass().getSimpleName(), ex.getCause() + " " + ex.getMessage());
                }
			}
		};
	}

    /**
     * Returns the SHA-1 from the item's file facet, or null for items without a file facet or
     * without hashes.
     */
    private String getFileHash(Item item) {
        if (item.file == null) {
            return null;
        }

        if (item.file.hashes == null) {
            return null;
        }

        return item.file.hashes.sha1Hash;
    }

	private DefaultCallback<IItemCollectionPage> getItemCallback(Album parent, String pageId) {
		// Handles only the first page of a listing. Later pages use getItemListCallback, chained
		// from GetItemCallBackTask.onPostExecute.
		return new DefaultCallback<IItemCollectionPage>(parent, pageId) {
			@Override
			public void success(IItemCollectionPage result) {
				GetItemCallBackTask task = new GetItemCallBackTask(parent, result, pageId);
				task.execute(mAlbum);
			}

			@Override
			public void failure(ClientException ex) {
                synchronized (OneDriveGalleryProvider.this) {
                    searchingAlbumThread.remove(pageId);
                }
                // A failure with a message reaches the receiver as loginFailed.
                _resumeSelectPhotoFragment(ex.getMessage());
			}
		};
	}
	
	/**
	 * Converts the first page in the background under the provider lock. It sends each album and
	 * photo to the receiver on the UI thread through progress updates, then requests the next page
	 * when one exists.
	 */
	private class GetItemCallBackTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
		private IItemCollectionPage mResultItem;
		private Album mLocalAlbum;
		private String mAlbumId;

        public GetItemCallBackTask(Album localAlbum, IItemCollectionPage result, String albumId) {
			mLocalAlbum = localAlbum;
			mResultItem = result;
			mAlbumId = albumId;
		}
	
		@Override
		protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null) {
                // Each publishProgress call carries one item, so only values[0] is read.
                receiver.get().gotPhoto(mLocalAlbum, values[0]);
            }
		}
	
		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			// null means the page was missing or held no usable folder or photo. Otherwise
			// finishGotAlbum fires after this first page even when more pages follow.
			if (null == result) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
			} else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mLocalAlbum);
                }
			}
	
			// Later pages go through getItemListCallback, and their items are appended to the same
			// cached album.
			if (null != mResultItem.getNextPage()) {
				DefaultCallback<IItemCollectionPage> getListCallback = getItemListCallback(mLocalAlbum, mAlbumId);
				mResultItem.getNextPage().buildRequest().get(getListCallback);
			}
			super.onPostExecute(result);
		}

        @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@SuppressLint("DefaultLocale")
		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
		synchronized (OneDriveGalleryProvider.this) {
			Album album = params[0];
			String albumId = album.id;
			
			ArrayList<Photo> photos = new ArrayList<Photo>();
			List<Album> albums = new ArrayList<Album>();
	
			if (cachedAlbums == null) {
				cachedAlbums = new HashMap<String, Album>();
			}

			if (null == mResultItem || mResultItem.getCurrentPage() == null) {
				return null;
			}

			for (Item childItem : mResultItem.getCurrentPage()) {
				// Items with a folder facet become albums, items with a file facet become photos,
				// and items with neither are skipped.
				if (childItem.folder != null) {//album
					try {
						Album child = new Album();
						child.from = Source.OneDrive;
						child.id = childItem.id;
						child.path = "folder.jpg";
						child.thumbPath = "folder.jpg";
						child.name = childItem.name;
						child.count = childItem.folder.childCount;

                        // Children listed from the root get the literal "root" as parentID so that
                        // they match the root album's id in enumPhotos and getParentAlbum.
                        if (album.id.equalsIgnoreCase(LIVE_ROOT_PATH)) {
                            child.parentID = LIVE_ROOT_PATH;
                        } else {
                            child.parentID = childItem.parentReference.id;
                        }

						// An album already cached is sent as its cached object, so state on it is
						// kept and fresh name or count values are not applied.
						if (!cachedAlbums.containsKey(child.id)) {
							if (!albums.contains(child)) {
								albums.add(child);
							}
							cachedAlbums.put(child.id, child);
						} else {
							albums.add(cachedAlbums.get(child.id));
						}
					} catch (Exception ex) {
						ErrorLog.error(ex.toString());
					}
				} else if (childItem.file != null) { //photo
					Photo photo = new Photo();
					photo.from = Source.OneDrive;
                    photo.id = childItem.id;
                    photo.name = childItem.name;

                    if (childItem.createdDateTime != null) {
                        photo.timestamp = childItem.createdDateTime.getTimeInMillis();
                    }

                    // The byte size is stored as text; a 2048-byte file gives "2048".
                    photo.size = ""+childItem.size;
                    photo.checkSum = getFileHash(childItem);

                    if (childItem.image != null) {
                        if (childItem.image.width != null && childItem.image.width > 0) {
                            photo.width = childItem.image.width;
                        }

                        if (childItem.image.height != null && childItem.image.height > 0) {
                            photo.height = childItem.image.height;
                        }
                    }

					try {
						boolean match = false;
						// Matches on the MIME type suffix. "image/jpeg" passes, "image/png" passes
						// only when PNG is allowed, and "image/gif" is dropped.
						if (isNoPNG()) {
							if (childItem.file.mimeType.toLowerCase().endsWith("jpg") || childItem.file.mimeType.toLowerCase().endsWith("jpeg")) {
								match = true;
							}
						} else {
							if (childItem.file.mimeType.toLowerCase().endsWith("jpg") || childItem.file.mimeType.toLowerCase().endsWith("jpeg") || childItem.file.mimeType.toLowerCase().endsWith("png")) {
								match = true;
							}
						}

						if (match) {
							try {
								// The download URL is not a typed field, so it is read from the
								// raw JSON; optString yields "" when the key is absent.
								JSONObject obj = new JSONObject(childItem.getRawObject().toString());
								photo.path = obj.optString(ITEM_DOWNLOAD_URL_KEY);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// A file is listed only when it has at least one thumbnail set; files
							// without thumbnails are never added to photos.
							if (childItem.thumbnails != null) {
								List<ThumbnailSet> thumbs = childItem.thumbnails.getCurrentPage();
								if (thumbs != null && thumbs.size() > 0) {
									// Uses the last thumbnail set, and its large URL serves as
									// both the low-resolution path and the thumbnail.
									ThumbnailSet thumbnail = thumbs.get(thumbs.size()-1);
									if (null != thumbnail) {
										photo.lowResPath = thumbnail.large.url;
                                        photo.thumbPath = thumbnail.large.url;
                                    }

                                    if (!photos.contains(photo)) {
										photos.add(photo);
									}
								}
							}
							// For PNG files the low-resolution path is switched to the full
							// download URL. The photo is already in the list, so the change shows
							// up in what is published.
							if (!isNoPNG()) {//allow png
								if (childItem.file.mimeType.toLowerCase().endsWith("png")) {
									photo.lowResPath = photo.path;
								}
							}
						}
					} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
	
				// For the root, the id is removed and added again, so one occurrence moves to the
				// end of the in-progress list. Whether it is cleared is decided later by the
				// next-page check.
				if (album.id.compareToIgnoreCase(LIVE_ROOT_PATH) == 0) {
				    cachedAlbums.put(album.id, album);
				    if (null != mResultItem.getCurrentPage() && mResultItem.getCurrentPage().size() > 0) {
						if (null != mResultItem.getCurrentPage().get(0) && null != mResultItem.getCurrentPage().get(0).parentReference) {
							searchingAlbumThread.remove(album.id);
							searchingAlbumThread.add(album.id);
						}
					}
				}

				// Caching the listed album lets a later enumPhotos call replay its subfolders.
				cachedAlbums.put(album.id, album);

				// Albums are published before photos, so the receiver sees subfolders first.
				for (int i = 0; i < albums.size(); i++) {
					if (receiver != null) {
						publishProgress(albums.get(i));
					}
				}
	
				// Keyed by id; a repeated id overwrites the earlier photo but keeps its first
				// position.
				LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();
				for (int i = 0; i < photos.size(); i++) {
					try {
						photoMap.put(photos.get(i).id, photos.get(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			for (int i = 0; i < photos.size(); i++) {
				publishProgress(photos.get(i));
			}
			if (photos.size() > 0) {
				mLocalAlbum._hasPhotos = true;
			}
			// The first page replaces any cached map, so a forced refresh starts a fresh photo
			// set. The count is the number of photos on this page.
			cachedPhotos.put(album.id, photoMap);
			album.count = photoMap.size();
	
			// An empty page clears the in-progress mark only when no further page exists, because
			// the chained request still belongs to this listing.
			if (photos.size() == 0 && albums.size() == 0) {
				if (mResultItem.getNextPage() == null) {
					searchingAlbumThread.remove(album.id);
				}
				return null;
			}

			// After the last page the mark is cleared, and enumPhotos may list this album again.
			if (mResultItem.getNextPage() == null) {
				searchingAlbumThread.remove(album.id);
			}
		return photos;
		}
	}
	}
	
	/**
	 * Handles each page after the first. Conversion matches GetItemCallBackTask except that photos
	 * are appended to the cached map, and there is no root re-marking and no PNG path switch.
	 */
	private class GetItemListTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
		private ArrayList<Item> mResultItems;
		private IItemCollectionPage mItems;
		private Album mLocalAlbum;
		private String mAlbumId;
	
		public GetItemListTask(Album localAlbum, String albumId, IItemCollectionPage items, ArrayList<Item> resultItems) {
			mLocalAlbum = localAlbum;
			mAlbumId = albumId;
			mItems = items;
			mResultItems = resultItems;
		}
	
		@Override
		protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mLocalAlbum, values[0]);
            }
		}
	
		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			// Each page requests the next one. Only the last page calls finishGotAlbum, so a
			// multi-page listing reports finishGotAlbum after the first page and again after the
			// last.
			if (null != mItems.getNextPage()) {
                DefaultCallback<IItemCollectionPage> getItemCallback = getItemListCallback(mLocalAlbum, mAlbumId);
                mItems.getNextPage().buildRequest().get(getItemCallback);
            } else if (receiver != null && receiver.get() != null) {
				receiver.get().finishGotAlbum(mLocalAlbum);
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@SuppressLint("DefaultLocale")
		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
		synchronized (OneDriveGalleryProvider.this) {
			Album album = params[0];
			ArrayList<Photo> photos = new ArrayList<Photo>();
			List<Album> albums = new ArrayList<Album>();
	
			if (cachedAlbums == null) {
				cachedAlbums = new HashMap<String, Album>();
			}

			if (null == mResultItems || mResultItems.size() < 0) {
				return null;
			}

			for (Item childItem : mResultItems) {
				if (childItem.folder != null) {//album
					try {
						Album child = new Album();
						child.from = Source.OneDrive;
                        child.id = childItem.id;
                        child.path = "folder.jpg";
                        child.thumbPath = "folder.jpg";
                        child.name = childItem.name;
                        child.count = childItem.folder.childCount;

                        if (album.id.equalsIgnoreCase(LIVE_ROOT_PATH)) {
                            child.parentID = LIVE_ROOT_PATH;
						} else {
							child.parentID = childItem.parentReference.id;
						}
						if (!cachedAlbums.containsKey(child.id)) {
							if (!albums.contains(child)) {
								albums.add(child);
							}
							cachedAlbums.put(child.id, child);
						} else {
							albums.add(cachedAlbums.get(child.id));
						}
					} catch (Exception ex) {
						ErrorLog.error(ex.toString());
					}
				} else if (childItem.file != null) { //photo
					Photo photo = new Photo();
					photo.from = Source.OneDrive;
                    photo.id = childItem.id;
                    photo.name = childItem.name;

                    if (childItem.createdDateTime != null) {
                        photo.timestamp = childItem.createdDateTime.getTimeInMillis();
                    }

                    photo.size = ""+childItem.size;
                    photo.checkSum = getFileHash(childItem);

                    if (childItem.image != null) {
                        if (childItem.image.width != null && childItem.image.width > 0) {
                            photo.width = childItem.image.width;
                        }

                        if (childItem.image.height != null && childItem.image.height > 0) {
                            photo.height = childItem.image.height;
                        }
                    }

					// only JPEG files (and PNG files when allowed) are listed
					try {
						boolean match = false;
						String lowerCaseName = childItem.file.mimeType.toLowerCase();
							if (isNoPNG()) {
							if (lowerCaseName.endsWith("jpg") || lowerCaseName.endsWith("jpeg")) {
								match = true;
								}
							}
							else {
							if (lowerCaseName.endsWith("jpg") || lowerCaseName.endsWith("jpeg") || lowerCaseName.endsWith("png")) {
									match = true;
								}
							}
							
							if (match) {
						    try {
								JSONObject obj = new JSONObject(childItem.getRawObject().toString());
								photo.path = obj.optString(ITEM_DOWNLOAD_URL_KEY);
					    	}
						    catch (Exception ex) {
								ex.printStackTrace();
					    	}
							
						    // Unlike the first-page task, this reads getCurrentPage().size()
						    // directly when checking for thumbnails.
						    if (childItem.thumbnails != null && childItem.thumbnails.getCurrentPage().size() > 0) {
                                List<ThumbnailSet> thumbs = childItem.thumbnails.getCurrentPage();
                                ThumbnailSet thumbnail = thumbs.get(thumbs.size() - 1);
                                if (null != thumbnail) {
                                    photo.lowResPath = thumbnail.large.url;
                                    photo.thumbPath = thumbnail.large.url;
                                }

                                if (!photos.contains(photo)) {
                                    photos.add(photo);
                                }
							}
						}
					} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
	
				// Ensures the listed album is cached even when only later pages reached this task.
				cachedAlbums.put(album.id, album);
	
				for (int i = 0; i < albums.size(); i++) {
					if (receiver != null) {
						publishProgress(albums.get(i));
					}
				}
	
				LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();
				for (int i = 0; i < photos.size(); i++) {
					try {
						photoMap.put(photos.get(i).id, photos.get(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			for (int i = 0; i < photos.size(); i++) {
				publishProgress(photos.get(i));
			}
			if (photos.size() > 0) {
				mLocalAlbum._hasPhotos = true;
			}
			// Merges into the first page's map. For example, 200 cached photos plus 50 new ids
			// give a count of 250, while a repeated id replaces its entry without raising the
			// count.
			if (cachedPhotos.containsKey(album.id)) {
				cachedPhotos.get(album.id).putAll(photoMap);
			} else {
				cachedPhotos.put(album.id, photoMap);
			}
			album.count = cachedPhotos.get(album.id).size();
	
			if (photos.size() == 0 && albums.size() == 0) {
				if (mItems.getNextPage() == null) {
					searchingAlbumThread.remove(album.id);
				}
				return null;
			}

			if (mItems.getNextPage() == null) {
				searchingAlbumThread.remove(album.id);
			}
		return photos;
		}
	}
	}
	
	/**
	 * Removes the in-progress mark when no client is available yet, for example while the build is
	 * still pending. Otherwise it requests the children of albumId with thumbnails expanded, which
	 * both tasks need in order to list any photo.
	 */
	private void pageEnum(Album album, String albumId) {
	    if (getOrCreateOneDriveClient() == null) {
			searchingAlbumThread.remove(albumId);
			return;
		}

        DefaultCallback<IItemCollectionPage> getItemByPathCallback = getItemCallback(album, albumId);
        getOrCreateOneDriveClient().getDrive().getItems(albumId).getChildren().buildRequest().expand(EXPAND_OPTIONS_FOR_CHILDREN_PAGE).get(getItemByPathCallback);
	}

    /**
     * A null argument means success and reaches the receiver as loginSuccess; any non-null text
     * reaches it as loginFailed.
     */
    private void _resumeSelectPhotoFragment(String exception) {
        if (receiver == null) {
            DebugLog.e(OneDriveGalleryProvider.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
            return;
        }

        if (null != exception && receiver != null) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().loginFailed();
            }
        } else {
            if (receiver != null && receiver.get() != null) {
                receiver.get().loginSuccess();
            }
        }
    }
	
	
	/**
	 * Success stores the logged-in flag before the receiver is told. Failure reports first and
	 * then signs out, which clears the stored flag only if that logout succeeds.
	 */
	private DefaultCallback<Void> mAuthListener = new DefaultCallback<Void>(null, null) {
		@Override
		public void success(Void result) {
			OneDriveGalleryProvider.saveInfo(true);
            _resumeSelectPhotoFragment(null);
		}

        @Override
		public void failure(ClientException ex) {
            _resumeSelectPhotoFragment(ex.getMessage());
            OneDriveGalleryProvider.signout();
		}
	};
	
	private String _getRootPath() {
        // Falls back to "root" when actuallyParentID is null or empty.
        return TextUtils.isEmpty(actuallyParentID) ? LIVE_ROOT_PATH : actuallyParentID;
	}
	
	/**
	 * With a client, it logs out through that client's authenticator and, on success, clears the
	 * client and the stored flag and deletes browser cookies. Without a client, it initializes a
	 * standalone authenticator with the same id and scopes, using a fresh config's executors, HTTP
	 * provider and logger, and does the same clean-up on success. On failure the stored flag is
	 * left unchanged.
	 */
	public static void signout() {
        if (mOneDriveClient.get() != null) {
            mOneDriveClient.get().getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void failure(ClientException ce) {
                    ce.printStackTrace();
                    DebugLog.e(TAG, "failure: " + ce.getMessage());
                }

                @Override
                public void success(Void result) {
                    mOneDriveClient.set(null);
                    saveInfo(false);
                    BrowserInfo.deleteAllCookies();
                }
            });
        } else {
            // no client yet: log out through a standalone authenticator
            MSAAuthenticator authenticator = new MSAAuthenticator() {
                @Override
                public String getClientId() {
                    return CLIENT_ID;
                }

                @Override
                public String[] getScopes() {
                    return ACCESS_SCOPES_ARRAY;
                }
            };
            IClientConfig config = createConfig();
            authenticator.init(config.getExecutors(), config.getHttpProvider(), FBYActivity.getLastPossibleActivity(), config.getLogger());
            authenticator.logout(new ICallback<Void>() {
                @Override
                public void success(Void result) {
                    DebugLog.d(TAG, "success: ");
                    saveInfo(false);
                    BrowserInfo.deleteAllCookies();
                }

                @Override
                public void failure(ClientException ex) {
                    DebugLog.d(TAG, "failure: " + ex);
                }
            });
        }
	}
	
	/**
	 * Sets the in-memory flag and persists it; commit writes synchronously before returning.
	 */
	public static void saveInfo(boolean status) {
		mLoggedIn = status;
		SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(OneDriveGalleryProvider.kOneDrivePrefName, 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(OneDriveGalleryProvider.kOneDrivePrefName, mLoggedIn);
		e.commit();
	}
	
	/**
	 * Reads the persisted flag, defaulting to false, which can differ from mLoggedIn in the
	 * current process.
	 */
	public static boolean readInfo() {
		SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(OneDriveGalleryProvider.kOneDrivePrefName, 0);
		return prefs.getBoolean(OneDriveGalleryProvider.kOneDrivePrefName, false);
	}

    public static boolean getSignStatus() {
        return readInfo();
    }
	
	public static IClientConfig createConfig() {
        // Each call builds a new authenticator carrying CLIENT_ID and ACCESS_SCOPES_ARRAY, and SDK
        // logging is set to debug.
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return CLIENT_ID;
            }

            @Override
            public String[] getScopes() {
                return ACCESS_SCOPES_ARRAY;
            }
        });
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }
		
	/**
	 * When no client exists it starts an asynchronous build and returns whatever the reference
	 * holds afterwards, which is null while that build is pending.
	 */
	private synchronized IOneDriveClient getOrCreateOneDriveClient() {
	    if (mOneDriveClient.get() == null) {
	        createOneDriveClient(mActivity, mAuthListener);
        }

        return mOneDriveClient.get();
    }

	public static IOneDriveClient getOneDriveClient() {
		return mOneDriveClient.get();
	}
	
	private void _doLogin() {
		try {
			// Does nothing without both a client and a parent activity, so didLogin keeps
			// returning false in that case.
			if (mOneDriveClient.get() == null || mParentActiviy == null) {
                return;
            }

			// The silent-login result goes to mAuthListener, so it is handled the same way as the
			// result of building the client.
			mOneDriveClient.get().getAuthenticator().loginSilent(new ICallback<IAccountInfo>() {
				@Override
				public void success(final IAccountInfo result) {
					if (mAuthListener != null) {
						mAuthListener.success(null);
					}
				}
	
				@Override
				public void failure(final ClientException e) {
					if (mAuthListener != null) {
						mAuthListener.failure(e);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the built client before notifying serviceCreated, so the listener's success path
	 * already sees it through getOneDriveClient.
	 */
	private synchronized void createOneDriveClient(Activity activity, final ICallback<Void> serviceCreated) {
		ICallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(null, null) {
			@Override
			public void success(final IOneDriveClient result) {
				mOneDriveClient.set(result);
				serviceCreated.success(null);
			}

			@Override
			public void failure(final ClientException e) {
                serviceCreated.failure(e);
			}
		};

		// loginAndBuildClient needs the activity to run the interactive sign-in before the client
		// is delivered to the callback.
		new OneDriveClient.Builder().fromConfig(createConfig()).loginAndBuildClient(activity, callback);
	}

}
