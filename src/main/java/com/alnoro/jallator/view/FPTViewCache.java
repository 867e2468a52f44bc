/*
 * Keeps tile views for reuse in an LRU map of soft references, keyed by the item's cart summary,
 * the preview mode or view size, and extra workflow details. It also builds stock-photo
 * placeholder items for a layout. getOrCreateView looks in the cache first; on a hit it detaches
 * the view from its parent and notifies the listener, and on a miss it binds a new view and stores
 * it. buildCacheKey reads the tile project manager's current project on every call, so keys depend
 * on which project is current.
 */
package com.alnoro.jallator.view;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.collection.LruCache;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches FPTView instances keyed by tile content and view size.
 */
public class FPTViewCache {
    private static final String TAG = "a";

    private static FPTViewCache sInstance;

    // key is built from the tile content and view size, value is the soft reference of FPTView
    private LruCache<String, SoftReference<FPTView>> viewCache;

    // protected ctor to enforce use of the singleton.
    protected FPTViewCache() {
        // LruCache counts each entry as one unless sizeOf is overridden, so at most 40 views are
        // held and the least recently used is evicted first; the garbage collector may also clear
        // soft references under memory pressure.
        viewCache = new LruCache<String, SoftReference<FPTView>>(40);
    }

    /**
     * Retrieve singleton
     */
    public static FPTViewCache getInstance() {
        if (sInstance == null) {
            sInstance = new FPTViewCache();
        }

        return sInstance;
    }

