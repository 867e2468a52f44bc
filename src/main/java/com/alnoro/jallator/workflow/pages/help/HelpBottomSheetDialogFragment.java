/*
 * Shows a help bottom sheet whose rows open live chat feedback, an FAQ web page or a product info
 * web page, or start a quick tutorial overlay on the host screen, and each row also closes the
 * sheet. The optional "screen_name" argument is read into a field when the view is built. It is
 * then passed on to the feedback screen and decides whether the tutorial row appears. The live
 * chat row is shown only while a developer preference flag is on.
 */
package com.alnoro.jallator.workflow.pages.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackInitScreenActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class HelpBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private String screenName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied to the context before any view is inflated, so strings loaded
        // later come out in the chosen language.
        LocaleManager.sharedManager().applyLocaleToContext(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_help_bottom_sheet, container, false);

        TextView mLiveHelp = rootView.findViewById(R.id.live_help);

        Bundle args = getArguments();
        if (args != null) {
            // screenName stays null when there are no arguments or no such key, which hides the
            // tutorial row and sends null to the feedback screen.
            screenName = args.getString("screen_name", null);
        }

        // Only the visibility depends on the flag; the click listener below is attached either
        // way.
        if (DeveloperPreferences.liveChatEnabled) {
            mLiveHelp.setVisibility(View.VISIBLE);
        } else {
            mLiveHelp.setVisibility(View.GONE);
        }

        mLiveHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenLog.debug("HelpBottomSheetDialogFr", "onClick: live chat");
                // The context is null once the fragment is detached, so no screen starts then, but
                // the sheet is still dismissed.
                if (getContext() != null) {
                    Intent feedbackIntent = new Intent(getContext(), FeedbackInitScreenActivity.class);
                    feedbackIntent.putExtra("screen_name", screenName);
                    // Tells the feedback screen that it was opened from this help sheet's live
                    // chat row.
                    feedbackIntent.putExtra("is_popup_from_livehelp", true);
                    startActivity(feedbackIntent);
                }
                dismiss();
            }
        });

        TextView mFAQs = rootView.findViewById(R.id.faqs);
        mFAQs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenLog.debug("HelpBottomSheetDialogFr", "onClick: faqs");

                if (getActivity() != null) {
                    // The FAQ page opens through the shared navigator with a localized title, and
                    // only while an activity is attached.
                    ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlFAQ(), RegionHelper.getString(R.string.FAQs));
                }
                dismiss();
            }
        });

        TextView mProductInfo = rootView.findViewById(R.id.product_info);

        mProductInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenLog.debug("HelpBottomSheetDialogFr", "onClick: product info");
                if (getActivity() != null) {
                    // When the network check returns false, no web page opens, but the sheet still
                    // dismisses below.
                    if (ConnectivityChecker.checkNetworkAvailableAndAlert(getActivity())) {
                        String priceURL = ServerUrls.urlForStaticPage("preview.php");

                        Intent webviewIntent = new Intent(getContext(), WebViewActivity.class);

                        webviewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Bundle bundleData = new Bundle();
                        bundleData.putString("WebData", priceURL);
                        bundleData.putString("Title", RegionHelper.getString(R.string.product_info));
                        bundleData.putBoolean("DoneActionBar", false);
                        webviewIntent.putExtras(bundleData);

                        getActivity().startActivity(webviewIntent);
                        // The new page slides in from the right while the current screen stays
                        // still.
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
                dismiss();
            }
        });

        TextView quickTutorial = (TextView) rootView.findViewById(R.id.tvQuickTutorial);

        // The tutorial row shows on the preview strip screen only outside the multi-tile workflow,
        // or on the editor screen; every other screen name hides it.
        if ((PTPreviewTilesStripActivity.TAG5.equals(screenName) && !PTSelectMultiActivity.enterMultiTilesWorkflow())
                || EditorActivity.TAG8.equals(screenName)) {
            quickTutorial.setVisibility(View.VISIBLE);
            quickTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet closes first, and the overlay is then picked by the host
                    // activity's class, not by screenName; a host of any other class gets no
                    // overlay.
                    dismiss();
                    if (getActivity() != null && (getActivity() instanceof PTPreviewTilesStripActivity)) {
                        ((PTPreviewTilesStripActivity) getActivity()).showTutorialOverlay(true);
                    } else if (getActivity() != null && getActivity() instanceof EditorActivity) {
                        ((EditorActivity) getActivity()).showTutorialOverlay(true);
                    }
                }
            });
        } else {
            quickTutorial.setVisibility(View.GONE);
        }

        // Cancel only closes the sheet and opens nothing.
        TextView mCancel = rootView.findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
