/*
 * Shows a full-screen rewards welcome image, loaded from a configured URL and scaled to the screen
 * width, with a "see my rewards" button. For the ORDER_SUMMARY and DEEP_LINK entry points the
 * button opens MyRewardsActivity and passes the entry point on; for any other entry point it
 * closes this screen. Creating the screen also hides the "no thanks" view and calls
 * RewardsManager.disableRewardsScreen.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fptiles.ww.R;

public class MyRewardsWelcomeActivity extends FBYActivity {

    private FBYActivity activity;
    private RewardsManager.RewardsEntryPoint entryPoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_activity_holidaycard_fullscreen_image);
        activity = this;
        // This is null when the intent has no "from" extra, and then the button just finishes.
        entryPoint = (RewardsManager.RewardsEntryPoint) getIntent().getSerializableExtra("from");

        ImageView rewardsImage = findViewById(R.id.image_full_screen);
        rewardsImage.setScaleType(ImageView.ScaleType.MATRIX);
        BannerLoader.getInstance().loadBannerInto(DeveloperPreferences.getRewardsWelcomeUrl(), rewardsImage, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View v, Bitmap loadedImage) {
                Matrix matrix = new Matrix();
                // Uses one scale factor on both axes, screen width divided by bitmap width, so the
                // image fills the width and keeps its aspect ratio; a 540x800 bitmap on a 1080 px
                // screen scales by 2.0 to 1080x1600.
                matrix.postScale(LegacyUtils.getScreenWidth(activity) * 1f / loadedImage.getWidth(),
                        LegacyUtils.getScreenWidth(activity) * 1f / loadedImage.getWidth());
                ((ImageView) v).setImageMatrix(matrix);
            }
        });
        AppCompatButton button = findViewById(R.id.button_personalize);
        button.setText(R.string.SEE_MY_REWARDS);
        ViewCompat.setBackgroundTintList(button, ContextCompat.getColorStateList(this, R.color.btn_default_holo_reward_black_color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entryPoint == RewardsManager.RewardsEntryPoint.ORDER_SUMMARY || entryPoint == RewardsManager.RewardsEntryPoint.DEEP_LINK) {
                    Intent intent = new Intent(activity, MyRewardsActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("from", entryPoint);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    finish();
                }
            }
        });
        // INVISIBLE hides the view but keeps its layout space.
        findViewById(R.id.txt_nothanks).setVisibility(View.INVISIBLE);
        RewardsManager.getInstance().disableRewardsScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is hidden again on every resume, not only once in onCreate.
        LegacyUtils.hideStatusBar(this);
    }
}