    /**
     * Retrieve an instance of FPTView either from cache or to a new instance.
     */
    public FPTView getOrCreateView(Context ctx,
                                   PTItem item,
                                   int viewWidth,
                                   int viewHeight,
                                   FPTViewOptions options,
                                   FPTView.TileStateListener listener) {
        FPTView retView = null;

        // options is dereferenced without a null check here, so callers must pass a non-null
        // options object, unlike createView.
        if (options.isCacheEnabled()) {
            // try to get from cache
            if (viewCache != null && viewCache.size() > 0) {
                if (item != null) {
                    try {
                        // Items without a cart item skip the lookup because the key is built from
                        // the cart item's summary JSON.
                        if (item.getCartItem() != null) {
                            String key = buildCacheKey(item, viewWidth, viewHeight, options);
                            SoftReference<FPTView> sfView = viewCache.get(key);
                            if (sfView != null) {
                                // A cleared soft reference returns null, and the code then falls
                                // through to creating a new view.
                                retView = sfView.get();
                                if (retView != null) {
                                    // found the view, need to reset the state before returning
                                    if (retView.getParent() != null) {
                                        ((ViewGroup) retView.getParent()).removeView(retView);
                                    }
                                    // bind is not run again on a hit, so the view keeps the state
                                    // from its first binding; the listener is told right away that
                                    // the tile is ready.
                                    if (listener != null) {
                                        listener.onTileLoadComplete(retView);
                                    }
                                    return retView;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception during lookup, including one from building the key, is
                        // printed and a fresh view is created instead.
                        ex.printStackTrace();
                    }
                }
            }
        }

        // if not found, we should initialize a view
        retView = new FPTView(ctx);
        retView.bind(ctx, item, viewWidth, viewHeight, options, listener);

        if (options.isCacheEnabled()) {
            // put in cache for next time reuse
            if (item != null && item.getCartItem() != null) {
                // The same key is used as in the lookup, so a later call with an equal item, size
                // and options finds this view; putting an existing key replaces the older entry.
                String key = buildCacheKey(item, viewWidth, viewHeight, options);
                SoftReference<FPTView> sfView = new SoftReference<FPTView>(retView);
                viewCache.put(key, sfView);
            }
        }
        return retView;
    }

    /**
     * Never touches the cache: it binds a new view to a blank item, shown as an add placeholder
     * when the options mark an empty tile; null options are allowed here.
     */
    public FPTView createView(Context ctx, int viewWidth, int viewHeight, FPTViewOptions options, FPTView.TileStateListener listener) {
        FPTView retView = new FPTView(ctx);

        PTItem item = new PTItem();
        if (options != null && options.isEmptyTile()) {
            item.setShowAddPlaceholder(true);
        }
        retView.bind(ctx, item, viewWidth, viewHeight, options, listener);
        return retView;
    }


    public HashMap<Point, PTItem> createStockItemMap(String templateId) {
        HashMap<Point, PTItem> placeHolderItemMap = new HashMap<Point, PTItem>();

        // Initial the mock up stock photo map.
        ArrayList<Point> placeHolders = new ArrayList<Point>();

        // An unknown template leaves the placeholder list empty, so an empty map is returned.
        LayoutTemplate template = LayoutManager.getInstance().findTemplate(templateId);
        if (template != null) {
            placeHolders = template.getPlaceHolders();
        }

        int nPreviewIndex = 1;
        for (int nIndex = 0; nIndex < placeHolders.size(); ++nIndex) {
            try {
                CartItem cartPhpto = new CartItem();
                // The id goes into the view cache key, so each layout's stock tile keeps its own view.
                cartPhpto.itemId = templateId + "_" + nIndex;

                String previewKey;

                // Preview names run stock_select_1 through stock_select_25 and then wrap, so the
                // 26th placeholder gets stock_select_1 again.
                previewKey = String.format("stock_select_%d", nPreviewIndex++);
                int previewId = PurpleRainApp.getLastInstance().getResources().getIdentifier(previewKey, "drawable", PurpleRainApp.getLastInstance().getPackageName());

                // getIdentifier returns 0 when no drawable has that name, so stock_select_25 is
                // used as the fallback.
                if (previewId == 0) {
                    previewId = PurpleRainApp.getLastInstance().getResources().getIdentifier("stock_select_25", "drawable", PurpleRainApp.getLastInstance().getPackageName());
                }
                cartPhpto.uri = "drawable://" + previewId;
                if (nPreviewIndex > 25) {
                    nPreviewIndex = 1;
                }

                cartPhpto.source = Source.Local;
                cartPhpto.preview = cartPhpto.uri;
                // The map is keyed by placeholder position, so duplicate points keep only the last
                // item.
                Point nKey = placeHolders.get(nIndex);
                PTItem tileItem = new PTItem();
                tileItem.setPosition(nKey);
                tileItem.setCartItem(cartPhpto);
                placeHolderItemMap.put(nKey, tileItem);
            } catch (Exception ex) {
                // A failing placeholder is skipped and the loop continues with the rest.
                ex.printStackTrace();
            }
        }
        return placeHolderItemMap;
    }

    private String buildCacheKey(PTItem item, int viewWidth, int viewHeight, FPTViewOptions options) {
        String previewModeName = "";
        // In singlerow mode the size is left out, so the same item shares one view at any size;
        // otherwise a 300 by 200 view gives "300_200".
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
            previewModeName = TileProjectManager.getInstance().getCurrentProject().getPreviewMode().name();
        } else {
            previewModeName = String.format("%d_%d", viewWidth, viewHeight);
        }
        // For example, the summary JSON plus "_300_200" forms the base key.
        String key = makeKey(item.getCartItem().toSummaryJson().toString(), previewModeName);
        // The template id and multi-tile info are appended only inside the multi-tile workflow, so
        // otherwise identical tiles from different layouts stay separate.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow() && options.getMultiTileInfo() != null) {
            key += (TileProjectManager.getInstance().getCurrentProject().getTemplateId() + options.getMultiTileInfo().toString());
        }
        // Only the first caption's text is added, and only in the custom-text workflow.
        if (EditorActivity.isShowCustomTextWorkflow() && item.getCaptions() != null && !item.getCaptions().isEmpty()) {
            key = key + item.getCaption(0).getText();
        }
        // The shape color counts only when a shape name is set.
        if (!TextUtils.isEmpty(item.getShapeName())) {
            if (!TextUtils.isEmpty(item.getShapeColor())) {
                key = key + item.getShapeName() + item.getShapeColor();
            } else {
                key = key + item.getShapeName();
            }
        }
        return key;
    }

    private String makeKey(String jsonObj, String previewModeName) {
        return jsonObj + "_" + previewModeName;
    }

    public void clearCache() {
        if(viewCache != null) {
            // Clears every entry, but views already handed to callers stay in use.
            viewCache.evictAll();
        }
    }
}
