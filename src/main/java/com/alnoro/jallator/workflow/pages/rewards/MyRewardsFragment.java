/*
 * Shows a rewards screen with two parts: a header holding the account's avatar, name and a line
 * with the free print count and creation date, and a pager with two pages (locked, earned). The
 * pager and a radio-button tab group keep each other in step. onCreateView finds the views, runs
 * initHeader, initTabs and initContent in that order, then clears the new-icon flag, passes itself
 * to RewardsManager.handleAction and reports the entry point. Avatar changes go through
 * AvatarPicker, which receives activity results and opens its image picker once permission request
 * 11 is granted. If pendingRewards holds a JSON object on resume, its reward overlay is shown at
 * most once per reward name for each account email.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.DeveloperActions;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.workflow.pages.account.MyOrdersFragment;
import com.alnoro.wrenda.commonlibrary.model.PageEntry;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MyRewardsFragment extends FBYBaseFragment implements RewardsManager.RewardsActionListener {

    public static final String TAG = MyRewardsFragment.class.getSimpleName();

    private Context context;
    private FragmentActivity activity;
    private LinearLayout headerLayout;
    private RadioGroup tabGroup;
    private androidx.viewpager.widget.ViewPager viewPager;
    private RewardsPagerAdapter pagerAdapter;
    private ImageView avatarImage;
    private TextView avatarText;
    private TextView printDateText;
    private TextView userNameText;
    private ProgressBar loadingBar;
    private AvatarPicker headerHelper;
    /**
     * Read from the "from" argument in onCreate and passed to RewardsManager.reportEntryPoint.
     */
    private RewardsManager.RewardsEntryPoint entryPoint;
    /**
     * Read by onResume and cleared by showRewardOverlay after each attempt, so one object is
     * handled at most once.
     */
    private JSONObject pendingRewards;
    /**
     * The "" default is overwritten in onCreate by Bundle.getString, which gives null when
     * newInstance stored no perk name.
     */
    private String perkName = "";

    /**
     * Stores the perk name only when it is non-empty, so null and "" both come back as null in
     * onCreate.
     */
    public static MyRewardsFragment newInstance(RewardsManager.RewardsEntryPoint from, String perkName) {
        MyRewardsFragment fragment = new MyRewardsFragment();
        Bundle args = new Bundle();
        args.putSerializable("from", from);
        if (!TextUtils.isEmpty(perkName)) {
            args.putString("perk_name", perkName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            entryPoint = (RewardsManager.RewardsEntryPoint) getArguments().getSerializable("from");
            perkName = getArguments().getString("perk_name");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so AvatarPicker can finish the image picks it started.
        headerHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_rewards, container, false);
        context = getContext();
        activity = getActivity();
        headerLayout = rootView.findViewById(R.id.header);
        tabGroup = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.viewpager);
        avatarImage = rootView.findViewById(R.id.avitar_icon);
        avatarText = rootView.findViewById(R.id.default_avatar_icon_text);
        printDateText = rootView.findViewById(R.id.my_reward_user_print_date);
        userNameText = rootView.findViewById(R.id.my_reward_user_name);
        loadingBar = rootView.findViewById(R.id.loading);
        // Order matters: the header and the tab listener are set up before initContent() builds the
        // pager adapter that those tabs drive.
        initHeader();
        initTabs();
        initContent();
        // Opening this screen clears the flag, so the "new" marker is not shown again.
        if (RewardsManager.getInstance().shouldShowNewIcon()) {
            RewardsManager.getInstance().setShowNewIcon(false);
        }
        RewardsManager.getInstance().handleAction(this);
        RewardsManager.getInstance().reportEntryPoint(entryPoint);
        TrackerHelper.sendView(getActivity(), "MyRewardsFragment");
        return rootView;
    }

    private void initHeader() {
        try {
            Typeface font = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Slabo13px-Regular.ttf");
            avatarText.setTypeface(font);
            headerHelper = new AvatarPicker(this);
            headerHelper.setProgressBar(loadingBar);
            headerHelper.setInitialsView(avatarText);
            headerHelper.showAvatar(avatarImage);
            userNameText.setText(Account.getAccountFirstName() + " " + Account.getAccountLastName());
            // The format string takes the print count and the creation date; each "|" it produces
            // is then padded, so "A|B" shows as "A | B".
            String printedDate = String.format(getResources().getString(R.string.TXT_AVATAR_PRINTS_DATE), String.valueOf(Account.getFreePhotoPrintedCount()), Account.getDateCreated());
            printDateText.setText(printedDate.replace("|", " | "));
            DisplayMetrics dm = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The avatar is a square 180/750 of the screen width, rounded down by integer
            // division; a 1080 px wide screen gives 1080*180/750 = 259 px for both the image and
            // the initials view.
            int size = dm.widthPixels * 180 / 750;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) avatarImage.getLayoutParams();
            lp.width = size;
            lp.height = size;
            avatarImage.setLayoutParams(lp);
            lp = (FrameLayout.LayoutParams) avatarText.getLayoutParams();
            lp.width = size;
            lp.height = size;
            avatarText.setLayoutParams(lp);
        } catch (Exception e) {
            // Any failure stops the rest of the header setup and is only logged, so later views
            // may keep their layout sizes.
            e.printStackTrace();
            ScreenLog.d(TAG, "initHeader: failed" + e.getLocalizedMessage());
        }
    }

    private void initTabs() {
        // Maps tabs to page indexes: earned is page 1 and locked is page 0.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Tab ids must match the page order added in initContent(). Any other id is ignored.
                switch (id) {
                    case R.id.radio_earned: {
                        viewPager.setCurrentItem(1, true);
                        break;
                    }
                    case R.id.radio_locked: {
                        viewPager.setCurrentItem(0, true);
                        break;
                    }
                }
            }
        });
    }

    private void initContent() {
        try {
            pagerAdapter = new RewardsPagerAdapter(getChildFragmentManager(), activity);
            Bundle args = new Bundle();
            // Both pages share one empty Bundle, and the order of the two addPage calls fixes the
            // indexes used by the tab and page listeners.
            pagerAdapter.addPage(getString(R.string.TXT_LOCKED), MyLockedRewardsFragment.class, args);
            pagerAdapter.addPage(getString(R.string.TXT_EARNED), MyEarnedRewardsFragment.class, args);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Mirrors a swipe back onto the tab group by checking the radio button for the
                    // new page; indexes other than 0 and 1 leave the tabs unchanged.
                    switch (position) {
                        case 0: {
                            ((RadioButton) tabGroup.findViewById(R.id.radio_locked)).setChecked(true);
                            break;
                        }
                        case 1: {
                            ((RadioButton) tabGroup.findViewById(R.id.radio_earned)).setChecked(true);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ScreenLog.d(TAG, "initContent: failed" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled. The image picker opens only when every
        // AvatarPicker.PERMISSIONS entry is granted; otherwise the denial is only logged.
        if (requestCode == 11) {
            if (PermissionHelper.getInstance().hasPermissions(getContext(), AvatarPicker.PERMISSIONS)) {
                new DeveloperActions(getActivity()).applyExistingUserId();
                headerHelper.openImagePicker();
            } else {
                ScreenLog.error(this.getClass().getSimpleName(), "permission denied");
            }
        }
    }

    @Override
    public void onResume() {
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild its
        // page fragments on every resume.
        if (pagerAdapter != null) {
            // refresh the pages
            pagerAdapter.notifyDataSetChanged();
        }
        if (pendingRewards != null) {
            showRewardOverlay(pendingRewards);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void release() {
        // With the adapter gone, onResume skips the page refresh.
        pagerAdapter = null;
    }

    /**
     * Shows the "reward_overlay" entry once per reward name, tracked per account in a preference
     * set keyed "reward_item_name" plus the email. For example, with the set {"A"}, reward "B"
     * shows the dialog and saves {"A","B"}; a later "B" shows nothing. The name is saved whether
     * or not the dialog was shown.
     */
    private void showRewardOverlay(JSONObject multipleRewards) {
        JSONObject reward = multipleRewards.optJSONObject("reward_overlay");
        if (reward != null) {
            Reward rewards = Reward.convertRewards(reward);
            if (rewards != null) {
                Set<String> rewardsNames = AppPreferences.instance().getStringSet("reward_item_name" + Account.getEmail(), null);
                if (rewardsNames == null) {
                    rewardsNames = new HashSet<>();
                    showRewardDialog(rewards);
                } else {
                    if (!rewardsNames.contains(rewards.getName())) {
                        showRewardDialog(rewards);
                    }
                }
                rewardsNames.add(rewards.getName());
                AppPreferences.instance().putStringSet("reward_item_name" + Account.getEmail(), rewardsNames);
            }
        }
        // Cleared even when there is no overlay or it cannot be converted, so a bad payload is not
        // retried on the next resume.
        pendingRewards = null;
    }

    private void showRewardDialog(final Reward rewards) {
        // The dialog loads the reward's overlay URL, carries the reward as its extra and can be
        // dismissed by the user.
        PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity(), false) {
            @Override
            protected String getUrl() {
                return rewards.getOverlayUrl();
            }
        };
        dialog.setExtra(rewards);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Holds an ordered list of PageEntry items; each addPage appends one and refreshes the pager,
     * and getItem builds a new fragment from the stored class and args.
     */
    public static class RewardsPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<PageEntry> pages = new ArrayList<PageEntry>();
        private Activity activity;

        public RewardsPagerAdapter(FragmentManager fm, FragmentActivity activity) {
            super(fm);
            this.activity = activity;
        }

        public void addPage(String pageName, Class<? extends Fragment> fragmentClass, Bundle args) {
            PageEntry entry = new PageEntry(fragmentClass, args, pageName);
            pages.add(entry);
            // refresh the pages
            notifyDataSetChanged();
        }

        // page fragment at the given position
        @Override
        public Fragment getItem(int pos) {
            try {
                PageEntry entry = pages.get(pos);
                return Fragment.instantiate(activity, entry.fragmentClass.getName(), entry.args);
            } catch (Exception ex) {
                // An index out of range or a fragment class that cannot be instantiated gives a
                // blank Fragment rather than an exception.
                return new Fragment();
            }
        }

        // page count
        @Override
        public int getCount() {
            if (pages != null) {
                return pages.size();
            } else {
                return 0;
            }
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            // The position wraps with modulo, so with 2 pages position 3 gives page 1's title in
            // upper case; with no pages the modulo divides by zero and throws.
            return pages.get(position % pages.size()).title.toUpperCase();
        }

        // item position: always POSITION_NONE so pages are recreated
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }
    }

}
