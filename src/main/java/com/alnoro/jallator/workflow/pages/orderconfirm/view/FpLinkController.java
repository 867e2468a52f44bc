/*
 * Controls one drawer row and one separate link item for the "fp" entry. The constructor snapshots
 * the key_clicked_fp and key_seen_in_drawer_fp preferences, the install state and the "fp" free
 * count. The update methods combine these snapshots with live account checks. Unlike the
 * locale-bound controllers, isAvailable has no locale condition. The subtitle prefixes the free
 * count to a singular or plural string.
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

public class FpLinkController implements LinkController {

    protected ViewGroup container;
    protected View itemView;
    /**
     * Snapshot of key_clicked_fp; when true it hides the new badge and the link item.
     */
    private boolean clicked;
    private int freeCount;
    private boolean fpInstalled;
    /**
     * Snapshot of key_seen_in_drawer_fp; only updateLinkVisibility reads it.
     */
    private boolean seenInDrawer;


    public FpLinkController(ViewGroup container, View itemView) {
        this.container = container;
        this.itemView = itemView;
        clicked = AppPreferences.instance().getBoolean("key_clicked_fp", false);
        seenInDrawer = AppPreferences.instance().getBoolean("key_seen_in_drawer_fp", false);
        // Uses the application instance rather than the container's context, so fpInstalled is
        // computed even when container is null.
        fpInstalled = LegacyUtils.isFPInstalled(PurpleRainApp.getLastInstance());
        freeCount = Account.getAppFreeCount("fp");

    }


    @Override
    public void updateSubtitle() {
        if (container != null && isAvailable()) {
            TextView subtitleTv = container.findViewById(R.id.TextView_sub_title);
            if (subtitleTv == null) {
                // If the container holds no subtitle view, nothing changes.
                return;
            }
            // Zero or a negative count hides the subtitle, but its text is still set below.
            subtitleTv.setVisibility(freeCount > 0? View.VISIBLE : View.GONE);
            // freeCount 1 (and 0 or below) picks the singular string, and 2 or more picks the
            // plural. For example, 3 yields "3 " followed by the plural text, and 0 yields "0 "
            // plus the singular text on a hidden view.
            String freeStr = AppLocale.getString(freeCount > 1
                    ? R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL : R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR);
            String subtitle = TextUtils.concat(String.valueOf(freeCount), " ", freeStr).toString();
            subtitleTv.setText(subtitle);

        }
    }

    @Override
    public void updateNewBadge() {
        if (container == null) return;
        if (!isAvailable()) return;

        View newBadgeView = container.findViewById(R.id.TextView_springboard_new);
        // The first true condition wins: a purchase, an installed app or a past click hides the
        // badge.
        if (Account.isUserBuyOnFP()) {
            newBadgeView.setVisibility(View.GONE);
        } else if (fpInstalled) {
            newBadgeView.setVisibility(View.GONE);
        } else if (clicked) {
            newBadgeView.setVisibility(View.GONE);
        } else {
            newBadgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateLayoutParams() {
        if (container == null) return;
        if (!isAvailable()) return;

        // getDimension returns pixels as a float, and the int cast drops any fraction.
        Resources rs = PurpleRainApp.getLastInstance().getResources();
        int layoutHeight;
        // Only an installed app with no free count gets dp_54. For example, installed with
        // freeCount 0 gives dp_54; installed with 1, or not installed, gives dp_70.
        if (fpInstalled) {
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

    public boolean isAvailable() {
        // Short-circuits, so login is queried only when the developer switch is on.
        return DeveloperPreferences.showFPLinkInDrawer() && Account.hasLogin();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }

        // Each branch hides itemView at the first failing check. The item shows only for a
        // logged-in user who has not bought, with the row available, the app not installed, the
        // container's tag in the drawer, and the link neither clicked nor seen.
        if (!Account.hasLogin()) {
            itemView.setVisibility(View.GONE);
        } else if (Account.isUserBuyOnFP()) {
            itemView.setVisibility(View.GONE);
        } else if (!isAvailable()) {
            itemView.setVisibility(View.GONE);
        } else if (LegacyUtils.isFPInstalled(container.getContext())) {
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
