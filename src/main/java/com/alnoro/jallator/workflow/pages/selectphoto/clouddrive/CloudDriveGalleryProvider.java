/*
 * Lets a photo picker browse JPEG and PNG images stored in Amazon Cloud Drive. Login runs through
 * AmazonAuthorizationManager in this order: authorize, then fetch the profile, then request a
 * token. The token, the login flag and the account endpoints are kept in static fields and
 * mirrored in the "clouddrive_pref" preferences, so every instance and later app sessions share
 * them. Once updateLoginState has built the shared client, getRootAlbum resolves the root node and
 * enumPhotos pages through a folder's children in AsyncTasks. Those tasks fill per-instance album
 * and photo caches and stream the results to the weakly held IGalleryReceiver.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.clouddrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.amazon.clouddrive.auth.LoginWithAmazonAuthenticatedURLConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.analytics.HttpHelper;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to interact with Amazon Cloud Drive.
 */
public class CloudDriveGalleryProvider extends BaseGalleryProvider
{

	private static final String TAG = CloudDriveGalleryProvider.class.getSimpleName();
    /**
     * Resolved once when the class loads, and appended to JPEG thumbnail and low-resolution URLs.
     */
    private static final String AMAZON_CLOUD_DRIVE_APP_ID = AppResources.getString(R.string.amazon_clouddrive_app_id);
    /**
     * The same scopes are used for authorize, getToken and the client's connection factory, so a
     * token from any of these paths covers read access.
     */
    private static final String[] APP_SCOPES = new String[] {"profile", "clouddrive:read"};
	private static final String kCloudDrivePrefName = "clouddrive_pref";
	private static final String kLogFlag = "logflag";
	/**
	 * Also the JSON key read by CDEndPoint, so the stored flag and the endpoint response share one
	 * name.
	 */
	private static final String kCustomerExists = "customerExists";
	private static final String kMetaDataUrl = "url_metadata";
	private static final String kContentUrl = "url_content";
	private static final String kAuthzToken = "authztoken";
	/**
	 * Built lazily by getAmazonCloudDriveClientInstance and set back to null by reset; the
	 * background tasks read it directly and need it to be built first.
	 */
	private static AmazonCloudDriveClient sAmazonCloudDriveClient;
	/**
	 * Static and public, and replaced by several methods, so the last manager created is the one
	 * every later call uses.
	 */
	public static AmazonAuthorizationManager mAuthManager;
	/**
	 * In-memory login flag that lets didLogin return true without asking for a token again; the
	 * persisted kLogFlag only survives restarts.
	 */
	private static boolean mIsLoggedIn = false;
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 500;
	private static final Random random = new Random();
	/**
	 * Static and shared, but each public constructor overwrites it from preferences. An empty
	 * value is what makes getLoginURL start authorization.
	 */
	private static String authzToken = new String();
	public WeakReference<IGalleryReceiver> receiver;
	private WeakReference<SelectPhotoActivity> host;
	/**
	 * Set inside the HTTP error callback and read, then cleared, by the retry loop in
	 * updateUrlEndpoint.
	 */
	private boolean mNeedRetry = false;
	/**
	 * Parent album id mapped to its photos, keyed by photo id. LinkedHashMap keeps the listing
	 * order when photos are replayed from cache.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
	/**
	 * Folder id mapped to Album. Several blocks synchronize on this map because the background
	 * task and enumPhotos both iterate it.
	 */
	private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();
    /**
     * Ids of albums whose fetch has been started. enumPhotos uses it to choose between cache and
     * network, and EnumPhotosTask removes an id on failure.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();
    public Context mContext;
	/**
	 * Static, so every instance shares one root; release and reset clear it, and the next
	 * getRootAlbum then fetches it again.
	 */
	public static Album mRootAlbum;

	/**
	 * Holds the receiver weakly, so this provider does not keep the fragment reachable; all
	 * callbacks null-check it before use.
	 */
	private CloudDriveGalleryProvider(SelectPhotoFragmentBase aReceiver)
	{
		if (mContext == null) {
			mContext = PurpleRainApp.getLastInstance();
		}
		this.receiver = new WeakReference<IGalleryReceiver>(aReceiver);
	}

