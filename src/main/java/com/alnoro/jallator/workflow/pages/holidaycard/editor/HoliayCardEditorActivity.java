/*
 * Hosts the holiday card photo editor for one template, given by the templateID extra, inside a
 * HolidayCardEditFragment. On creation it looks up the cart item for that template and keeps its
 * photo, edit info and face data. Image changes reported through imageChanged mark the screen
 * dirty. Leaving while dirty shows a dialog that either saves the touch view's edit state into the
 * cart item or writes the kept values back. Leaving clean, or after saving, returns result code 1
 * with whether the fragment replaced the photo.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

public class HoliayCardEditorActivity extends FBYActivity implements ImageTouchView.OnImageChangeListener {

    /**
     * Key for the cart item lookup; stays null if the intent has no templateID extra.
     */
    protected String templateId;
    public interface PhotoEditedListener {
        public abstract void onPhotoEdited();
    }

    protected DisplayMetrics displayMetrics = new DisplayMetrics();
    protected ImageTouchView imageTouchView;

    /**
     * Cart item plus the photo, edit info and face data taken from it in onCreate; the Don't save
     * button writes these back onto the item.
     */
    private MDHolidayCardCart.CardItem cardItem;
    private MDHolidayCardCart.PhotoItem photoItem;
    private PhotoEditHelper.ImageMeta editInfo;
    /**
     * Static, so one listener is shared by all instances; saveCurrent calls it after storing edit
     * info.
     */
    private static PhotoEditedListener listener;

    /**
     * Used to post dialog actions so they run after the click handler has returned.
     */
    private Handler handler;
    private AlertDialog dialog;
    /**
     * Set by imageChanged and cleared by saveCurrent; decides whether leaving needs the dialog.
     */
    private boolean dirty = false;

    private WDFaceResult faceResult = null;

    protected HolidayCardEditFragment editFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_holiday_editor);
        initToolbar(R.id.holidaycardbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("templateID")) {
            templateId = bundle.getString("templateID");
        }
        // With no cart item for the template, the kept values stay null and Don't save has nothing
        // to write back.
        cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        if (cardItem != null) {
            photoItem = cardItem.getPhotoItem();
            editInfo = cardItem.getEditInfo();
            faceResult = cardItem.getFaceInfo();
        }
        handler = new Handler();

        editFragment = new HolidayCardEditFragment();
        editFragment.setTemplateID(templateId);
        showFragment(editFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation goes through the same unsaved-changes check as Back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the dialog is shown, the Runnable runs only after Save; otherwise the result is
        // returned at once. Result code 1 equals RESULT_FIRST_USER.
        if (!confirmUnsavedChanges(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("isPhotoReplaced", editFragment.isPhotoReplaced());
                setResult(1, intent);
                finish();
            }
        })) {
            Intent intent = new Intent();
            intent.putExtra("isPhotoReplaced", editFragment.isPhotoReplaced());
            setResult(1, intent);
            finish();
        }
    }

    /**
     * Returns true when the dialog was shown, and the caller must then not finish; false means
     * nothing is unsaved. The dialog is built only once, so its Save button keeps the Runnable
     * given on the first call.
     */
    private boolean confirmUnsavedChanges(final Runnable action) {
        if (dirty) {
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.DLG_TXT_HC_NOT_SAVE).setTitle(R.string.DLG_TITLE_UNSAVED_CHANGES).setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fetches the item again if onCreate found none; values that
                                    // were null then are left as they are on the item.
                                    if (cardItem == null) {
                                        cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
                                    }
                                    if (cardItem != null) {
                                        if (photoItem != null) {
                                            cardItem.setPhotoItem(photoItem);
                                        }

                                        if (editInfo != null) {
                                            cardItem.setEditInfo(editInfo);
                                        }

                                        if (faceResult != null) {
                                            cardItem.setFaceInfo(faceResult);
                                        }
                                    }
                                    // Finishes without setting a result, unlike the Save path.
                                    finish();
                                }
                            });
                        }
                    }
                }).setPositiveButton(R.string.TXT_SAVE, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Stores the edit state and clears dirty before the caller's
                                // action, so a later back press will not prompt again.
                                saveCurrent();
                                setDirty(false);

                                if (handler != null) {
                                    handler.post(action);
                                }
                            }
                        });
                dialog = builder.create();
            }
            // Avoids showing a dialog that is already visible after a repeated back press.
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return true;
        }

        return false;
    }
    public void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void imageChanged(View svTemp) {
        setDirty(true);
    }

    public void saveCurrent() {
        // Both lookups are lazy: the cart item may have been absent in onCreate, and the touch
        // view comes from the fragment.
        if (this.cardItem == null) {
            this.cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        }

        if (this.imageTouchView == null) {
            this.imageTouchView = editFragment.getImageTouchView();
        }

        // Edit info is stored in relative form from the mask helper; if any piece is missing
        // nothing is stored, but the listener still fires and dirty is cleared.
        if (cardItem != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            cardItem.setEditInfo(imageTouchView.getMaskHelper().toRelativeMeta());
        }
        if (listener != null) {
            listener.onPhotoEdited();
        }

        setDirty(false);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        // An added fragment is just shown; otherwise it replaces whatever is in the container,
        // with fade animations.
        if (fragment.isAdded()) {
            fragmentManager.show(fragment);
        } else {
            fragmentManager.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            fragmentManager.replace(R.id.layout_fragment, fragment);
        }

        try {
            // commitAllowingStateLoss lets the commit go through after state has been saved
            // instead of throwing; any other IllegalStateException is printed.
            fragmentManager.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
