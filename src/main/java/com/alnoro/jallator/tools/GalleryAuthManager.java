/*
 * Reports and ends the sign-in state of each external photo source by dispatching on a
 * GallerySource value to the matching provider's static status and sign-out calls. Callers reach
 * it through one lazily built instance that holds no state, so every answer comes fresh from the
 * providers. signOut first asks isSignedIn, so the two switches work as a pair, and each call logs
 * the source and its outcome.
 */
package com.alnoro.jallator.tools;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;

public class GalleryAuthManager {

    /**
     * Each constant is matched by name in both switches below; a new constant with no case in
     * isSignedIn reads as signed out and so is never signed out.
     */
    public enum GallerySource {
        Unknown,
        Local,
        Instagram,
        Facebook,
        Picasa,
        Dropbox,
        OneDrive,
        GoogleDrive,
        JallaTor,
        SnapFish,
    }

    private static GalleryAuthManager instance;

    /**
     * Created on the first call; the object has no fields, so sharing it only saves allocations.
     */
    public static GalleryAuthManager getInstance() {
        if (instance == null) {
            instance = new GalleryAuthManager();
        }
        return instance;
    }

    private GalleryAuthManager() {
    }

    public boolean isSignedIn(GallerySource gallerySource) {
        boolean isSignedIn = false;
        // Unknown, Local and JallaTor have no case and always report false. Picasa and
        // GoogleDrive both read GoogleAPIProvider, so they report the same state. A null source
        // throws from the switch.
        switch (gallerySource) {
            case Instagram:
                isSignedIn = InstagramGalleryProvider.getSignStatus();
                break;
            case Facebook:
                isSignedIn = FacebookGalleryProvider.getSignStatus();
                break;
            case Picasa:
                isSignedIn = GoogleAPIProvider.getSignStatus();
                break;
            case SnapFish:
                isSignedIn = SnapFishGalleryProvider.getSignStatus();
                break;
            case Dropbox:
                isSignedIn = DropboxGalleryProvider.getSignStatus();
                break;
            case OneDrive:
                isSignedIn = OneDriveGalleryProvider.getSignStatus();
                break;
            case GoogleDrive:
                isSignedIn = GoogleAPIProvider.getSignStatus();
                break;
        }
        // Logs every query with the source name and result, including the false result for sources
        // that have no case.
        ScreenLog.d(GalleryAuthManager.class.getSimpleName(), "getLoginStatusBySource--->" + gallerySource.toString() + ": " + isSignedIn);
        return isSignedIn;
    }

    /**
     * Does nothing for sources that report signed out, which always includes Unknown, Local and
     * JallaTor. Signing out Picasa also signs out GoogleDrive and the reverse. Only the Google
     * provider receives the fragment; activity is not used here.
     */
    public void signOut(GallerySource gallerySource, FragmentActivity activity, Fragment fragment) {
        // The status check guards the switch below: a source that reports false returns here after
        // an error log, so a provider's signout runs only while that provider reports signed in.
        if (!isSignedIn(gallerySource)) {
            ScreenLog.e(GalleryAuthManager.class.getSimpleName(), "signoutBySource--->Already signout!");
            return;
        }

        ScreenLog.d(GalleryAuthManager.class.getSimpleName(), "signoutBySource--->" + gallerySource.toString());
        // The cases mirror isSignedIn one for one; the only extra input is the fragment handed to
        // the Google provider.
        switch (gallerySource) {
            case Instagram:
                InstagramGalleryProvider.signout();
                break;
            case Facebook:
                FacebookGalleryProvider.signout();
                break;
            case Picasa:
                GoogleAPIProvider.signout(fragment);
                break;
            case SnapFish:
                SnapFishGalleryProvider.signout();
                break;
            case Dropbox:
                DropboxGalleryProvider.signout();
                break;
            case OneDrive:
                OneDriveGalleryProvider.signout();
                break;
            case GoogleDrive:
                GoogleAPIProvider.signout(fragment);
                break;
        }
    }
}
