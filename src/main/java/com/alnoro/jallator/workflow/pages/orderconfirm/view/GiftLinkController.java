/*
 * Controls one drawer row and one separate link item for the gift entry, shown only under a US
 * locale. The constructor snapshots the key_clicked_gift and key_seen_in_drawer_gift preferences,
 * the free count stored under "fg" and the isGiftUSInstalled result. The container methods run
 * only while isAvailable holds. Unlike the free-count-only subtitle in other controllers, the
 * subtitle here also depends on Account.isNewToGift when the app is not installed.
 * updateLinkVisibility re-checks installation live instead of trusting the snapshot.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm.view;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.jallator.AppLocale;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class GiftLinkController implements LinkController {

    protected ViewGroup container;
    protected View itemView;
    /**
     * Snapshot of key_clicked_gift; when true it hides the new badge and the link item.
     */
    private boolean clicked;
    /**
     * Snapshot of key_seen_in_drawer_gift; only updateLinkVisibility reads it.
     */
    private boolean seenInDrawer;
    /**
     * Read under the "fg" key rather than a "gift" key.
     */
    private int freeCount;
    private boolean giftInstalled;

    public GiftLinkController(ViewGroup container, View itemView) {
        this.container = container;
        this.itemView = itemView;
        clicked = AppPreferences.instance().getBoolean("key_clicked_gift", false);
        seenInDrawer = AppPreferences.instance().getBoolean("key_seen_in_drawer_gift", false);
        freeCount = Account.getAppFreeCount("fg");
        // With a null container the install check is skipped, so giftInstalled stays false.
        if (this.container != null) {
            giftInstalled = LegacyUtils.isGiftUSInstalled(this.container.getContext());
        }
    }



    @Override
    public void updateVisibility() {
        if (container == null) {
            return;
        }
        if (!isAvailable()) {
            // GONE rather than INVISIBLE, so an unavailable row takes no space.
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSubtitle() {
        if (container != null && isAvailable()) {
            TextView subtitleTv = container.findViewById(R.id.TextView_sub_title);
            if (subtitleTv == null) {
                // If the container holds no subtitle view, nothing changes.
                return;
            }

            // When installed, the subtitle follows the free count; when not installed, it shows
            // only for a user new to gift, whatever freeCount is. For example, not installed with
            // freeCount 0 and isNewToGift true shows it.
            if (giftInstalled) {
                subtitleTv.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
            } else {
                if (Account.isNewToGift()) {
                    subtitleTv.setVisibility(View.VISIBLE);
                } else {
                    subtitleTv.setVisibility(View.GONE);
                }
            }

            // The same text is set in every branch; only visibility varies.
            subtitleTv.setText(AppLocale.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT));
        }
    }

    @Override
    public void updateNewBadge() {
        if (container != null && isAvailable()) {
            View newBadgeView = container.findViewById(R.id.TextView_springboard_new);
            // The first true condition wins: a purchase, an installed app or a past click hides
            // the badge.
            if (Account.isUserBuyOnGift()) {
                newBadgeView.setVisibility(View.GONE);
            } else if (giftInstalled) {
                newBadgeView.setVisibility(View.GONE);
            } else if (clicked) {
                newBadgeView.setVisibility(View.GONE);
            } else {
                newBadgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void updateLayoutParams() {
        if (container != null && isAvailable()) {
            // getDimension returns pixels as a float, and the int cast drops any fraction.
            Resources rs = PurpleRainApp.getLastInstance().getResources();
            int layoutHeight;
            // Only an installed app with no free count gets dp_54. For example, installed with
            // freeCount 0 gives dp_54; any other available case gives dp_70.
            if (giftInstalled) {
                if (freeCount > 0) {
                    layoutHeight = (int)rs.getDimension(R.dimen.dp_70);
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
                } else {
                    layoutHeight = (int)rs.getDimension(R.dimen.dp_54);
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
                }
            } else {
                layoutHeight = (int)rs.getDimension(R.dimen.dp_70);
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
            }
        }
    }

    public boolean isAvailable() {
        // Short-circuits left to right, so the locale and login are queried only when the
        // developer switch is on.
        return DeveloperPreferences.showGiftLinkInDrawer() && AppLocale.isUS() && Account.hasLogin();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }

        // Each branch hides itemView at the first failing check. The US locale is enforced through
        // isAvailable, not by its own branch. The item shows only when every check passes and the
        // link was neither clicked nor seen.
        if (!Account.hasLogin()) {
            itemView.setVisibility(View.GONE);
        } else if (Account.isUserBuyOnGift()) {
            itemView.setVisibility(View.GONE);
        } else if (!isAvailable()) {
            itemView.setVisibility(View.GONE);
        } else if (LegacyUtils.isGiftUSInstalled(container.getContext())) {
            itemView.setVisibility(View.GONE);
        } else if (!isInDrawer(container.getTag().toString())) {
            itemView.setVisibility(View.GONE);
        } else if (clicked) {
            itemView.setVisibility(View.GONE);
        } else if (seenInDrawer) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when any drawer item's id equals tag. A null or empty list gives false, and two
     * nulls compare equal.
     */
    private boolean isInDrawer(String tag) {
        final ArrayList<DeveloperPreferences.DrawerItem> drawerList = DeveloperPreferences.getDrawerList();
        if (CollectionUtils.isEmpty(drawerList)) {
            return false;
        }
        for (int i = 0; i < drawerList.size(); i++) {
            DeveloperPreferences.DrawerItem item = drawerList.get(i);
            if (TextUtils.equals(tag, item.getId())) {
                return true;
            }
        }
        return false;
    }

}