	private CDEndPoint mEndpoint;

	/**
	 * Restores the endpoints and token persisted by a previous session. If the stored token is
	 * non-empty, getLoginURL will not reauthorize.
	 */
	public CloudDriveGalleryProvider(SelectPhotoActivity aHost, SelectPhotoFragmentBase aReceiver)
	{
		this(aReceiver);
		host = new WeakReference<SelectPhotoActivity>(aHost);
		PreferenceStore pref = new PreferenceStore(kCloudDrivePrefName);
		mEndpoint = new CDEndPoint();
		mEndpoint.customerExists = pref.getBoolean(kCustomerExists, false);
		mEndpoint.contentUrl = pref.getString(kContentUrl, "");
		mEndpoint.metadataUrl = pref.getString(kMetaDataUrl, "");
		authzToken = pref.getString(kAuthzToken, "");
	}

	/**
	 * Returns true only when both the persisted flag and the in-memory flag are set. When only the
	 * persisted flag is set, it starts an asynchronous token refresh and returns false; the
	 * outcome arrives later through receiver.loginSuccess or loginFailed.
	 */
	@Override
	public boolean didLogin()
	{
		Context context = PurpleRainApp.getLastInstance();

        SharedPreferences sp = context.getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
        Boolean logflag = sp.getBoolean(kLogFlag, false);
        if (logflag) {
            if (mIsLoggedIn) {
                return true;
            }
            if (host != null && host.get() != null) {
                mAuthManager = new AmazonAuthorizationManager(host.get(), Bundle.EMPTY);
            }
            updateLoginState();
        }

        return false;
	}
	
