/*
 * Loads one album's photos from the server on a background AsyncTask, in pages of 1000, and hands
 * them to one listener as a map keyed by photo id. A single shared instance holds that map, the
 * listener and the current task. Each loadPhotos call cancels the running task, clears the map,
 * and starts a task whose fetchPhotos loop calls fetchPage until a page comes back short.
 * fetchPage parses the JSON into both the list and the map, and onPostExecute passes the map to
 * the listener on the UI thread.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.os.AsyncTask;

import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumPhotoLoader {
    private static final String TAG = "b";

    private static AlbumPhotoLoader instance = null;

    /**
     * Read when the task delivers, not when it starts, so a listener set while a load is running
     * still gets that load's result.
     */
    private Callback2 listener;

    private AsyncTask<String, Photo, ArrayList<Photo>> loadTask = null;
    /**
     * Written from the worker thread and cleared by loadPhotos, both under the instance lock. A
     * repeated id overwrites its entry, so the map can hold fewer photos than the album.
     */
    private HashMap<String, Photo> photos = new HashMap<>();

    private AlbumPhotoLoader(){
    }

    public static AlbumPhotoLoader getInstance(){
        if(instance == null){
            instance = new AlbumPhotoLoader();
        }
        return instance;
    }

    /**
     * A null or empty id only logs and returns, so the previous task and its photos stay as they
     * were.
     */
    public void loadPhotos(final String albumId){
        if(albumId == null || albumId.length() <= 0){
            ScreenLog.error(TAG, "getPhotos--->error! album_id==null!");
            return;
        }

        // Cancel current request.
        try {
            if(null != loadTask) {
                // AsyncTask does not run onPostExecute for a cancelled task, so the old load never
                // reaches the listener.
                loadTask.cancel(true);
            }
        }
        catch (Exception e) {
            AppLogger.error(e.toString());
        }

        // Photos of the previous album are dropped before the new fetch starts. The cancelled
        // task puts no photo after this (see fetchPage).
        synchronized (this) {
            photos.clear();
        }
        loadTask = new AsyncTask<String, Photo, ArrayList<Photo>>() {
            @Override
            protected ArrayList<Photo> doInBackground(String... fake) {
                return fetchPhotos(fake);
            }

            @Override
            protected void onPostExecute(ArrayList<Photo> photos) {
                deliverPhotos(photos);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Photo... photos) {
                publishPhotos(photos);
            }

            protected void publishPhotos(Photo... photos) {

            }

            protected ArrayList<Photo> fetchPhotos(String... fake) {
                if(albumId == null || albumId.length() == 0) {
                    publishProgress((Photo[])null);
                    return null;
                }

                ArrayList<Photo> photoList = new ArrayList<>();

                // A page counts as full when the list grew by page_size. Example: pages of 1000
                // and 400 give 1400, below the 2000 needed to go on, so two requests are made;
                // exactly 2000 photos cost a third, empty request.
                int page_size = 1000;

                int page = 0;
                fetchPage(photoList, albumId, page * page_size, page_size);

                // Keep fetching while the last page came back full and this load is not cancelled.
                while (!isCancelled() && photoList.size() >= page * page_size + page_size) {
                    page++;
                    fetchPage(photoList, albumId, page * page_size, page_size);
                }

                // When nothing was parsed, a null progress signal is sent and the result is null;
                // deliverPhotos still runs with that null.
                if(photoList.size() > 0)
                    return photoList;
                else
                    publishProgress((Photo[])null);
                return null;
            }

            // A null response returns without adding anything, which also ends paging, since the
            // size check in fetchPhotos then fails.
            private void fetchPage(ArrayList<Photo> photoList, String album_id, int from, int page_size){
                HashMap<String, String> params = new HashMap<>();
                params.put("album_id", album_id);
                params.put("include_album", "0");
                params.put("from", String.valueOf(from));
                params.put("limit", String.valueOf(page_size));
                JSONObject json = ServerApi.getsInstance().getAlbumInfo(album_id, String.valueOf(from), String.valueOf(page_size));
                if(null == json)
                    return;

                JSONArray photos;
                try {
                    photos = json.getJSONArray("photos");
                } catch (Exception e) {
                    try {
                        publishProgress((Photo[]) null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                try{
                    // A missing field or wrong type throws to the catch below, dropping the rest
                    // of the page but keeping the photos already added.
                    for (int i = 0; i < photos.length(); ++i)
                    {
                        JSONObject photo = photos.getJSONObject(i);
                        String id = photo.getString("id");
                        Photo p = new Photo();
                        p.from = Source.JallaTor;
                        p.id = id;
                        p.path = photo.getString("url");

                        JSONObject sizes = photo.getJSONObject("sizes");
                        JSONObject thumbItem = sizes.getJSONObject("s");
                        p.thumbPath = thumbItem.getString("url");

                        JSONObject lowResItem = sizes.getJSONObject("ms");
                        p.lowResPath = lowResItem.getString("url");

                        p.height = photo.getInt("height");
                        p.width = photo.getInt("width");
                        photoList.add(p);
                        // The list and the progress call get the photo before the cancellation
                        // check, so the list can run one photo ahead of the map.
                        publishProgress(p);
                        // Checked under the lock that loadPhotos clears under, so a cancelled
                        // task never puts a photo of its album after the clear.
                        synchronized (AlbumPhotoLoader.this) {
                            if (isCancelled())
                                return;
                            AlbumPhotoLoader.this.photos.put(id, p);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The listener gets the shared map, not the returned list, and reads it on the UI
            // thread.
            protected void deliverPhotos(ArrayList<Photo> photos) {
                super.onPostExecute(photos);
                if(listener!=null) {
                    listener.onPhotosLoaded(AlbumPhotoLoader.this.photos);
                }
            }
        };
        loadTask.execute();
    }

    public void setListener(Callback2 listener){
        this.listener = listener;
    }

    public interface Callback2{
        void onPhotosLoaded(HashMap<String, Photo> photos);
    }
}
