/*
 * Controls one drawer row and one separate link item for the ink entry, shown only under a US
 * locale. The constructor snapshots the key_clicked_ink and key_seen_in_drawer_ink preferences,
 * the "ink" free count and the isInkUSInstalled result. The container methods act only while
 * isAvailable holds, combining snapshots with live Account checks. When the app is not installed,
 * the subtitle depends on Account.isNewToInk rather than the free count. updateLinkVisibility runs
 * its own ordered chain and re-checks installation live.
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

public class InkLinkController implements LinkController {

    protected ViewGroup container;
    protected View itemView;
    /**
     * Snapshot of key_clicked_ink; when true it hides the new badge and the link item.
     */
    private boolean clicked;
    /**
     * Snapshot of key_seen_in_drawer_ink; only updateLinkVisibility reads it.
     */
    private boolean seenInDrawer;
    private int freeCount;
    private boolean inkInstalled;

    public InkLinkController(ViewGroup container, View itemView) {
        this.container = container;
        this.itemView = itemView;
        clicked = AppPreferences.instance().getBoolean("key_clicked_ink", false);
        seenInDrawer = AppPreferences.instance().getBoolean("key_seen_in_drawer_ink", false);
        freeCount = Account.getAppFreeCount("ink");
        // With a null container the install check is skipped, so inkInstalled stays false.
        if (this.container != null) {
            inkInstalled = LegacyUtils.isInkUSInstalled(this.container.getContext());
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

            // When installed, the subtitle follows the free count; otherwise it shows only for a
            // user new to ink. For example, installed with freeCount 0 hides it, while not
            // installed with isNewToInk true shows it.
            if (inkInstalled) {
                subtitleTv.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
            } else {
                if (Account.isNewToInk()) {
                    subtitleTv.setVisibility(View.VISIBLE);
                } else {
                    subtitleTv.setVisibility(View.GONE);
                }
            }

            // The same text is set in every branch; only visibility varies.
            subtitleTv.setText(AppLocale.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT));
        }
    }

    @Override
    public void updateNewBadge() {
        if (container != null && isAvailable()) {
            View newBadgeView = container.findViewById(R.id.TextView_springboard_new);
            // The first true condition wins: a purchase, an installed app or a past click hides
            // the badge.
            if (Account.isUserBuyOnInk()) {
                newBadgeView.setVisibility(View.GONE);
            } else if (inkInstalled) {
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
            // freeCount 0 gives dp_54; installed with 3, or not installed, gives dp_70.
            if (inkInstalled) {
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
        // Short-circuits left to right, so the locale and login are queried only when the
        // developer switch is on.
        return DeveloperPreferences.showInkLinkInDrawer() && AppLocale.isUS() && Account.hasLogin();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }

        // Each branch hides itemView at the first failing check. The item shows only for a
        // logged-in US user who has not bought, with the row available, the app not installed, the
        // container's tag in the drawer, and the link neither clicked nor seen.
        if (!Account.hasLogin()) {
            itemView.setVisibility(View.GONE);
        } else if (Account.isUserBuyOnInk()) {
            itemView.setVisibility(View.GONE);
        } else if (!AppLocale.isUS()) {
            itemView.setVisibility(View.GONE);
        } else if (!isAvailable()) {
            itemView.setVisibility(View.GONE);
        } else if (LegacyUtils.isInkUSInstalled(container.getContext())) {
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
