/*
 * Restores a saved cart from its .psl JSON files and discards it on request, with all state held
 * by one lazily created instance. loadSavedOrders restores and resets the cart, and if the cart
 * folder holds .psl files, parses them on a background task under a lock and then broadcasts
 * save_order_load_finished. discardSavedOrder stops that parse, deletes the .psl files, tells the
 * server to start the cart over and creates a new cart. If a parse is still due, it only sets
 * deleteRequested, and the background task repeats the discard afterwards.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Class to parse psl files into memory.
 */
public class SavedOrderManager {

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static SavedOrderManager instance;
    /**
     * Held for the whole background parse and for each discard, so deleting files and creating a
     * new cart never overlap with loading items.
     */
    final Lock lock;
    final Condition condition;
    /**
     * Set by discardSavedOrder; the parse loop checks it before each file and stops early.
     */
    private volatile boolean cancelRequested = false;
    /**
     * True from when loadSavedOrders schedules a parse until loadOrderFiles finishes;
     * ContinueOrderDialog reads it through isLoading.
     */
    private volatile boolean loading = false;
    /**
     * Set together with loading when a parse is scheduled and cleared by discardSavedOrder; unlike
     * loading, it stays true after the parse ends.
     */
    private volatile boolean loadPending = false;
    /**
     * Set when a discard comes in while a parse is due; the background task then runs the discard
     * again after parsing.
     */
    private volatile boolean deleteRequested = false;
    public boolean checkoutPending = false;

