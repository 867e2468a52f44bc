/*
 * Adapts the inherited link controller so that its row shows only for a logged-in UK account that
 * is new to FC, with the developer preference on. When shown, the container takes its height from
 * the dp_54 dimension, while the subtitle, the new badge and itemView stay hidden.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.workflow.pages.orderconfirm.view.FcLinkController;
import com.zalrolix.fptiles.ww.R;

public class FcLinkView extends FcLinkController {
    public FcLinkView(ViewGroup container, View line) {
        super(container, line);
    }

    @Override
    public void updateVisibility() {
        // isAvailable is checked again on each call, so the row follows the current login and
        // region state only when this is called again.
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

    /**
     * Short-circuits left to right: the account state is read only when the preference is on and
     * the region is UK.
     */
    @Override
    public boolean isAvailable() {
        //Checks the developer preference, whether the user region is UK and the login state
        return  DeveloperPreferences.showFCLinkInMyOrder()
                && RegionHelper.isUK()
                && Account.hasLogin()
                && Account.isNewToFC();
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
        // getDimension returns pixels as a float and the cast truncates, so 141.75 becomes 141.
        // The new LinearLayout params replace any margins or weight the container had.
        ViewGroup.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)resources.getDimension(R.dimen.dp_54));
        container.setLayoutParams(layoutParams);
    }
}
