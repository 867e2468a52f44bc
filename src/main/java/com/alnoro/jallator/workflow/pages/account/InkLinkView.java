/*
 * Adapts the inherited link controller so that its row shows only for a logged-in US account that
 * is new to Ink in My Orders, with the developer preference on. When shown, the container takes
 * its height from the dp_54 dimension, while the subtitle, the new badge and itemView stay hidden.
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
import com.alnoro.jallator.workflow.pages.orderconfirm.view.InkLinkController;
import com.zalrolix.fptiles.ww.R;

public class InkLinkView extends InkLinkController {
    public InkLinkView(ViewGroup container, View line) {
        super(container, line);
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

        // The badge lookup has no null check, so the container must hold a
        // TextView_springboard_new view.
        View view = container.findViewById(R.id.TextView_springboard_new);
        view.setVisibility(View.GONE);
    }

    @Override
    public void updateVisibility() {
        if (container == null) {
            return;
        }

        // isAvailable is checked again on each call, so later login or region changes show up only
        // when this runs again.
        if (!isAvailable()) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isAvailable() {
        //Checks the developer preference, whether the user region is US and the login state
        return DeveloperPreferences.showInkLinkInMyOrder() && RegionHelper.isUS() && Account.hasLogin() && Account.isNewToInkMyOrders();
    }

    @Override
    public void updateLinkVisibility() {
        if (itemView == null) {
            return;
        }
        // Hidden without any check of login state.
        itemView.setVisibility(View.GONE);
    }

    @Override
    public void updateLayoutParams() {
        // Skipped when the row is unavailable, so a hidden container keeps its existing params.
        if (container == null || !isAvailable()) {
            return;
        }

        Resources resources = PurpleRainApp.getLastInstance().getResources();
        // Truncating the float pixel size turns 141.75 into 141. The new params replace any
        // margins or weight already set on the container.
        ViewGroup.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)resources.getDimension(R.dimen.dp_54));
        container.setLayoutParams(layoutParams);
    }
}
