/*
 * Controls one drawer row (container) and one separate link item (itemView) for the "fc" entry.
 * The constructor snapshots two saved flags, the "fc" free count and the isFCUKInstalled result.
 * The update methods combine those snapshots with live Account, AppLocale and DeveloperPreferences
 * checks. Every container update is gated by isAvailable, while updateLinkVisibility runs its own
 * ordered chain for itemView. The snapshots are never refreshed, so later preference or install
 * changes appear only in a new instance.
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

public class FcLinkController implements LinkController {
    protected ViewGroup container;
    protected View itemView;
    /**
     * Snapshot of key_clicked_fc, false when unset; when true it hides both the new badge and the
     * link item.
     */
    private boolean clicked;
    private boolean fcukInstalled;
    private int freeCount;
    /**
     * Snapshot of key_seen_in_drawer_fc; only updateLinkVisibility reads it.
     */
    private boolean seenInDrawer;

    public FcLinkController(ViewGroup container, View itemView) {
        this.container = container;
        this.itemView = itemView;
        clicked = AppPreferences.instance().getBoolean("key_clicked_fc", false);
        seenInDrawer = AppPreferences.instance().getBoolean("key_seen_in_drawer_fc", false);
        freeCount = Account.getAppFreeCount("fc");
        // The install check needs a Context, so with a null container it is skipped and
        // fcukInstalled keeps its default false.
        if (this.container != null) {
            fcukInstalled = LegacyUtils.isFCUKInstalled(this.container.getContext());
        }
    }

    @Override
    public void updateVisibility() {
        if (container == null) {
            return;
        }
        if (!isAvailable()) {
            // GONE rather than INVISIBLE, so an unavailable row takes no space in its parent.
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSubtitle() {
        if (container != null && isAvailable()) {
            TextView subtitleTv = container.findViewById(R.id.TextView_sub_title);
            // If the container holds no subtitle view, nothing changes.
            if (subtitleTv == null) {
                return;
            }
            // A freeCount of zero or below hides the subtitle; the text is set either way.
            subtitleTv.setVisibility(freeCount > 0 ? View.VISIBLE : View.GONE);
            subtitleTv.setText(AppLocale.getString(R.string.TXT_SPRINGBOARD_FC));

        }
    }

    @Override
    public void updateNewBadge() {
        if (container != null && isAvailable()) {
            View newBadgeView = container.findViewById(R.id.TextView_springboard_new);
            // The first true condition wins: a purchase, an installed app or a past click each
            // hide the badge, and it shows only when none applies.
            if (Account.isUserBuyOnFcuk()) {
                newBadgeView.setVisibility(View.GONE);
            } else if (fcukInstalled) {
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
            // freeCount 0 gives dp_54; installed with 2, or not installed with 0, gives dp_70.
            if (fcukInstalled) {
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
        // Short-circuits left to right, so locale and login are queried only when the developer
        // switch is on.
        return DeveloperPreferences.showFCLinkInDrawer() && AppLocale.isUK() && Account.hasLogin();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }

        // Each branch hides itemView at the first failing check. The item shows only for a
        // logged-in UK user who has not bought, with the row available, the app not installed, the
        // container's tag listed in the drawer, and the link neither clicked nor seen.
        if (!Account.hasLogin()) {
            itemView.setVisibility(View.GONE);
        } else if (Account.isUserBuyOnFcuk()) {
            itemView.setVisibility(View.GONE);
        } else if (!AppLocale.isUK()) {
            itemView.setVisibility(View.GONE);
        } else if (!isAvailable()) {
            itemView.setVisibility(View.GONE);
        } else if (LegacyUtils.isFCUKInstalled(container.getContext())) {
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
     * Returns true when any drawer item's id equals tag. A null or empty list gives false, and
     * TextUtils.equals treats two nulls as equal.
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