	/**
	 * Refreshes the token and persists it with the login flag, but unlike updateLoginState it
	 * neither builds the client nor reports success. Only an empty token, or a failure, reaches
	 * the receiver.
	 */
	public void checkLoginStatus(){
		if(mAuthManager == null)
			return;
		try{
            mAuthManager.getToken(APP_SCOPES, new APIListener() {
                @Override
                public void onSuccess(Bundle bundle) {

                    try {
                        authzToken = bundle.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                        mIsLoggedIn = !TextUtils.isEmpty(authzToken);

                        int mode = Context.MODE_PRIVATE;
                        Context context = PurpleRainApp.getLastInstance();

                        SharedPreferences.Editor editor = context.getSharedPreferences(kCloudDrivePrefName, mode).edit();
                        editor.putString(kAuthzToken, authzToken);
                        editor.putBoolean(kLogFlag, mIsLoggedIn);
                        // commit writes synchronously, so the flag is on disk before the receiver
                        // is told about a failure.
                        editor.commit();


                        if (!mIsLoggedIn && host != null && host.get() != null) {
                            // The receiver is a UI fragment, so the callback is posted to the host
                            // activity's UI thread.
                            host.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (receiver != null && receiver.get() != null) {
                                        receiver.get().loginFailed();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while reading or storing the token counts as a failed
                        // login.
                        _loginFailed(null);
                    }
                }

                @Override
                public void onError(AuthError authError) {
                    _loginFailed(authError);
                }
            });
        } catch (Exception e) {
            _loginFailed(null);
        }
	}
	
	/**
	 * updateLogoutState already calls receiver.loginFailed on the current thread and resets
	 * mIsLoggedIn to false, so the posted block below then runs whenever the host is still alive.
	 */
	private void _loginFailed(AuthError authError) {
    	if (authError != null) {
    		DebugLog.e(TAG, "AuthError during updateLoginState", authError);
    	}
        updateLogoutState();
	    
        if(!mIsLoggedIn && host != null && host.get() != null){
	
            host.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(receiver != null && receiver.get() != null){
                        receiver.get().loginFailed();
                    }
                }
            });
        }	
	}

	/**
	 * Starts the Amazon authorization when no token is stored yet.
	 */
	@Override
	public String getLoginURL()
	{
		// Authorizes only when no token is held, and returns null in every case; the result comes
		// back asynchronously through AuthListener.
		if (TextUtils.isEmpty(authzToken)){
	    	try {
	    		if (host != null && host.get() != null) {
	    			mAuthManager = new AmazonAuthorizationManager(host.get(), Bundle.EMPTY);
	    		}
			} catch (IllegalArgumentException e) {
				DebugLog.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", e);
			}
	      if (mAuthManager != null) {
	    	  mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, new AuthListener());
	      }
	     
	      return null;
		}
	      
		return null;
	}

	/**
	 * This starts off the initial process to retrieve a root folder for Amazon
	 * Cloud Drive.
	 */
	@Override
	public Album getRootAlbum() {
		// Returns at once even on first use: the album's id stays null until GetRootAlbumTask has
		// run in the background.
		if (mRootAlbum != null) {
			DebugLog.d(TAG, "getRootAlbum--->already exist. id = " + mRootAlbum.id);
			return mRootAlbum;
		}

		mRootAlbum = new Album();
		mRootAlbum.from = Source.Amazon;
		
		new GetRootAlbumTask().execute();
		
		return mRootAlbum;
	}

	/**
	 * Returns parent album
	 */
	
	public Album getParentAlbum(Album myAlbum) {
		Album parentAlbum = null;
		
		// An album without a parent id is treated as a child of the root. A parent id that is not
		// cached yields null.
		if (cachedAlbums == null || myAlbum.parentID == null) {
			parentAlbum = getRootAlbum();
		} else {
			parentAlbum = cachedAlbums.get(myAlbum.parentID);
		}
		
		return parentAlbum;
	}

	@Override
	public boolean enumAlbums() {
		// Always false. Sub-folders are delivered through gotPhoto by enumPhotos instead.
		return false;
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

	/**
	 * Grabs the photos in the album.
	 */
	@Override
	public boolean enumPhotos(Album album, boolean useCache) {
		// The cache path runs only when useCache is false and a fetch for this id, compared
		// case-insensitively, was already started; otherwise a new EnumPhotosTask is started.
		// Returns true only on the null-id shortcut or when cached photos exist for the album.
		if (receiver == null || album == null) {
        	DebugLog.e(TAG, "enumPhotos--->album == null!");
			return false;
		}
		
        boolean flag = false;
		DebugLog.d(TAG, "enumPhotos");
			
        for (String sth : searchingAlbumThread) {
			if (sth != null && sth.compareToIgnoreCase(album.id) == 0) {
				flag = true;
				break;
			} else if (sth == null && album.id == null) {
				return true;
			}
       }
        
        if (!useCache && flag) {
            // We already have the photo cached.
        	boolean flagCache = false;
			if (cachedAlbums != null) {
        		synchronized (cachedAlbums) {
        		// Replays every cached folder whose parent is this album. Folders are passed to
        		// gotPhoto the same way photos are.
        		for (String id : cachedAlbums.keySet()) {
        			Album al = cachedAlbums.get(id);
        			if (al != null 
        					&& al.parentID != null 
        					&& al.parentID.compareToIgnoreCase(album.id) == 0) {
        				if (receiver != null && receiver.get() != null) {
        					receiver.get().gotPhoto(album, al);
                			flagCache = true;
        				}
        			}
        		}
        		}
        	}
        	// if cached material exists, render it first.
        	if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
        		Iterator iterator = cachedPhotos.get(album.id).keySet().iterator();
        		while (iterator.hasNext()) {
        			if (receiver != null && receiver.get() != null) {
        				receiver.get().gotPhoto(
    							album,
    							cachedPhotos.get(album.id).get(iterator.next())
    							);        				
        			}
			    	// A single replayed photo is enough to report the album as non-empty.
			    	if (!flagCache) {
			    		flagCache = true;
					}
				}
    			// Let people know enumPhotos have finished.
    			if (!flagCache) {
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
        		
        		return true;
    			
        	}
        	
        	// album and its sub-albums' cache are both null.
			if (!flagCache) {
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
		} else {
			// Fetch album list and photo list at background.
			searchingAlbumThread.add(album.id);
			if (receiver != null && receiver.get() != null) {
				// Called right away with null, before any data arrives; the task later calls
				// finishGotAlbum(mAlbum) if it succeeds.
				receiver.get().finishGotAlbum(null);
			}
			
	    	new EnumPhotosTask(album).execute(album);
		}
		return false;
	}

	@Override
	public void pageFinished(String url) {

	}

	/**
	 * Drops the root album and the references to the receiver and the host.
	 */
	@Override
	public void release() {
		// Clears only the shared root and the weak references; the caches stay with this instance,
		// and later callbacks are skipped by their null checks.
		super.release();

		mRootAlbum = null;
		this.receiver = null;
		this.host = null;
	}
	
	private void updateLoginState() {
    	// Needs mAuthManager to be set. In the success path, the endpoint request runs
    	// synchronously inside this callback, including any back-off sleeps.
    	mAuthManager.getToken(APP_SCOPES, new APIListener() {
			
			@Override
			public void onSuccess(Bundle bundle) {
				authzToken = bundle.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
				mIsLoggedIn = !TextUtils.isEmpty(authzToken);
				
				final PreferenceStore pref = new PreferenceStore(kCloudDrivePrefName);

				if (mIsLoggedIn) {
					// Both references are null after release, so a provider that has been released
					// does not build the client or report success.
					if (receiver != null && host != null) {

						sAmazonCloudDriveClient = getAmazonCloudDriveClientInstance();

						mEndpoint = updateUrlEndpoint();
						// Save persistent kMetaDataUrl etc.
						if (mEndpoint != null) {
							pref.putString(kMetaDataUrl, mEndpoint.metadataUrl);
							pref.putString(kContentUrl, mEndpoint.contentUrl);
							pref.putBoolean(kCustomerExists, mEndpoint.customerExists);							
						}
						
						if(host != null && host.get() != null) {
							host.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(receiver != null && receiver.get() != null){
										receiver.get().loginSuccess();
									}
								}
							});
						}	
					}
				}
				
				// Save persistent authzToken etc.
				pref.putString(kAuthzToken, authzToken);
				// Stored in every success outcome, so an empty token also persists kLogFlag as
				// false.
				pref.putBoolean(kLogFlag, mIsLoggedIn);
				
			}
			
			@Override
			public void onError(AuthError authError) {
		    	DebugLog.e(TAG, "AuthError during updateLoginState", authError);
		        updateLogoutState();
			}
		});
    }
	
	/**
	 * Tries up to MAX_ATTEMPTS times. The loop relies on the error callback running before
	 * get_clouddrive returns, so that mNeedRetry is already set. For example, two non-401 failures
	 * followed by a success give two sleeps of 600 to 999 ms each, and the third attempt is
	 * parsed.
	 */
	private CDEndPoint updateUrlEndpoint() {
		CDEndPoint endpoint = null;

		// Get metadata and content endpoints
		String endpointsUrl = "https://drive.amazonaws.com/drive/v1/account/endpoint";

		if(authzToken != null && !authzToken.isEmpty()) {
			for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) 
			{
				JSONObject result = HttpHelper.get_clouddrive(endpointsUrl, authzToken, new CloudDriveErrorListener(){

					@Override
					public void onError(int responseCode, String error) {
						// A 401 starts reauthorization and is not retried. If the call then
						// returns null, the method returns null.
						if(!isTokenInvalid(responseCode)) {
							doBackOffAlgorithm();
							mNeedRetry = true;
						}
						
					}
					
				});

				// Reset before continue, so one failed attempt does not make the next attempt look
				// failed too. If all five attempts fail, endpoint stays null.
				if(mNeedRetry) {
					mNeedRetry = false;
					continue;
				}
				if (result == null) {
					return null;
				}
				try {
					endpoint = new CDEndPoint(result);
				} catch (Exception e) {
					e.printStackTrace();
					endpoint = null;
				}
				// Stops after the first response that is not retried, whether it parsed or not.
				break;
			}
		} else {
			DebugLog.e(TAG, "updateUrlEndpoint--->authzToken is error!");
		}
		return endpoint;
	}
     
    /**
     * Calls loginFailed on the current thread, which may not be the UI thread.
     */
    private void updateLogoutState() {
        reset();

    	if(receiver != null && receiver.get()!= null){
    		receiver.get().loginFailed();
    	}
    }
    
    /**
     * Reads the persisted flag, so it can be true while mIsLoggedIn is still false in a new
     * process.
     */
    public static boolean getSignStatus() {
    	PreferenceStore pref = new PreferenceStore(kCloudDrivePrefName);
    	return pref.getBoolean(kLogFlag, false);
    }
    
    /**
     * Does nothing unless the persisted flag is set. The local state is reset only after the
     * library confirms that authorization was cleared.
     */
    public static void signout() {
    	boolean logflag = getSignStatus();
    	if (logflag) {
	    	if (mAuthManager == null) {
		    	try {
		    		// Uses the application instance as context because this static method has no
		    		// host activity.
		    		mAuthManager = new AmazonAuthorizationManager(PurpleRainApp.getLastInstance(), Bundle.EMPTY);
				} catch (IllegalArgumentException e) {
					DebugLog.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", e);
				}
	    	}
	    	
    		mAuthManager.clearAuthorizationState(new APIListener() {
    			
    			@Override
    			public void onSuccess(Bundle bundle) {
    				reset();
    			}
    			
    			@Override
    			public void onError(AuthError authError) {
    				DebugLog.e(TAG, "Error clearing authorization state.", authError);
    			}
    		});
    	}
    }
   
    
    /**
     * Handles the profile request made after authorization. A missing profile bundle ends in
     * logout; otherwise the flow continues to the token request in updateLoginState.
     */
    private class ProfileListener implements APIListener {

        ProfileListener() {
        }

        @Override
        public void onSuccess(Bundle response) {

            String welcomeText;

            final Bundle profileBundle = response.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
            if (profileBundle == null) {
                welcomeText = "Error retrieving profile information.\nPlease log in again";
            	DebugLog.e(TAG, welcomeText);
            	updateLogoutState();
            } else {
                final String name = profileBundle.getString(AuthzConstants.PROFILE_KEY.NAME.val);
                final String email = profileBundle.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);

                welcomeText = String.format("Welcome, %s!\n", name)
                        + String.format("Your email is %s\n", email);
                DebugLog.d(TAG, "Profile Response: " + welcomeText);

                updateLoginState();
            }
        }

        @Override
        public void onError(AuthError ae) {
            DebugLog.e(TAG, "ERROR: Request for profile information failed.\nPlease log out, and then try logging in again.", ae);
            updateLogoutState();
        }
    }
   
    /**
     * Receives the result of authorize. Only success continues, with a profile request; errors and
     * cancellation both reset the login state and report loginFailed.
     */
    private class AuthListener implements AuthorizationListener {

        @Override
        public void onSuccess(Bundle response) {
            if (mAuthManager != null) {
            	mAuthManager.getProfile(new ProfileListener());
            }
        }

        @Override
        public void onError(AuthError ae) {
        	DebugLog.e(TAG, "AuthError during authorization", ae);
            updateLogoutState();
        }

		@Override
		public void onCancel(Bundle bundle) {
			DebugLog.e(TAG, "User cancelled authorization");
            updateLogoutState();			
		}
    }
    
	private void doBackOffAlgorithm() {
		try {
			// 500 * 4 / 5 = 400 and 500 * 6 / 5 = 600, so each sleep lasts a random 600 to 999 ms.
			int backoff_milli_seconds = random.nextInt(BACKOFF_MILLI_SECONDS * 4 / 5) + BACKOFF_MILLI_SECONDS * 6 / 5;
			DebugLog.d(TAG, "Sleeping for " + backoff_milli_seconds + " ms before retry");
			Thread.sleep(backoff_milli_seconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Only HTTP 401 counts. It returns true immediately, before the authorization state has been
	 * cleared, and the clear runs asynchronously.
	 */
	private boolean isTokenInvalid(int responseCode) {
		if (responseCode == 401) {
			DebugLog.e(TAG, "isTokenInvalid--->Token is invalid! Refreshing!");
	        if (mAuthManager == null) {
		    	try {
		    		if (mContext == null) {
		    			mContext = PurpleRainApp.getLastInstance();
		    		}
		    		mAuthManager = new AmazonAuthorizationManager(mContext, Bundle.EMPTY);
				} catch (IllegalArgumentException e) {
					DebugLog.e(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", e);
				}
		    }
		    
	    	mAuthManager.clearAuthorizationState(new APIListener() {
	    			
    			@Override
    			public void onSuccess(Bundle bundle) {
    				reset();
    				// reset has just emptied the token, so getLoginURL now starts a new
    				// authorization.
    				getLoginURL();
    			}
    			
    			@Override
    			public void onError(AuthError authError) {
    				DebugLog.e(TAG, "Error clearing authorization state.", authError);
    			}
    		});
			return true;
		}
		return false;
	}

	/**
	 * Synchronized lazy singleton, with 3 retries and a 30-second read timeout. It captures the
	 * mAuthManager current when it is built, so reset must drop it for a later manager to take
	 * effect.
	 */
	public static synchronized AmazonCloudDriveClient getAmazonCloudDriveClientInstance() {
		if (sAmazonCloudDriveClient == null) {
			AccountConfiguration accountConfig = new AccountConfiguration(new LoginWithAmazonAuthenticatedURLConnectionFactory(mAuthManager, APP_SCOPES));
			ClientConfiguration clientConfig = new ClientConfiguration("JallaTor/" + HttpHelper.getVersionName());
			clientConfig.setMaxErrorRetry(3);
			clientConfig.setReadTimeOutMillis(30000);
			sAmazonCloudDriveClient = new AmazonCloudDriveClient(accountConfig, clientConfig);
		}
		return sAmazonCloudDriveClient;
	}

	/**
	 * Clears the login state and the stored endpoints and token.
	 */
	public static synchronized void reset() {
		// Leaves mAuthManager and the per-instance caches untouched.
		mIsLoggedIn = false;
		authzToken = "";
		mRootAlbum = null;
		PreferenceStore pref = new PreferenceStore(kCloudDrivePrefName);
		pref.putString(kMetaDataUrl, "");
		pref.putString(kContentUrl, "");
		pref.putBoolean(kCustomerExists, false);
		pref.putString(kAuthzToken, "");
		pref.putBoolean(kLogFlag, false);
		sAmazonCloudDriveClient = null;
	}
    
    /**
     * Account endpoint data. A missing key throws JSONException at that point, leaving that field
     * and every later one at its default.
     */
    class CDEndPoint {
    	public CDEndPoint() {
    		customerExists = false;
    	}
    	
    	public CDEndPoint(JSONObject response) {
    		if (response != null) {
    			try{
    				customerExists = response.getBoolean(kCustomerExists);
    				metadataUrl = response.getString("metadataUrl");
    				contentUrl = response.getString("contentUrl");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}
		public boolean customerExists = false;
    	public String metadataUrl;
    	public String contentUrl;
    }

    /**
     * Fills the id and name of the shared root album from the first node matching "isRoot:true".
     * No callback runs when it completes, and a failure only logs, leaving the id null.
     */
    private class GetRootAlbumTask extends AsyncTask<Void, Void, Album> {
    	@Override
    	protected void onProgressUpdate(Void... progress) {
    		super.onProgressUpdate(progress);
    	}

    	@Override
    	protected void onPostExecute(Album root) {
    		super.onPostExecute(root);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	@Override
    	protected Album doInBackground(Void... params) {
    		// Look up the root node.
            try {
                ListNodesRequest request = new ListNodesRequest();
                request.setFilters("isRoot:true");
                List<Node> nodes = sAmazonCloudDriveClient.listNodes(request).getData();
                if (nodes.isEmpty()) {
                    return null;
                }
                Node root = nodes.get(0);
                mRootAlbum.id = root.getId();
                // Root nodes are labelled with their id, not a folder name.
                mRootAlbum.name = mRootAlbum.id;
                DebugLog.d(TAG, "getRootAlbum--->id = " + mRootAlbum.id);
            } catch (Exception e) {
            	DebugLog.e(TAG, "Caught exception while getting root node.", e);
            }
    		return mRootAlbum;
    	}
    }
    
    /**
     * Pages through a folder's children, sorts sub-folders into cachedAlbums and JPEG or PNG files
     * into cachedPhotos, then publishes the entries cached under this album. A result of false
     * produces gotPhoto(null, null); true produces finishGotAlbum(mAlbum).
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, Boolean> {
    	private Album mAlbum;
    	
    	public EnumPhotosTask(Album album) {
    		mAlbum = album;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Photo... photo) {
			if (receiver != null && receiver.get() != null) {
				receiver.get().gotPhoto(mAlbum, photo[0]);
			}
    	}

    	@Override
    	protected void onPostExecute(Boolean success) {
    		if (!success && receiver != null) {
    			if (receiver != null && receiver.get() != null) {
					receiver.get().gotPhoto(null, null);
				}
   			} else if (receiver != null && receiver != null && receiver.get()!=null) {
   				receiver.get().finishGotAlbum(mAlbum);
      		}

    		super.onPostExecute(success);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	@Override
    	protected Boolean doInBackground(Album... params) {
    		Album album = params[0];
    		String startToken = null;
			DebugLog.d(TAG, "enumPhotos--->LoadData");
    			// load data from AMAZON server
    			try {
            		do {
    					// Enumerate files and folders in the album.
            			ListChildrenRequest request = new ListChildrenRequest(album.id);
        	            // Enable temporary links
        	            request.setTempLink(true);
        	            // Null on the first page; the loop ends when the response carries no next
        	            // token.
        	            request.setStartToken(startToken);

        	            ListChildrenResponse result = sAmazonCloudDriveClient.listChildren(request);
        	            startToken = result.getNextToken();

                        List<Node> nodes = result.getData();
                        Iterator<Node> iter = nodes.iterator();
        	            // Parse contents.

                        while (iter.hasNext()) 
        	            {
        	                Node node = iter.next();

                            if (node.getKind().equalsIgnoreCase("FOLDER")) {
                                String folderKey = node.getId();
                            	Album myAlbum = new Album();
                                myAlbum.id = folderKey;
                                myAlbum.path = "folder.jpg";
                                myAlbum.thumbPath = "folder.jpg";
                                myAlbum.name = node.getName();
                                myAlbum.from = Source.Amazon;
                                List<String> parents = node.getParents();
                                // A folder with several parents is filed under the first one; a
                                // folder with none is placed under the root.
                                if (parents.size() > 0) {
                                	myAlbum.parentID = parents.get(0);
                                } else {
                                	myAlbum.parentID = mRootAlbum.id;
                                }
                            	synchronized (cachedAlbums) {
                            		// The first Album cached for an id is kept, so a later listing
                            		// does not replace its name or parent.
                            		if (!cachedAlbums.containsKey(myAlbum.id)) {
                            			cachedAlbums.put(myAlbum.id, myAlbum);
                            		}
                            	}
                            } else {
                                ContentProperties contentInformation = node.getContentProperties();
                                String contentType = contentInformation.getContentType();

                                if (contentType.startsWith("image/")) 
                                {
                                    boolean noPNG = isNoPNG();
                                    // JPEG is always kept, and PNG only when isNoPNG is false. For
                                    // example, with noPNG true, "image/png" fails the first clause
                                    // and is skipped; other image types such as GIF fail the
                                    // second clause.
                                    if ((!noPNG || !contentType.equalsIgnoreCase("image/png")) 
                                    		&& (contentType.equalsIgnoreCase("image/png")
                                    		|| contentType.equalsIgnoreCase("image/jpeg"))
                                    ) 
	            	                {
	            	                    contentInformation.getExtension();
	             	                    String key = node.getId();
	            	                    Photo photo = new Photo();
	            	                    photo.from = Source.Amazon;
	            	                    photo.id = key;
	            	                    photo.name = node.getName();
	            	                    photo.height = contentInformation.getImage().getHeight();
	            	                    photo.width = contentInformation.getImage().getWidth();
	            	                    photo.size = String.valueOf(contentInformation.getSize());
	            	                    if (node.getCreatedDate() != null) {
	            	                        try {
	                                            // The pattern has no fraction or zone, and
	                                            // DateFormat.parse reads only the leading text, so
	                                            // any trailing part of the date is ignored. The time
	                                            // is read as UTC.
	                                            SimpleDateFormat createdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	                                            createdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	                                            Date d= createdFormat.parse(node.getCreatedDate());
	                                            if (d != null)
	                                            	photo.timestamp = d.getTime();
											} catch (Exception e) {
		    									ErrorLog.sendExceptionToGA(e);
											}
	            	                    	// The checksum is set only when a created date exists.
	            	                    	photo.checkSum = contentInformation.getMd5();
	            	                    }
	            	                    
	            	                    // Present because setTempLink(true) was requested on the
	            	                    // listing.
	            	                    String urlString = node.getTempLink();

	            	                    photo.path = urlString;
 
	            	                    // PNG uses the full link for all three paths. JPEG adds a
	            	                    // viewBox query, so link L becomes
	            	                    // "L?viewBox=200&application_id=" plus the app id for the
	            	                    // thumbnail, and 720 for low resolution.
	            	                    if (contentType.equalsIgnoreCase("image/png")) {
			                                photo.thumbPath = photo.path;
			                                photo.lowResPath = photo.path;
	            	                    } else {
			                                photo.thumbPath = String.format(Locale.getDefault(),"%s?viewBox=%d&application_id=%s", urlString, 200, AMAZON_CLOUD_DRIVE_APP_ID);
			                                photo.lowResPath = String.format(Locale.getDefault(),"%s?viewBox=%d&application_id=%s", urlString , 720 ,AMAZON_CLOUD_DRIVE_APP_ID);
	            	                    }
	            	                    
	            	                    // Photos are filed under their first parent, which may
	            	                    // differ from the album being listed; then they appear
	            	                    // only when that parent is enumerated.
	            	                    String pAlbumID = mRootAlbum.id;
                                        List<String> parents = node.getParents();
                                        if (parents.size() > 0) {
                                        	pAlbumID = parents.get(0);
                                        }
                                        
	            	                    LinkedHashMap<String, Photo> photoList = cachedPhotos.containsKey(pAlbumID) ? cachedPhotos.get(pAlbumID) : new LinkedHashMap<String, Photo>();
	
                                        photoList.put(photo.id, photo);
                                        cachedPhotos.put(pAlbumID, photoList);
	            	                }
            	                }
            	            }
            	        } 
                     } while (startToken != null);
				} catch (Exception e) {
					DebugLog.e(TAG, "Caught exception listing node contents.", e);
					// Dropping the id makes the next enumPhotos fetch again instead of replaying a
					// partial cache.
					searchingAlbumThread.remove(album.id);
					return false;
				}
				try {
					boolean flag = false;
					synchronized (cachedAlbums) {
					// Caching the listed album itself lets getParentAlbum resolve it for its
					// children.
					if (!cachedAlbums.containsKey(album.id)) {
						cachedAlbums.put(album.id, album);
					}
					// Includes sub-folders cached by earlier runs, not just the ones found in this
					// listing.
					for (Album val : cachedAlbums.values()) {
						if (val.parentID != null && val.parentID.equals(album.id)) {
							publishProgress(val);
							flag = true;
						}
					}
					}
					if (cachedPhotos.containsKey(album.id)) {
						Iterator iterator = cachedPhotos.get(album.id).values().iterator();
						while (iterator.hasNext()) {
							publishProgress((Photo)iterator.next());
							// Marks the album as containing photos once the first cached photo is
							// published.
							if (mAlbum._hasPhotos != true) {
								mAlbum._hasPhotos = true;
							}
							flag = true;
						}
					}
					// False when the album has no cached sub-folders and no photos, so an empty
					// album is reported through gotPhoto(null, null) without finishGotAlbum.
					return flag;
				} catch (Exception e) {
	                e.printStackTrace();
					searchingAlbumThread.remove(album.id);
					return false;
				}
    	}
    }

}