    private SavedOrderManager() {
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    public static SavedOrderManager getInstance() {
        if (instance == null) {
            instance = new SavedOrderManager();
        }
        return instance;
    }

    /**
     * This is a heavy loading method to parse cart items from psl files. If return true, it
     * doesn't mean that all cart items are successfully loaded.
     */
    public boolean loadSavedOrders() {
        boolean ok = false;
        // All three flags are cleared first, so a new load is not stopped by a cancel left over
        // from an earlier discard.
        loadPending = loading = cancelRequested = false;

        try {
            // make sure we have the data
            Cart.getInstance().restoreCart();

            // A stored copy order wins over the saved files: the saved cart is discarded and true
            // is returned without parsing any file.
            if (Cart.getInstance().isCopyOrderStored()) {
                AnalyticsTracker.getInstance().saveCartChange(
                        Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_COPYORDER);
                discardSavedOrder();
                return true;
            }
            else{
                // start in a clean state
                String cartGuid = Cart.getInstance().getCartGuid();
                String p = PurpleRainApp.getLastInstance().getCartItemsPath() + "/" + cartGuid;

                Cart.getInstance().resetCartState();
                loadSavedTileProject();

                final File dir = new File(p);
                if (dir.exists() && dir.isDirectory()) {
                    final String[] files = dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File f, String filename) {
                            return filename.endsWith(".psl");
                        }
                    });

                    // For a folder with no .psl files nothing is scheduled, loading stays false,
                    // and true is still returned.
                    if (files.length > 0) {
                        loading = true;
                        loadPending = true;
                        deleteRequested = false;

                        PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                loadOrderFiles(dir, files);

                                // Runs on the background thread after loadOrderFiles has released
                                // the lock and cleared loading, so this discard call really
                                // deletes.
                                if (deleteRequested) {
                                    // A delete was requested while we were parsing the files. Time
                                    // to delete now
                                    discardSavedOrder();
                                    deleteRequested = false;
                                }
                            }
                        });
                    }

                    // True is returned before the background parse has finished.
                    ok = true;
                } else {
                    // A missing folder is created, and the result is whether mkdirs succeeded.
                    ok = dir.mkdirs();
                }
            }

        } catch (Exception e) {
            // An exception from restoring, resetting or listing is logged, and ok stays false.
            AppLogger.error(e.toString());
        }

        return ok;
    }

    /**
     * Parses each file into a cart item under the lock and skips the remaining files once
     * cancelRequested is set; a file that fails is reported and skipped without stopping the
     * others. loading is cleared and the lock released in finally, and then
     * save_order_load_finished is broadcast, also after a cancel or an error.
     */
    private boolean loadOrderFiles(File dir, String[] files) {
        boolean ok = true;
        lock.lock();

        try {
            int count = files.length;

            for (int i = 0; i < count; i++) {
                final String fileName = files[i];

                try {
                    if (cancelRequested)
                        break;

                    JSONObject json = JsonFiles.getJSONFormFile(dir + "/" + fileName);
                    Source source = Source.Local;

                    // kCartPhotoSource may hold an enum index or a name. "1" selects
                    // Source.values()[1]; text that fails to parse, or an index out of range, is
                    // matched by name ignoring case; with no match, source stays Local.
                    if (!json.isNull("kCartPhotoSource")) {
                        String sourceString = json.getString("kCartPhotoSource");

                        try {
                            source = Source.values()[Integer.parseInt(sourceString)];
                        } catch (Exception e) {
                            // name and not an int
                            for (Source s : Source.values()) {
                                if (s.name().compareToIgnoreCase(sourceString) == 0) {
                                    source = s;
                                    break;
                                }
                            }
                        }
                    }

                    // Now create the new cart item
                    if (!Cart.getInstance().addItemFromJson(json)) {
                        AppLogger.error("Item load failed by : " + fileName);
                    }
                } catch (Exception e) {
                    AppLogger.sendExceptionToGA(e);
                }
            }

            // done!
            Cart.getInstance().onItemsLoaded();
        } catch (Exception e) {
            ok = false;
            AppLogger.sendExceptionToGA(e);
        } finally {
            loading = false;
            lock.unlock();
        }

        // notify listeners that the saved order has been loaded
        Intent intent = new Intent();
        intent.setAction("save_order_load_finished");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);

        return ok;
    }

    public void discardSavedOrder() {
        // Set before taking the lock, so a running parse stops at its next file and gives up the
        // lock sooner.
        cancelRequested = true;
        lock.lock();
        try {
            // Once the lock is held, loading can still be true only if a parse was scheduled but
            // has not yet taken the lock, because loadOrderFiles clears loading before unlocking.
            // In that case only deleteRequested is set, and the repeat call from the background
            // task does the deleting.
            if (!loading) {
                deleteRequested = false;

                postStartOver(Cart.getInstance().getCartGuid());
                AppPreferences.instance().putBoolean(Cart.squarePhotoHasPromptKey, false);

                String p = PurpleRainApp.getLastInstance().getCartItemsPath() + "/"
                        + Cart.getInstance().getCartGuid();
                final File dir = new File(p);
                if (dir.exists() && dir.isDirectory()) {
                    final String[] files = dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".psl");
                        }
                    });
                    int count = files.length;
                    for (int i = 0; i < count; i++) {
                        final String fileName = files[i];
                        try {
                            File fileItem = new File(dir + "/" + fileName);
                            if (!fileItem.delete()) {
                                AppLogger.error("Item delete failed by : " + fileName);
                            }
                        } catch (Exception e) {
                            AppLogger.error("Item delete failed by : " + fileName);
                        }
                    }
                }
            } else {
                deleteRequested = true;
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
            // On any exception, the whole cart items folder, not just this cart's folder, is
            // deleted recursively.
            String p = PurpleRainApp.getLastInstance().getCartItemsPath();
            recursionDeleteFile(new File(p));
        } finally {
            Cart.getInstance().clearCopyOrderFlag();
            // The cart is reset and recreated once its files are deleted. When deletion is
            // deferred, the later call from the background loader does it.
            if (!deleteRequested) {
                Cart.getInstance().resetCart();
                Cart.getInstance().createNewCart();
            }
            // The checkout flag and the enter_multi_workflow key are cleared on every discard,
            // whether or not deletion was deferred.
            setCheckoutClicked(false);
            AppPreferences.instance().getInt("DropboxSelectPhotoPosition", 0);

            AppPreferences.instance().remove("enter_multi_workflow");

            lock.unlock();
            loadPending = false;
        }
    }

    /**
     * Deletes files and folders depth first, because File.delete cannot remove a folder that still
     * has entries. Failures are ignored, and a path that does not exist is left alone.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * Storing true also records the current cart guid as last_cart_id; storing false leaves any
     * stored id in place.
     */
    public static void setCheckoutClicked(boolean b) {
        AppPreferences.instance().putBoolean("order_checkout_clicked", b);

        if (b == true) {
            AppPreferences.instance().putString("last_cart_id", Cart.getInstance().getCartGuid());
        }
    }

    public static boolean getCheckoutClicked() {
        return AppPreferences.instance().getBoolean("order_checkout_clicked", false);
    }

    public static String getLastCartId() {
        // Returns an empty string when no id has been stored.
        return AppPreferences.instance().getString("last_cart_id", "");
    }

    public static void removeLastCartId() {
        AppPreferences.instance().remove("last_cart_id");
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasPendingLoad() {
        // Requires both a load scheduled since the last loadSavedOrders and not discarded, and
        // saved tile projects reported by the tile project manager.
        return loadPending && TileProjectManager.getInstance().hasProjects();
    }

    /**
     * The server result is only logged; the discard goes on without waiting for it.
     */
    private void postStartOver(String cartGuid) {
        ServerApi.getsInstance().cartStartOver(cartGuid, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ScreenLog.debug("postStartOver", "SUCCESS");
            }

            @Override
            public void onError(JSONObject result) {
                ScreenLog.debug("postStartOver", "FAILED");
            }
        });
    }

    private void loadSavedTileProject() {
        TileProjectManager.getInstance().loadSavedProject();
    }
}
