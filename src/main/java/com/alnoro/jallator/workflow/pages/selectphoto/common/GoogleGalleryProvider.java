/*
 * Connects the gallery framework to the shared GoogleAPIProvider for its login URL and sign-in
 * status; subclasses enumerate albums and photos. The receiver is held weakly, and every use
 * checks whether it has been cleared.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;

import java.lang.ref.WeakReference;

public abstract class GoogleGalleryProvider extends BaseGalleryProvider {
	private static final String TAG = "GoogleGalleryProvider";
	public WeakReference<IGalleryReceiver> receiver;

	@Override
	public abstract boolean enumAlbums();
	@Override
	public abstract boolean enumPhotos(final Album album, boolean overwrite);

	public GoogleGalleryProvider(SelectPhotoFragmentBase receiver) {
		this.receiver = new WeakReference<IGalleryReceiver>(receiver);
	}

	@Override
	public String getLoginURL() {
		return GoogleAPIProvider.getInstance().getLoginURL();
	}

	@Override
	public boolean didLogin() {
		return GoogleAPIProvider.getSignStatus();
	}

	@Override
	public void pageFinished(String url) {
		// Only loads of the redirect URL are checked; "error" anywhere in one reports failure, and
		// other redirects get no action here.
		if (url.startsWith(GoogleAPIProvider.kGoogleRedirectURL)) {
			if (url.indexOf("error") != -1) {
				IGalleryReceiver r = receiver != null ? receiver.get() : null;
				if (r != null) {
					r.loginFailed();
				}
				return;
			}
		}
	}
}
