/*
 * Adapts the inherited link controller so that its row shows only for a logged-in account that is
 * new to FP, with the developer preference on; no region is checked. When shown, the container
 * takes its height from the dp_54 dimension, while the subtitle, the new badge and itemView stay
 * hidden.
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
import com.alnoro.jallator.workflow.pages.orderconfirm.view.FpLinkController;
import com.zalrolix.fptiles.ww.R;

public class FpLinkView extends FpLinkController {
    public FpLinkView(ViewGroup container, View line) {
        super(container, line);
    }

    @Override
    public void updateVisibility() {
        // Without a container, every update method returns and does nothing.
        if (container == null) {
            return;
        }
        if (!isAvailable()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSubtitle() {
        if (container == null) {
            return;
        }

        TextView textViewSubTitle = (TextView)container.findViewById(R.id.TextView_sub_title);
        if (textViewSubTitle == null) {
            return;
        }

        textViewSubTitle.setVisibility(View.GONE);
    }

    @Override
    public void updateNewBadge() {
        if (container == null) {
            return;
        }

        View view = container.findViewById(R.id.TextView_springboard_new);
        view.setVisibility(View.GONE);
    }

    @Override
    public boolean isAvailable() {
        // Short-circuits left to right: the account is consulted only when the developer
        // preference is on.
        return DeveloperPreferences.showFPLinkInMyOrder() && Account.hasLogin() && Account.isNewToFP();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }
        // itemView ends up hidden whether or not an account is logged in.
        if (!Account.hasLogin()) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateLayoutParams() {
        // Skipped when the row is unavailable, so a hidden container keeps its existing params.
        if (container == null || !isAvailable()) {
            return;
        }

        Resources resources = PurpleRainApp.getLastInstance().getResources();
        // The float pixel size is truncated by the cast, so 141.75 becomes 141. The LinearLayout
        // params replace any margins or weight already set on the container.
        ViewGroup.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)resources.getDimension(R.dimen.dp_54));
        container.setLayoutParams(layoutParams);
    }
}
