/*
 * Adapts an inherited springboard row so it is shown only when isPbEnabled holds and collapses to
 * GONE otherwise. Its subtitle, new badge and link view are hidden whenever they are found. Each
 * override first checks that its target view is non-null, and updateLayoutParams gives the row a
 * fixed height only while the row is enabled.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.workflow.pages.orderconfirm.view.PbSpringboardItem;
import com.zalrolix.fptiles.ww.R;

public class PBLinkOrderRowView extends PbSpringboardItem {

    public PBLinkOrderRowView(ViewGroup viewGroup, View linkView) {
        super(viewGroup, linkView);
    }

    @Override public void updateVisibility() {
        if (container == null) {
            return;
        }

        // Both branches set visibility, so a row hidden earlier becomes visible again once the
        // conditions start to hold.
        if (!isPbEnabled()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide subtitles
     */
    @Override public void updateSubtitle() {
        if (container == null) {
            return;
        }

        // If the inflated row has no subtitle view, nothing else needs hiding, so the method
        // returns.
        TextView tv = (TextView) container.findViewById(R.id.TextView_sub_title);
        if (tv == null) {
            return;
        }
        tv.setVisibility(View.GONE);
    }

    //hide new tag.
    @Override public void updateNewBadge() {
        if (container == null) {
            return;
        }

        View badgeView = container.findViewById(R.id.TextView_springboard_new);
        badgeView.setVisibility(View.GONE);
    }

    @Override public boolean isPbEnabled() {
        // Short-circuit evaluation means the two Account checks run only when the developer
        // preference is on, and all three must be true.
        return DeveloperPreferences.showPBLinkInMyOrder() && Account.hasLogin() && Account
            .isNewToPB();
    }

    @Override public void updateLinkVisibility() {
        if (elvLinkView == null) {
            return;
        }

        // The link view is hidden whatever isPbEnabled returns.
        elvLinkView.setVisibility(View.GONE);
    }

    @Override public void updateLayoutParams() {
        if (container == null) {
            return;
        }

        // When disabled, the existing layout params stay in place. getDimension returns pixels as
        // a float, and the cast truncates it, so 108.7 becomes 108.
        if (isPbEnabled()) {
            Resources resources = PurpleRainApp.getLastInstance().getResources();
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)resources.getDimension(R.dimen.dp_54));
            container.setLayoutParams(layoutParams);
        }
    }
}
