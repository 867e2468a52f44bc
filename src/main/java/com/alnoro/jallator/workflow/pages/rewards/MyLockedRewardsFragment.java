package com.alnoro.jallator.workflow.pages.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.RegionHelper;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageSize;

import java.util.ArrayList;

public class MyLockedRewardsFragment extends FBYBaseFragment {
    private static final String TAG = "MyLockedRewardsFragment";
    private RecyclerView list;
    private LockedRewardsAdapter adapter;
    private ArrayList<Reward> rewards;

    private int imageWidth;
    private int imageHeight;
    private int imageLeftMargin;
    private int newBadgeSize;

    private int lockSize;
    private int lockTopMargin;
    private int textLeftMargin;
    private int spare;
    private int buttonPaddingX;
    private int buttonTopMargin;
    private int buttonPaddingY;
    //fill blank if visible rows > items.
    private int placeholderCount = 0;

    /**
     * Rows that fit in the list's visible height. 0 means not yet measured, and getItemCount then
     * reports 5 rows.
     */
    private int totalSlots;

    /**
     * 1 equals Activity.RESULT_FIRST_USER, so it never matches RESULT_OK or RESULT_CANCELED.
     */
    public static int resultDone = 1;
    /**
     * Shared with MyEarnedRewardsFragment so MyRewardsActivity handles results from either tab
     * with one check.
     */
    public static int detailRequestCode = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lockedRewardView = inflater.inflate(R.layout.fragment_locked_my_rewards, container, false);
        list = lockedRewardView.findViewById(R.id.locked_reward_list);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.TAG + "_do_refresh"));
        }
        rewards = RewardsManager.getInstance().getAvailableRewards();
        // With no rewards list there is no adapter, click listener or layout listener. The refresh
        // receiver then does nothing, because adapter stays null.
        if (rewards != null) {
            adapter = new LockedRewardsAdapter();
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            list.setAdapter(adapter);
            list.addItemDecoration(new RewardDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, -1));

            ItemClickSupport itemClickSupport = ItemClickSupport.addTo(list);
            itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                    // Rows at or past rewards.size() are locked placeholders and open nothing.
                    if (position < rewards.size()) {
                        Reward o = rewards.get(position);
                        openRewardDetail(o);
                    }
                }
            });

            //Calculate the page size.
            list.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
        }

        // At 1080 px width: imageWidth 259, imageHeight 331, imageLeftMargin 57, lockSize 105,
        // lockTopMargin 14, buttonTopMargin 34, buttonPaddingY 11. Values derived from imageHeight
        // compound its truncation.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenwith = dm.widthPixels;
        imageWidth = screenwith * 180 / 750;
        imageHeight = screenwith * 230 / 750;
        imageLeftMargin = screenwith * 40 / 750;
        lockSize = screenwith * 73 / 750;
        lockTopMargin = imageHeight * 10 / 230;

        textLeftMargin = screenwith * 30 / 750;
        spare = screenwith * 42 / 750;
        newBadgeSize = screenwith * 144 / 750;

        buttonPaddingX = screenwith * 46 / 750;
        buttonTopMargin = imageHeight * 24 / 230;
        buttonPaddingY = imageHeight * 8 / 230;

        return lockedRewardView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {
        // The layout listener stays attached until here, so it runs on every global layout pass of
        // the list.
        list.getViewTreeObserver()
            .removeOnGlobalLayoutListener(layoutListener);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(refreshReceiver);
        }
    }

    private void openRewardDetail(Reward reward) {
        if (reward != null) {
            Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
            // The activity's "from" extra wins. If it is missing and there is a parent fragment,
            // the parent's "from" argument is used, falling back to DRAWER. Without a parent
            // fragment, from can stay null.
            RewardsManager.RewardsEntryPoint from = (RewardsManager.RewardsEntryPoint) getActivity().getIntent()
                                                                                                    .getSerializableExtra("from");
            if (from == null && getParentFragment() != null) {
                from = (RewardsManager.RewardsEntryPoint) getParentFragment().getArguments()
                                                                             .getSerializable("from");
                if (from == null) {
                    from = RewardsManager.RewardsEntryPoint.DRAWER;
                }
            }
            Bundle b = new Bundle();
            b.putSerializable("rewardItem", reward);
            b.putSerializable("from", from);
            intent.putExtras(b);
            // Started on the activity so MyRewardsActivity sees the result and can finish on
            // resultDone.
            getActivity().startActivityForResult(intent, detailRequestCode);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * When a measured row gives a new totalSlots, the adapter is notified so getItemCount is
     * read again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            //finish to calculate the layout. and get the items count.
            if (list == null) {
                totalSlots = 5;
                return;
            }
            float height = list.getHeight();
            // No row laid out yet, so the row height is unknown and 5 slots are assumed.
            if (list.getChildAt(0) == null) {
                placeholderCount = 5;
                totalSlots = 5;
                return;
            }
            float childHeight = list.getChildAt(0)
                                    .getHeight();
            // Adding 0.6 before truncating rounds up once the fraction reaches 0.4. Height 1000
            // with 300-px rows gives 3.93, so 3 slots; 280-px rows give 4.17, so 4 slots.
            int slots = (int) (height / childHeight + 0.6);
            if (slots != totalSlots) {
                totalSlots = slots;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                // Refilled in place because the adapter and click listener read this same field.
                if (rewards != null) {
                    rewards.clear();
                    rewards.addAll(RewardsManager.getInstance().getAvailableRewards());
                } else {
                    rewards = RewardsManager.getInstance().getAvailableRewards();
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    private class LockedRewardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        ImageView lockIcon;
        ImageView newBadge;
        RelativeLayout lockContainer;
        TextView button;

        LockedRewardViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.locked_reward_img);
            title = itemView.findViewById(R.id.locked_reward_txt);
            lockIcon = itemView.findViewById(R.id.up_lock_img);
            newBadge = itemView.findViewById(R.id.reward_new);
            lockContainer = itemView.findViewById(R.id.lock_img_container);
            button = itemView.findViewById(R.id.locked_reward_btn);
        }
    }

    private class LockedRewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public LockedRewardViewHolder inflateItemView(ViewGroup parent, int viewType) {
            return new LockedRewardViewHolder(LayoutInflater.from(getActivity())
                                                            .inflate(R.layout.item_locked_rewards_list, parent, false));
        }

        public void bindItem(LockedRewardViewHolder vh, final int position) {
            if (imageWidth != 0) {
                RelativeLayout.LayoutParams pram = (RelativeLayout.LayoutParams) vh.image.getLayoutParams();
                pram.height = imageHeight;
                pram.width = imageWidth;
                pram.leftMargin = imageLeftMargin;

                vh.image.setLayoutParams(pram);

                pram = (RelativeLayout.LayoutParams) vh.lockIcon.getLayoutParams();
                pram.height = lockSize;
                pram.width = lockSize;
                pram.rightMargin = 0;
                pram.topMargin = lockTopMargin;
                vh.lockIcon.setLayoutParams(pram);

                pram = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                pram.leftMargin = textLeftMargin;
                vh.title.setLayoutParams(pram);

                pram = (RelativeLayout.LayoutParams) vh.button.getLayoutParams();
                pram.leftMargin = textLeftMargin;
                pram.topMargin = buttonTopMargin;
                vh.button.setLayoutParams(pram);
                vh.button.setPadding(buttonPaddingX, buttonPaddingY, buttonPaddingX, buttonPaddingY);

                pram = (RelativeLayout.LayoutParams) vh.newBadge.getLayoutParams();
                pram.width = newBadgeSize;
                pram.height = newBadgeSize;
                vh.newBadge.setLayoutParams(pram);

            }
            // Placeholder rows past the real rewards show the locked artwork and text with no
            // button.
            if (position >= rewards.size()) {
                vh.lockIcon.setVisibility(View.INVISIBLE);
                vh.newBadge.setVisibility(View.GONE);
                vh.button.setVisibility(View.GONE);
                vh.image.setImageResource(R.drawable.badges_locked_large);
                vh.title.setText(RegionHelper.getString(R.string.TXT_LOCKED));
            } else {
                Reward reward = rewards.get(position);
                if (reward != null) {
                    vh.title.setText(reward.getBadgeName());
                    if (!TextUtils.isEmpty(reward.getBadgeUrl())) {
                        BannerLoader.getInstance()
                                    .loadBanner(reward.getBadgeUrl(),
                                        new ImageSize(imageWidth, imageWidth),
                                        vh.image,
                                        -1,
                                        new BannerLoader.BannerListener() {
                                            @Override
                                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                            }
                                        });
                    }
                    // Every branch sets the visibility of lockIcon, newBadge and button because
                    // holders are recycled between rows.
                    if (reward.getStatus() == Reward.RewardStatus.EARNED) {
                        vh.lockIcon.setVisibility(View.INVISIBLE);
                        vh.newBadge.setImageResource(R.drawable.rewards_activate_badge);
                        // The activate artwork is loaded but kept hidden; only the button shows
                        // for earned rewards.
                        vh.newBadge.setVisibility(View.INVISIBLE);

                        vh.button.setVisibility(View.VISIBLE);
                        // The button tag carries this row's reward.
                        vh.button.setTag(rewards.get(position));
                        vh.button.setText(RegionHelper.getString(R.string.TXT_REWARDS_GETITNOW));
                    } else if (reward.getStatus() == Reward.RewardStatus.AVAILABLE) {
                        if (reward.isShowNew()) {
                            vh.lockIcon.setImageResource(R.drawable.reward_badges_new);
                            vh.newBadge.setImageResource(R.drawable.rewards_new_badge);
                            vh.newBadge.setVisibility(View.VISIBLE);
                            // Raised so the new badge draws over sibling views in the
                            // RelativeLayout.
                            vh.newBadge.bringToFront();
                            vh.lockIcon.setVisibility(View.INVISIBLE);
                        } else {
                            vh.lockIcon.setVisibility(View.INVISIBLE);
                            vh.newBadge.setVisibility(View.GONE);
                        }
                        vh.button.setVisibility(View.VISIBLE);
                        vh.button.setTag(rewards.get(position));

                        vh.button.setText(RegionHelper.getString(R.string.TXT_LEARN_MORE));
                    }
                } else {
                    vh.lockIcon.setVisibility(View.INVISIBLE);
                    vh.newBadge.setVisibility(View.GONE);
                    vh.button.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LockedRewardViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Until measured, the list shows 5 rows, even if there are more rewards.
            if (totalSlots == 0) {
                return 5;
            }
            // When the rewards fit, padding fills the screen plus two extra rows; otherwise one
            // placeholder is added. totalSlots 6 with 3 rewards gives 5 placeholders, 8 rows; 10
            // rewards give 11 rows.
            placeholderCount = totalSlots >= rewards.size() ? totalSlots - rewards.size() + 2 : 1;
            return rewards.size() + placeholderCount;
        }
    }
}
