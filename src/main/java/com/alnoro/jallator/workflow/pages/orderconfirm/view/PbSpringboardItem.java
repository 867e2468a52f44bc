/*
 * Drives one springboard row and its separate link view from stored flags, the account and
 * developer settings. The constructor reads the clicked and seen-in-drawer flags, the free count
 * and the install state once, and the update methods work from those values. The one exception is
 * updateLinkVisibility, which checks installation again on each call. Each update returns early
 * when the container is null. When isPbEnabled is false, updateVisibility hides the row,
 * updateLinkVisibility hides the link, and the subtitle and badge updates leave their views as
 * they were.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm.view;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

public class PbSpringboardItem implements LinkController {

	protected ViewGroup container;
	protected View elvLinkView;
	/**
	 * Nothing in this class writes these after the constructor, so a new instance is needed to see
	 * changed preferences.
	 */
	private boolean clicked, seenInDrawer, pbInstalled;
	/**
	 * A value of zero or less hides the subtitle, and for an installed row it also selects the
	 * shorter dp_54 height.
	 */
	private int freeCount;

	public PbSpringboardItem(ViewGroup container, View elvLinkView) {
		this.container = container;
		this.elvLinkView = elvLinkView;
		clicked = AppPreferences.instance().getBoolean("key_clicked_pb", false);
		seenInDrawer = AppPreferences.instance().getBoolean("key_seen_in_drawer_pb", false);
		freeCount = Account.getAppFreeCount("pb");
		// pbInstalled stays false when there is no container. The row is then treated as not
		// installed for the badge and the layout, and has no icon to set.
		if (this.container != null) {
			pbInstalled = LegacyUtils.isPBInstalled(this.container.getContext());
			((ImageView) this.container.findViewById(R.id.ImageView_springboard_icon)).setImageResource(R.drawable.icon_pb);
		}
	}

	@Override
	public void updateVisibility() {
		if (container == null) {
			return;
		}
		if (!isPbEnabled()) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateSubtitle() {
		if (container == null) {
			return;
		}
		if (!isPbEnabled()) {
			return;
		}
		TextView ttv = (TextView) container.findViewById(R.id.TextView_sub_title);
		if (ttv == null) {
			return;
		}

		// Only a positive count shows the subtitle: 3 shows it, while 0 or -1 hides it. The text
		// is set in both cases.
		ttv.setVisibility(freeCount <= 0 ? View.GONE : View.VISIBLE);
		ttv.setText(RegionHelper.getString(R.string.TXT_SPRINGBOARD_PB));
	}

	@Override
	public void updateNewBadge() {
		if (container == null) {
			return;
		}
		if (!isPbEnabled()) {
			return;
		}

		View newView = container.findViewById(R.id.TextView_springboard_new);
		// Buying, installation and a past click each hide the badge. The badge shows only when
		// none of them holds.
		if (Account.isUserBuyOnPB()) {
			newView.setVisibility(View.GONE);
			return;
		}

		if (pbInstalled) {
			newView.setVisibility(View.GONE);
			return;
		}

		if (clicked) {
			newView.setVisibility(View.GONE);
			return;
		}

		newView.setVisibility(View.VISIBLE);

	}

	@Override
	public void updateLayoutParams() {
		if (container == null) {
			return;
		}
		Resources res = PurpleRainApp.getLastInstance().getResources();
		// Installed with freeCount 0 gives dp_54, and installed with 2 gives dp_70. Not installed
		// gives dp_70 whatever the count.
		if (pbInstalled) {
			if (freeCount > 0) {
				container.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) res.getDimension(R.dimen.dp_70)));
			} else {
				container.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) res.getDimension(R.dimen.dp_54)));
			}
		} else {
			container.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) res.getDimension(R.dimen.dp_70)));

		}
	}

	public boolean isPbEnabled() {
		// Both the developer drawer switch and a logged-in account are needed.
		return DeveloperPreferences.showPBLinkInDrawer() && Account.hasLogin();
	}

	@Override
	public void updateLinkVisibility() {
		if (elvLinkView == null || container == null) {
			return;
		}
		if (!Account.hasLogin()) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		if (Account.isUserBuyOnPB()) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		if (!isPbEnabled()) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		// Installation is checked live here, unlike the constructor snapshot used by the badge and
		// layout.
		if (LegacyUtils.isPBInstalled(container.getContext())) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		// The container's tag, as a string, must equal the id of an entry in the developer drawer
		// list.
		if (!isInDrawerList(container.getTag().toString())) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		if (clicked) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		if (seenInDrawer) {
			elvLinkView.setVisibility(View.GONE);
			return;
		}

		// Reached only when every check passes: logged in, not bought, enabled, not installed,
		// listed in the drawer, never clicked and not yet seen in the drawer.
		elvLinkView.setVisibility(View.VISIBLE);
	}

	private boolean isInDrawerList(String id) {
		ArrayList<DeveloperPreferences.DrawerItem> drawerArray = DeveloperPreferences.getDrawerList();
		// An empty drawer list yields false. Otherwise the first id that matches returns true.
		if (CollectionUtils.isEmpty(drawerArray)) {
			return false;
		}
		for (int i = 0; i < drawerArray.size(); i++) {
			if (TextUtils.equals(id, drawerArray.get(i).getId())) {
				return true;
			}
		}
		return false;
	}
}
