/*
 * Shows the account avatar in a fragment's ImageView and lets the user replace it with a cropped
 * gallery photo. showAvatar picks the source: a stored avatar URL, else the signed-in Facebook
 * profile picture, else text initials. loadAvatar draws any fetched bitmap as a circle and, in the
 * Facebook case, also writes it to a JPEG and uploads it. A tap checks storage permissions and
 * opens the gallery chooser; the host fragment passes its activity results to onActivityResult,
 * which hands the picked image to uCrop and then shows and uploads the cropped file. The avatar,
 * initials and progress views are shared by all these steps.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.BitmapFileWriter;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.LoadFailure;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.json.JSONObject;

public class AvatarPicker implements View.OnClickListener {
    private static final String logTag = "a";
    private Fragment fragment;
    private ProgressBar progressBar;
    private TextView initialsView;
    /**
     * Size in pixels of the square crop result; both values go to uCrop as the maximum size and as
     * the aspect ratio, so 200 by 200 gives a 1:1 crop.
     */
    private final int outputWidth = 200;
    private final int outputHeight = 200;

    public AvatarPicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Set only by showAvatar; loadAvatar and handleCropResult use it without a null check, so
     * showAvatar must run before any image load or crop result arrives.
     */
    private ImageView avatarView;
    /**
     * Optional: every use of the progress bar checks for null first.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    /**
     * Required before any path reaches showInitials or handleCropResult, which use it without a
     * null check.
     */
    public void setInitialsView(TextView textView) {
        this.initialsView = textView;
    }

    public void showAvatar(ImageView avatarView) {
        this.avatarView = avatarView;
        this.avatarView.setOnClickListener(this);
        // Any exception while choosing the source is printed and logged, and the view is left as
        // it was.
        try {
            String account_avatar = Account.getAvatar();
            // A null and an empty stored avatar are treated the same and fall through to Facebook
            // or initials.
            if (account_avatar == null || account_avatar.isEmpty()) {
                if (FacebookGalleryProvider.getSignStatus()) {
                    loadFacebookAvatar();
                } else {
                    showInitials();
                }
            } else {
                // A stored avatar is already on the server, so it is loaded with upload set to
                // false.
                loadAvatar(account_avatar, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "setmRoundImageView: set avitar icon view exception");
        }
    }

    private void loadFacebookAvatar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // redirect=false makes the Graph API answer with JSON holding picture.data.url instead of
        // the image bytes; type large asks for the bigger picture.
        Bundle params = new Bundle();
        params.putString("redirect", "false");
        params.putString("fields", "picture.type(large)");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        JSONObject ob = response.getJSONObject();
                        // Initials are shown only when the response has no JSON body or no picture
                        // object; a picture without a data object or with an empty url leads to no
                        // further call.
                        if (ob != null && ob.optJSONObject("picture") != null) {
                            JSONObject image = ob.optJSONObject("picture");
                            if ( image.optJSONObject("data") != null) {
                                String url = image.optJSONObject("data").optString("url");
                                if ( !TextUtils.isEmpty(url)) {
                                    // upload is true here so the fetched Facebook picture is also
                                    // saved and sent to the rewards server.
                                    loadAvatar(url, true);
                                }
                            }
                        }
                        else {
                            showInitials();
                        }
                    }
                }
        ).executeAsync();
    }

    private void showInitials() {
        String accountFirstName = Account.getAccountFirstName();
        String accountLastName = Account.getAccountLastName();
        // Takes the first character of each non-empty name: "Ana" and "Lee" give "AL", an empty
        // last name gives "A", and two empty names give an empty label.
        String initials = (TextUtils.isEmpty(accountFirstName) ? "" : accountFirstName.substring(0, 1))
                + (TextUtils.isEmpty(accountLastName) ? "" : accountLastName.substring(0, 1));
        initialsView.setText(initials);
        initialsView.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadAvatar(String url, final boolean upload) {
        // Caches on disk but not in memory, center-crops, and decodes as RGB_565, which uses two
        // bytes per pixel instead of four.
        ImageOptions.Builder startServerLoadingOptionsBuilder = new ImageOptions.Builder().setWidth(R.drawable.ic_empty).setHeight(R.drawable.ic_error).setCacheOnDisk(true).setCacheInMemory(false).setCenterCrop(true).setPreview(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer());

        // Before API 11 the image is decoded at an exact sample size; later versions sample down
        // by powers of two.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            startServerLoadingOptionsBuilder.setSampleMode(ImageScaleType.EXACTLY);
        } else {
            startServerLoadingOptionsBuilder.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        }

        ImageOptions startServerLoadingOptions = startServerLoadingOptionsBuilder.build();
        ImageLoader.getInstance().displayIntoViewWithListener(url, avatarView, startServerLoadingOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                // The image view is hidden while the progress bar shows; both failure and
                // completion make it visible again.
                view.setVisibility(View.GONE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);
                // A failed load falls back to the initials label over the now visible view.
                showInitials();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // Skips all view work once the fragment is detached, since fragment.getResources
                // needs an attached fragment.
                if(fragment != null && fragment.isAdded()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    view.setVisibility(View.VISIBLE);
                    RoundedBitmapDrawable create = RoundedBitmapDrawableFactory.create(fragment.getResources(), loadedImage);
                    create.setCircular(true);
                    avatarView.setImageDrawable(create);

                    if(upload) {
                        // Writes the bitmap as user_avatar.jpg in the private avatar directory,
                        // the same file uCrop writes to, and uploads it with its file hash.
                        String filePath = BitmapFileWriter.convertBitmapToJpgFile(loadedImage, getAvatarDirectory() + "/" + "user_avatar.jpg");
                        RewardsManager.getInstance().uploadImage("user_avatar.jpg", HashUtils.getFileHash(filePath), new File(filePath));
                    }
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the gallery chooser started by openImagePicker; uCrop results come back with
        // UCrop.REQUEST_CROP.
        if (requestCode == 1) {
            handleImagePick(resultCode, data);
        }
        else if( requestCode == 2) {

        }
        else if (requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(data);
        }
    }

    private void handleImagePick(int resultCode, Intent data) {
        // A cancelled pick does nothing; a pick without a URI is logged and dropped.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            if( uri == null ) {
                Log.d(logTag, "imagePickerResult: Cannot resolve image uri");
                return;
            }

            startCrop(uri);
        }
    }
    private String getAvatarDirectory() {
        // getFileStreamPath resolves the name inside the app's private files directory; the folder
        // is created on first use.
        File storage = fragment.getContext().getFileStreamPath("image-crop-picker");
        if (!storage.exists()) {
            storage.mkdirs();
        }

        return storage.getPath();
    }

    /**
     * Storage read and write permissions that onClick checks before the gallery opens.
     */
    public static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private void startCrop(Uri imageUri) {
        try {
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // JPEG at quality 80 with a circular dimmed overlay, so the user sees the round shape
            // the avatar is drawn with.
            options.setCompressionQuality(80);
            options.setCircleDimmedLayer(true);
            options.setStatusBarColor(ContextCompat.getColor(fragment.getActivity(), R.color.dark_primary_color));
            options.setHideBottomControls(false);
            options.setToolbarColor(ContextCompat.getColor(fragment.getActivity(), R.color.primary_color));
            options.setToolbarTitle(fragment.getString(R.string.TXT_SELECT_PHOTO));
            String protectedTextureFilePath = getAvatarDirectory();
            // The crop overwrites user_avatar.jpg in the avatar directory; starting with the
            // fragment routes the result to the fragment's onActivityResult rather than the
            // activity's.
            UCrop.of(imageUri, Uri.fromFile(new File(protectedTextureFilePath, "user_avatar.jpg")))
                    .withMaxResultSize(outputWidth, outputHeight)
                    .withAspectRatio(outputWidth, outputHeight)
                    .withOptions(options)
                    .start(fragment.getContext(), fragment);
        } catch (Exception e) {
            // Any failure building the options or launching uCrop is only printed, and no crop
            // starts.
            e.printStackTrace();
        }
    }

    private void handleCropResult(Intent data) {
        // Without data, an output URI or a path, nothing is shown or uploaded.
        if (data == null) {
            return;
        }
        Uri resultUri = UCrop.getOutput(data);

        if (resultUri == null) {
            Log.d(logTag, "croppingResult: Cannot resolve image uri");
            return;
        }

        String imagePath = resultUri.getPath();
        if (TextUtils.isEmpty(imagePath)) {
            Log.d(logTag, "croppingResult: Cannot resolve image path");
            return;
        }

        // Only local file paths go on; http and https paths are logged and dropped.
        if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
            Log.d(logTag, "croppingResult: Cannot select remote files");
            return;
        }

        try {
            // Decodes the cropped file straight from its path into a circular drawable, hides the
            // initials, then uploads the same file with its hash under the fixed name
            // user_avatar.jpg.
            RoundedBitmapDrawable create = RoundedBitmapDrawableFactory.create(fragment.getResources(), imagePath);
            create.setCircular(true);
            avatarView.setImageDrawable(create);
            if (initialsView.getVisibility() != View.GONE) {
                initialsView.setVisibility(View.GONE);
            }
            RewardsManager.getInstance().uploadImage("user_avatar.jpg", HashUtils.getFileHash(imagePath), new File(imagePath));
        } catch ( Exception e) {
            e.printStackTrace();
            Log.d(logTag, "croppingResult: roundImageView is failed!");
        }
    }

    @Override
    public void onClick(View v) {
        // With both permissions granted the gallery opens at once; otherwise a permission request
        // with code 11 is made and the picker is not opened by this call.
        if (PermissionHelper.getInstance().hasPermissions(fragment.getContext(), PERMISSIONS)) {
            openImagePicker();
        }
        else {
            PermissionHelper.getInstance().requestPermissions(this.fragment, PERMISSIONS,
                    11, true);
        }
    }

    public void openImagePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
            // EXTRA_LOCAL_ONLY asks for images already on the device; the chooser result returns
            // with request code 1, which onActivityResult routes to handleImagePick.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            Intent chooser = Intent.createChooser(intent, RegionHelper.getString(R.string.TXT_SELECT_PHOTO));
            fragment.startActivityForResult(chooser, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
