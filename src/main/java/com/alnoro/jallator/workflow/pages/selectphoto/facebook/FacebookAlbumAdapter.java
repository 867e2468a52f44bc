/*
 * Fills each cell of a photo-album grid with a cover image, a title and a photo count. getView
 * inflates or reuses a cell and tags the cover view with its album. If the album has no path yet,
 * an AsyncTask first fetches a cover URL from the Facebook Graph API and stores it on the album;
 * otherwise the cover is shown at once. displayImage passes the path to the inherited image loader
 * with a listener that drives the spinner and the text overlay. Cells are recycled, so both async
 * steps check the view's tag before changing a cell.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;
import com.facebook.AccessToken;
import com.zalrolix.fplib.network.NetworkClient;
import com.alnoro.jallator.tools.DebugLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAbsListView;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumAdapter extends AlbumAdapter {
    public FacebookAlbumAdapter(Context context) {
        super(context, false);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Album album = getItem(position);
        if (view == null) {
            view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.layout_album_cell, parent, false);
            // Only newly inflated cells get the inherited width and height here; reused views keep
            // the params they already have.
            view.setLayoutParams(new TwoWayAbsListView.LayoutParams(this.width, this.height));
        }
        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.loading);
        final ImageView imageView = (ImageView) view.findViewById(R.id.albumCover);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
        // The tag records which album this cell shows now; the background task and the load
        // listener compare against it so results for an album the cell no longer shows are
        // dropped.
        imageView.setTag(album);
        if (album.path == null || album.path.length() <= 0) {
            spinner.setVisibility(View.VISIBLE);
            // The text keeps its space while hidden.
            view.findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
            imageView.setImageBitmap(null);
            // The network request runs off the UI thread, and the task writes path and thumbPath
            // directly on the shared Album object.
            new AsyncTask<Object, Void, Album>() {
                @Override
                protected Album doInBackground(Object... params) {
                    Album album = (Album) params[0];
                    try {
                        String token = AccessToken.getCurrentAccessToken().getToken();
                        if (token == null) {
                            return album;
                        }
                        JSONObject resultJSON;
                        // The id "me" stands for the user's own profile picture rather than an
                        // album; redirect=false makes Graph answer with JSON holding data.url
                        // instead of redirecting to the image.
                        if (album.id.equals("me")) {
                            resultJSON = null;
                            try {
                                resultJSON = NetworkClient.get("https://graph.facebook.com/me/picture?type=large&redirect=false&access_token=" + token);
                            } catch (Exception e) {
                            }
                            if (resultJSON == null) {
                                // A failed request falls back to a fixed drawable URI, so this
                                // entry always ends with a non-empty path and gets displayed.
                                album.path = "drawable://2131231398";
                            } else {
                                try {
                                    album.path = resultJSON.getJSONObject("data").getString("url");
                                } catch (JSONException e) {
                                    album.path = "drawable://2131231398";
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            resultJSON = null;
                            try {
                                resultJSON = NetworkClient.get("https://graph.facebook.com/" + album.coverPhotoID + "?fields=picture&access_token=" + token);
                            } catch (Exception e) {
                            }
                            if (resultJSON == null) {
                                // For a normal album a failed request returns null, which
                                // onPostExecute ignores; the path stays empty, so a later getView
                                // for this album starts a new fetch.
                                return null;
                            }
                            try {
                                album.path = resultJSON.getString("picture");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // If parsing "picture" failed, path is still empty here and onPostExecute
                        // skips display.
                        album.thumbPath = album.path;
                        return album;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return album;
                    }
                }

                @Override
                protected void onPostExecute(Album album) {
                    super.onPostExecute(album);
                    // The tag check stops a slow result from landing in a cell that was recycled
                    // for another album while the request ran.
                    if (album != null && imageView.getTag().equals(album) && album.path != null && album.path.length() > 0) {
                        FacebookAlbumAdapter.this.displayImage(album, imageView, spinner);
                    }
                }
            }.execute(new Object[]{album});
        } else {
            displayImage(album, imageView, spinner);
        }
        return view;
    }

    private void displayImage(final Album album, ImageView imageView, final ProgressBar spinner) {
        ImageLoadingListener2 listener = new ImageLoadingListener2() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Each load starts from the empty placeholder with the text hidden, so a recycled
                // cell never shows the previous album's cover or title.
                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageResource(R.drawable.ic_empty);
                ((View) view.getParent()).findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                // On failure only the spinner goes away; the text overlay stays hidden.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                View textLayout = (View) view.getParent();
                View text_layout = textLayout.findViewById(R.id.text_layout);
                text_layout.setVisibility(View.VISIBLE);
                TextView titleTxv = (TextView) text_layout.findViewById(R.id.albumTitle);
                TextView countTxv = (TextView) text_layout.findViewById(R.id.albumCount);
                try {
                    Album curAlbum = (Album) view.getTag();
                    // The cell may have been rebound while loading, so the title and count are set
                    // only when the tagged album's path equals the URI that just finished loading.
                    if (curAlbum != null && curAlbum.path != null && curAlbum.path.equals(imageUri)) {
                        DebugLog.i("Facebook", "album: " + curAlbum.name);
                        titleTxv.setText(curAlbum.name);
                        // The profile-picture entry has no photo count, so the count text is
                        // blanked.
                        if (curAlbum.id.equals("me")) {
                            countTxv.setText("");
                        } else {
                            countTxv.setText(String.valueOf(curAlbum.count));
                        }
                    }
                } catch (NullPointerException e) {
                }
                // The cover's parent is made visible even when the URIs did not match.
                textLayout.setVisibility(View.VISIBLE);
            }
        };
        // The display options come from the base adapter.
        loadImageByPath(this.options, album.path, imageView, listener);
    }
}
