/*
 * Uploads the photos of the cards on a ThreadPool worker, one task per upload. upload sets the
 * status to uploading and stores a fresh token for the photo; the worker sends a photo whose
 * address starts with "http" through JallaTorHolidayApi.uploadRemote, and any other as a multipart
 * POST of the file to the prints.upload.local method URL with the cart id, file name and session
 * key. When the worker ends, only the upload whose token is still the photo's current one writes
 * its outcome, so a newer upload of the same photo overrides an older one still running. On
 * success the server file name is stored and the card file saved; any other outcome marks the
 * photo failed.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.controller;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.UrlConnectionUploader;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardUrls;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.io.File;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uploads the card photos to the design server's cart: a photo on the device as a file
 * (prints.upload.local), a photo from a web source by its address (prints.upload.remote). A
 * photo changed in the card (updateItem) is uploaded again; reset forgets the changes (after
 * checkout, or when the design server lost the cart). Upload state is kept on the cart's
 * PhotoItem: uploadStatus 1 uploading, 2 failed, 3 done.
 */
public class HolidayCardController {
    /**
     * Created eagerly with the class and shared through sharedController.
     */
    private static final HolidayCardController instance = new HolidayCardController();
    /**
     * Keeps each photo id once, in the order first changed, until reset clears it.
     */
    private final Set<String> changedItems = new LinkedHashSet<>();
    /**
     * Maps each photo, by object identity, to the token of its latest upload; every access
     * synchronizes on the map, since worker threads remove entries.
     */
    private final Map<MDHolidayCardCart.PhotoItem, Object> currentUploads = new IdentityHashMap<>();

    public static HolidayCardController sharedController() {
        return instance;
    }

    public void updateItem(String photoItemId) {
        // A null id is ignored; an id whose photo is not in the cart is still recorded as changed,
        // but nothing is uploaded.
        if (photoItemId == null) {
            return;
        }
        changedItems.add(photoItemId);
        MDHolidayCardCart.PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(photoItemId);
        if (photoItem != null) {
            // Clears the previous outcome so the photo counts as waiting before the new upload
            // starts.
            photoItem.uploadCompleted = false;
            photoItem.uploadStatus = 0;
            photoItem.uploadProgress = 0;
            upload(photoItem);
        }
    }

    /**
     * Starts the upload of each photo of the template's cards that is neither uploaded nor
     * uploading.
     */
    public void uploadPending(String templateId) {
        for (MDHolidayCardCart.CardItem item : MDHolidayCardCart.getInstance().getItemsByTemplateId(templateId)) {
            MDHolidayCardCart.PhotoItem photo = item.getPhotoItem();
            // Photos that are waiting (0) or failed (2) are started; those uploading (1) or
            // completed are skipped.
            if (photo != null && !photo.uploadCompleted && photo.uploadStatus != 1) {
                upload(photo);
            }
        }
    }

    public Set<String> getChangedItems() {
        return changedItems;
    }

    public void reset() {
        changedItems.clear();
    }

    private void upload(final MDHolidayCardCart.PhotoItem photo) {
        // A new token per call is what lets a later upload of the same photo override this one.
        final Object token = new Object();
        synchronized (currentUploads) {
            currentUploads.put(photo, token);
        }
        // Set on the calling thread before the task is queued, so a following uploadPending does
        // not start a second upload of the photo.
        photo.uploadStatus = 1;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    String cartId = MDHolidayCardCart.getInstance().getGuid();
                    // The "http" prefix also matches "https" addresses; these are sent by
                    // reference and never read from the device.
                    if (photo.uri != null && photo.uri.startsWith("http")) {
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("CartID", cartId);
                        fields.put("url", photo.uri);
                        result = JallaTorHolidayApi.getInstance().uploadRemote(fields);
                    } else {
                        File file = new File(photo.uri.replaceFirst("file://", ""));
                        UrlConnectionUploader uploader = new UrlConnectionUploader(
                                HolidayCardUrls.urlMethod(JallaTorHolidayApi.getMethodNameQueryMap(HolidayCardUrls.urlUploadLocal())),
                                progress -> photo.uploadProgress = (int) (progress * 100));
                        HashMap<String, String> fields = new HashMap<>();
                        fields.put("CartID", cartId);
                        fields.put("fileName", file.getName());
                        // The session key is added only when the app has one.
                        JallaTorHolidayApi.addSessionKeyIfHave(fields);
                        for (String key : fields.keySet()) {
                            uploader.addField(key, fields.get(key));
                        }
                        // The file goes in the form part named Filedata, next to the plain fields
                        // above.
                        uploader.addFile("Filedata", file);
                        // An answer that is not JSON throws here and ends as a failed upload.
                        result = new JSONObject(uploader.upload());
                    }
                } catch (Exception e) {
                    // Any exception leaves result null, which marks the photo failed below.
                    e.printStackTrace();
                }
                synchronized (currentUploads) {
                    // Another upload of this photo started after this one: its outcome is dropped,
                    // leaving the status to the newer upload.
                    if (currentUploads.get(photo) != token) {
                        return;
                    }
                    currentUploads.remove(photo);
                    // Success needs a true "result" field; the server's "fileName" becomes the
                    // file_name sent with pricing and checkout.
                    if (result != null && result.optBoolean("result")) {
                        photo.serverFileName = result.optString("fileName");
                        photo.uploadProgress = 100;
                        photo.uploadCompleted = true;
                        photo.uploadStatus = 3;
                        // Saves the card so upload_completed and the server file name survive a
                        // restart.
                        MDHolidayCardCart.getInstance().PhotoItem2File(photo);
                    } else {
                        photo.uploadStatus = 2;
                    }
                }
            }
        });
    }
}
