/*
 * Lists Google Drive folders and images for a photo picker, with a fixed root album and a "shared
 * with me" album. enumPhotos either starts a background MyTask or replays what earlier listings
 * cached. MyTask pages through the Drive file listing and fills cachedAlbums with folders and
 * cachedPhotos with images keyed by parent id, then publishes the requested album's children to
 * the receiver. searchingAlbumThread records album ids already requested, and every access to it
 * and to both caches is synchronized on cachedAlbums. A failed listing signs out and asks the
 * receiver to log in again; a declined resolution request reports loginFailed.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.alnoro.jallator.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleDriveGalleryProvider extends GoogleGalleryProvider {

	private static final String TAG = "GoogleDriveGalleryProvider";
	/**
	 * Id of the shared album; when a listing is for this id, the Drive query filters with
	 * sharedWithMe instead of by parent folder.
	 */
	private static final String GOOGLE_DRIVE_SHARED_WITH_ME = "sharedWithMe";
	
    /**
     * Fixed root album whose id "root" is also the default parent given to listed items.
     */
    private Album mRootAlbum = new Album();
    private Album mSharedAlbum = new Album();
    public final static String GOOGLE_DRIVE_ROOT = "root";
    
    /**
     * Of these request codes, only REQUEST_CODE_RESOLUTION is acted on in onActivityResult.
     */
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    public static final int REQUEST_CODE_CREATOR = 2;
    public static final int REQUEST_CODE_RESOLUTION = 3;
    
    private Activity mContext;
    /**
     * Refreshed from the GoogleAPIProvider singleton on each enumPhotos call; doInBackground
     * queries through its mService.
     */
    GoogleAPIProvider.GoogleDriveService googleDriveService = null;
    
    /**
     * Parent folder id to that folder's photos keyed by photo id; LinkedHashMap keeps listing
     * order, so a cache replay delivers photos in the order Drive returned them.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    /**
     * Folder albums keyed by folder id; the map is also the lock guarding both caches and
     * searchingAlbumThread.
     */
    private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();
    
    /**
     * An id stays here after its listing succeeds and is removed only when the task fails, so
     * later non-forced calls for it are served from the caches.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>(); 
    
	public GoogleDriveGalleryProvider(SelectPhotoFragmentBase caller) {
		super(caller);
		mRootAlbum.name = GOOGLE_DRIVE_ROOT;
		mRootAlbum.id = GOOGLE_DRIVE_ROOT;
		
		mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
		mSharedAlbum.id = GOOGLE_DRIVE_SHARED_WITH_ME;
		mSharedAlbum.path = "folder.jpg";
		mSharedAlbum.thumbPath = "folder.jpg";
		mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
		mSharedAlbum.from = Source.GoogleDrive;
		
		// Parenting the shared album to root lets it be published as a child when root is listed.
		mSharedAlbum.parentID = GOOGLE_DRIVE_ROOT;
		// This resource string is the shared album's final name, replacing the id-valued name set
		// above.
		mSharedAlbum.name =  PurpleRainApp.getLastInstance().getString(R.string.TITLE_GD_SHARED_WITH_ME);
		
		mContext = caller.parentActivity;
		mRootAlbum.from = Source.GoogleDrive;
		googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // Any result other than RESULT_OK counts as a failed login; success needs no
                // action here.
                if (resultCode != Activity.RESULT_OK && receiver != null && receiver.get() != null) {
                	receiver.get().loginFailed();
                }
                break;
        }
    }
	
	@Override
	public Album getRootAlbum() {
		return mRootAlbum;
	}

	@Override
	public boolean enumAlbums() {
		// Folders are delivered through enumPhotos as albums passed to gotPhoto, so album
		// enumeration reports false.
		return false;
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

	@Override
	public boolean enumPhotos(Album album, boolean bForceRequest) {
	    // Returns true only when cached photos were replayed; starting a task, or replaying only
	    // folders, returns false.
	    if (receiver != null && album!= null) {
	    	googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
	        synchronized (cachedAlbums) {
	        // A new listing starts when forced or when the id was never requested; otherwise
	        // cached data is replayed.
	        if (bForceRequest || !searchingAlbumThread.contains(album.id) ) {
	        	if (!searchingAlbumThread.contains(album.id)) {
	        		searchingAlbumThread.add(album.id);
	        	}
	        	if (bForceRequest) {
	        		// Forcing drops this album's cached photos and every cached folder parented to
	        		// it, so the new listing rebuilds them; Iterator.remove avoids a
	        		// ConcurrentModificationException.
	        		cachedPhotos.remove(album.id);
	        		Iterator<Album> cached = cachedAlbums.values().iterator();
	        		while (cached.hasNext()) {
	        			Album c = cached.next();
	        			if (c.parentID != null && c.parentID.equals(album.id)) {
	        				cached.remove();
	        			}
	        		}
	        	}
				if (receiver != null && receiver.get() != null) {
					// The receiver is told finishGotAlbum(null) before the task begins delivering
					// items.
					receiver.get().finishGotAlbum(null);
				}
	        	new MyTask(album).execute(album);
	        } else {
        		// Replay order is child folders first, then photos.
        		boolean bHasData = false;
	        	if (cachedAlbums != null) {
	        		for (String key: cachedAlbums.keySet()) {
	        			Album a = cachedAlbums.get(key);
	        			// Parent ids are matched here case-insensitively, unlike the exact equals
	        			// used when the task publishes.
	        			if (a != null && a.parentID != null && a.parentID.compareToIgnoreCase(album.id) == 0) {
		                    if (receiver != null && receiver.get() != null) {
		                    	receiver.get().gotPhoto(album, a);
		                    	bHasData = true;
		            	    }
	        			}
	        		}
	        	}
	        	boolean fromPhotoCache = cachedPhotos != null && cachedPhotos.containsKey(album.id);
	        	if (fromPhotoCache) {
	                Iterator<String> iterator = cachedPhotos.get(album.id).keySet().iterator();
	                while (iterator.hasNext()) {
	        	        if (receiver != null && receiver.get() != null) {
	        	        	receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(iterator.next()));
	        	        }
	                    bHasData = true;
	                }
	        	}
	        	// With nothing cached, for example while the first listing is still running, the
	        	// receiver gets gotPhoto(null, null) and finishGotAlbum(null); otherwise
	        	// gotPhoto(album, null) then finishGotAlbum(album).
	        	if (!bHasData) {
	    	        if (receiver != null && receiver.get() != null) {
	    	        	receiver.get().gotPhoto(null, null);
	    	        	receiver.get().finishGotAlbum(null);
	    	        	
	    	        }
	        	} else {
	    	        if (receiver != null && receiver.get() != null) {
	    	        	receiver.get().gotPhoto(album, null);
	    	        	receiver.get().finishGotAlbum(album);
	    	        }
	        	}
	        	// if has cached data, return directly
	        	if (fromPhotoCache) {
	        		return true;
	        	}
	        }
	        }
	    }
		return false;
	}
	
	// thread loading album
	private class MyTask extends AsyncTask<Album, Photo, Boolean> {
		private Album mAlbum;
		public MyTask(Album a) {
			mAlbum = a;
		}
	    @Override
	    protected void onProgressUpdate(Photo... values) {
	        if (receiver != null) {
	            if (receiver != null && receiver.get() != null) {
		        	receiver.get().gotPhoto(mAlbum, values[0]);
	            }
	        }
	    }
	    /**
	     * Posted with a 100 ms delay to the main queue: signs out of Drive, then asks the receiver
	     * to log in again.
	     */
	    private void relogin() {
    		PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
				@Override
				public void run() {
					if (googleDriveService != null) {
						googleDriveService.signout();
					}
					if (receiver != null && receiver.get() != null) {
		    			receiver.get().relogin();
					}
				}
    		}, 100);
    	}
	    @Override
	    protected void onPostExecute(Boolean b) {
	    	if (receiver != null) {
		        // A false result means the listing threw; true with nothing published gives
		        // gotPhoto(null, null), otherwise finishGotAlbum.
		        if (!b) {
		        	relogin();
		        } else if (!mAlbum._hasPhotos) {
	    	        if (receiver != null && receiver.get() != null) {
	    	        	receiver.get().gotPhoto(null, null);
	    	        }
		        } else {
    	        	if (receiver != null && receiver.get() != null) {
    		        	receiver.get().finishGotAlbum(mAlbum);
    	        	}
		        }
	    	}
	    	super.onPostExecute(b);
	    }
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	    @Override
	    protected Boolean doInBackground(Album... albums) {
	    	Album album = albums[0];
	    	try {
	    	    Drive.Files.List query = null;
	    	    try {
		    	    query = googleDriveService.mService.files().list();
		    	    // JPEG and folders are always queried; PNG is added unless isNoPNG() is true.
		    	    if (album.id.equals(mSharedAlbum.id)) {
		    	    	if (isNoPNG()) {
		    	    		query.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg') and " + "sharedWithMe");
		    	    	} else {
		    	    		query.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and " + "sharedWithMe");
		    	    	}
		    	    } else {
			    	    if (isNoPNG()) {
			    	    	query.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg') and '" + album.id +  "' in parents");
			    	    } else {
			    	    	query.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and '" + album.id +  "' in parents");
			    	    }
		    	    }
		    	    // Restricts the response to the fields read below plus nextPageToken, which
		    	    // drives paging.
		    	    query.setFields("kind,nextPageToken,files(kind,id,name,mimeType,parents,webViewLink,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height))");
		    	    // Each page's next token is set on the query; the loop ends when the token is
		    	    // null or empty.
		    	    do {
		    	        FileList files = query.execute();
		
		    	        for (File file : files.getFiles()) {
		    	        	// The per-file catch means a bad entry, such as one without a mime
		    	        	// type, skips only that file.
		    	        	try {
		    		        	String thumbPath = null;
			    	        	String parentId = GOOGLE_DRIVE_ROOT;
			    	        	boolean isFolder = false;
		    	        		isFolder = file.getMimeType().equals("application/vnd.google-apps.folder");
		    	        		if (!isFolder) {
		    	        			Photo p = new Photo();
			    	        		p.from = Source.GoogleDrive;
			    	        		p.id = file.getId();
			    	        		p.name = file.getName();
			    	        		if (file.getCreatedTime() != null) {
			    	        			p.timestamp = file.getCreatedTime().getValue();
			    	        		}
			    	        		p.checkSum = file.getMd5Checksum();
			    	        		File.ImageMediaMetadata metadata = file.getImageMediaMetadata();
			    	        		if (metadata != null) {
			    	        			p.width = metadata.getWidth();
			    	        			p.height = metadata.getHeight();
			    	        		}
			    	        		p.size = String.valueOf(file.getSize());
									thumbPath = p.thumbPath = p.lowResPath = file.getThumbnailLink();
									// Images without a thumbnail link are skipped and never
									// cached.
									if (TextUtils.isEmpty(thumbPath)) {
										continue;
									}
									// Full-size path is the media download URL built from the file
									// id and the current user token.
									p.path = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", file.getId(),GoogleAPIProvider.getInstance().getUserToken());
									DebugLog.d("GoogleDrive:thumb", thumbPath + "");
									// the full path carries the access token, so only the file id is logged
									DebugLog.d("GoogleDrive:source", file.getId() + " ");
									
									if (thumbPath != null) {
										// Example: a link ending "=s220" has its last "s220"
										// replaced, giving a lowResPath ending "=s640"; other
										// links keep lowResPath equal to the thumbnail.
										if (thumbPath.endsWith("=s220")) {
											int index = thumbPath.lastIndexOf("s220");
											p.lowResPath = thumbPath.substring(0, index) + "s640";
										}
									}
									List<String> parentList = file.getParents();
									// The first parent id is used, but when listing root it is
									// forced to "root" so photos are cached under the key the root
									// album is looked up by; a parentless file in the shared
									// listing goes under the shared id.
									if (parentList != null && parentList.size() > 0) {
										parentId = parentList.get(0);
										if (album.id.equals(mRootAlbum.id)) {
											parentId = mRootAlbum.id;
										}
									} else if (album.id.equals(mSharedAlbum.id)) {
										parentId = mSharedAlbum.id;
									}
									LinkedHashMap<String, Photo> photos;
									synchronized (cachedAlbums) {
									if (cachedPhotos.containsKey(parentId)) {
										photos = cachedPhotos.get(parentId);
									} else {
										photos = new LinkedHashMap<String, Photo>();
										cachedPhotos.put(parentId, photos);
									}
									photos.put(p.id, p);
									}
		    	        		} else {
		    	        			Album a = new Album();
		    	        			a.id = file.getId();
		    	        			a.path = "folder.jpg";
		    	        			a.thumbPath = "folder.jpg";
		    	        			
		    	        			a.name = file.getName();
		    	        			a.from = Source.GoogleDrive;
									
									// Same parent rule as photos, except a parentless folder
									// outside the shared listing keeps a null parentID and is
									// therefore never published.
									List<String> parentList = file.getParents();
									if (parentList != null && parentList.size() > 0) {
										parentId = parentList.get(0);
										if (album.id.equals(mRootAlbum.id)) {
											a.parentID = mRootAlbum.id;
										} else {
											a.parentID = parentId;
										}
									} else if (album.id.equals(mSharedAlbum.id)) {
										a.parentID = mSharedAlbum.id;
									}
									synchronized (cachedAlbums) {
									// An already cached folder is kept; after a forced call its
									// entry was removed, so the fresh one goes in.
									if (!cachedAlbums.containsKey(a.id)) {
										cachedAlbums.put(a.id, a);
									}
									}
		    	        		}
		    	        	} catch (Exception e) {
		    	        		e.printStackTrace();
		    	        	}
		    	        }
		    	        
		    	        query.setPageToken(files.getNextPageToken());
		    	    } while (query.getPageToken() != null && query.getPageToken().length() > 0);

	        		synchronized (cachedAlbums) {
	        		if (cachedAlbums != null) {
		    	        // Caching the listed album lets getParentAlbum resolve children to it;
		    	        // listing root also caches the shared album so it is published below as
		    	        // root's child.
		    	        if (!cachedAlbums.containsKey(album.id)) {
		    	        	cachedAlbums.put(album.id, album);
		    	        }
		    	        if (album.id.equals(mRootAlbum.id)) {
		    	        	if (!cachedAlbums.containsKey(mSharedAlbum.id)) {
		    	        		cachedAlbums.put(mSharedAlbum.id, mSharedAlbum);
		    	        	}
		    	        }
	        			// Publishes every cached folder under this album; a forced call clears this
	        			// album's cached child folders and photos before listing.
	        			for (Album a: cachedAlbums.values()) {
	        				if (a.parentID != null) {
	        					if (a.parentID.equals(album.id)) {
					    	        publishProgress(a);
		        	        		if (!mAlbum._hasPhotos) {
			                        	mAlbum._hasPhotos = true;
		                        	}
					    	        
	        					}
	        				}
	        			}
	        		}
	    	        // Photos are published after folders, taken from the cache entry filed under
	    	        // this album's id.
	    	        if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
	    	            Iterator<String> iterator = cachedPhotos.get(album.id).keySet().iterator();
	    	            while (iterator.hasNext()) {
    			        	Photo p = cachedPhotos.get(album.id).get(iterator.next());
		    		        publishProgress(p);
    		        		if (!mAlbum._hasPhotos) {
		                    	mAlbum._hasPhotos = true;
	                    	}
    		        		
	    	            }
	    	        }
	    	        }
	    	        // True even when the folder is empty; onPostExecute then tells the receiver
	    	        // there was nothing.
	    	        return true;
	    
	    	    	} catch (UserRecoverableAuthIOException e) {
	    	    		// Removing the id lets the next enumPhotos retry; the false return makes
	    	    		// onPostExecute trigger relogin.
	    	    		synchronized (cachedAlbums) { searchingAlbumThread.remove(album.id); }
	    	    	} catch (IOException e) {
	    	    		e.printStackTrace();
	    	    		synchronized (cachedAlbums) { searchingAlbumThread.remove(album.id); }
	    	    	}

	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    		synchronized (cachedAlbums) { searchingAlbumThread.remove(album.id); }
	    	}
	    	return false;
	    }
	}

	@Override
	public void release() {
		// Tasks still running check receiver for null before each callback, so they stop notifying
		// once this is cleared.
		receiver = null;
		mContext = null;
	}
	
	public Album getParentAlbum(Album a) {
		// Example: for the shared album, parentID "root" returns the root album only after a root
		// listing cached it, otherwise null; a null parentID falls back to the root album.
		if (cachedAlbums != null && a.parentID != null ) {
			return cachedAlbums.get(a.parentID);
		}
		return getRootAlbum();
	}
}
