/*
 * Extends the face detector so detection results are copied into cart items. saveFaces stores each
 * result in the PhotoFaceStore singleton and, if the cart holds a matching item, writes the
 * anchor, face list and primary face and rebuilds its edit info for the current tile type.
 * saveFacesToCartItem later applies a stored result to a given item in the same way, but builds
 * edit info for the first supported size instead. The one instance is created when the class is
 * initialised.
 */
package com.alnoro.jallator.faces;

import android.graphics.PointF;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.model.PhotoFaceStore;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.List;

public class PhotoFaceSaver extends FaceDetector {
    private static final String TAG = "a";
    /**
     * Created at class initialisation, so super.init receives whatever getLastInstance returns at
     * that moment.
     */
    private static PhotoFaceSaver INSTANCE = new PhotoFaceSaver();

    private PhotoFaceSaver() {
        super.init(PurpleRainApp.getLastInstance());
    }

    public static PhotoFaceSaver getsInstance() {
        return INSTANCE;
    }

    @Override
    public void saveFaces(WDFaceResult result, Photo photo) {
        if (result == null) {
            ScreenLog.error(TAG, "saveFacesDataToPhotoItem: result == null");
            return;
        }
        // The result is stored even when no cart item matches; only the item update is skipped.
        String projectId = CartItem.getItemIDByPhoto(photo);
        // Save the face detection results to the singleton PhotoFaceStore.
        PhotoFaceStore.getInstance().saveFaceResult(photo, projectId, result);
        // Save the face detection results to the project.
        CartItem item = Cart.getInstance().getItemById(projectId);
        if (item != null) {
            PointF anchor = result.getAnchor();
            List<WDFace> faces = result.getFaces();
            WDFace primaryFace = result.getFace();

            // A null anchor leaves the item's earlier face coordinates as they were, while the
            // face list and primary face are still replaced.
            if (null != anchor) {
                item.setFaceX(anchor.x);
                item.setFaceY(anchor.y);
            }
            item.setFaces(faces);
            item.setFace(primaryFace);
            String tileType = Price.getInstance().getCurrentTileType();
            // Edit info is rebuilt last, after all face fields have been assigned.
            item.initEditInfo(tileType, new PhotoEditHelper.ImageSize(item.getImageWidth(), item.getImageHeight()), false);
        }
    }

    public void saveFacesToCartItem(CartItem projectItem) {
        if (projectItem == null) {
            ScreenLog.error(TAG, "saveFacesDataToPhotoItem: item == null");
            return;
        }
        // The result is looked up by the id from Cart.getOriginalItemID, not by the item's own id.
        String photoId = Cart.getOriginalItemID(projectItem.itemId);
        WDFaceResult result = getFaceResult(photoId);
        if (result == null) {
            ScreenLog.error(TAG, "saveFacesDataToPhotoItem: result == null");
            return;
        }
        PointF anchor = result.getAnchor();
        List<WDFace> faces = result.getFaces();
        WDFace primaryFace = result.getFace();
        if (null != anchor) {
            projectItem.setFaceX(anchor.x);
            projectItem.setFaceY(anchor.y);
        }
        projectItem.setFaces(faces);
        projectItem.setFace(primaryFace);
        // Uses the first supported size rather than the current tile type. An empty size list
        // makes get(0) throw.
        projectItem.initEditInfo(Cart.getSupportedSizes().get(0), new PhotoEditHelper.ImageSize(projectItem.getImageWidth(), projectItem.getImageHeight()), false);
    }
}
