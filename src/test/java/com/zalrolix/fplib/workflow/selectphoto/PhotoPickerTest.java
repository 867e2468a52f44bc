package com.zalrolix.fplib.workflow.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J05: the picker as the home screen opens it, and the selection rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    @Test
    public void showOpensThePickerInTheRequestedMode() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        PhotoPicker.show(caller, SelectMode.MODE_SINGLECHOICE_NODUPLICATE, "", false, true, true,
                HomeBaseFragment.selectPhotoCallback);

        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SelectMode.MODE_SINGLECHOICE_NODUPLICATE, SelectMode.valueOf(started.getIntExtra("mode", -1)));
        assertTrue(started.getBooleanExtra("singlemode", false));
        assertTrue(PhotoPicker.isShown());
        // While the picker runs, fplib's hosted mode is off.
        assertFalse(FPLibManager.getInstance().isEnabled());
    }

    @Test
    public void onlyCanSelectWarningAndCoverResultsLetAPhotoBeSelected() {
        for (SelectItemResult r : SelectItemResult.values()) {
            boolean expected = r == SelectItemResult.CAN_SELECT || r == SelectItemResult.WARNING
                    || r == SelectItemResult.COVER_CAN_SELECT;
            assertEquals(r.name(), expected, r.isSelectable());
        }
    }
}
