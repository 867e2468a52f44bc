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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageSize;

import java.util.ArrayList;

public class MyEarnedRewardsFragment extends FBYBaseFragment {
    private static final String TAG = "MyEarnedRewardsFragment";
    private RecyclerView rewardsGrid;
    private static int spanCount = 3;
    private int rowCount = 4;

    private int imageSize;
    private int imageTopMargin;
    private int imageSideMargin;
    private int textTopMargin;
    private int textBottomMargin;

    private ArrayList<Reward> rewards;
    private EarnedRewardsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Receivers registered here are removed in release(); both must use the same
        // refreshReceiver instance.
        View rewardsView = inflater.inflate(R.layout.fragment_earned_my_rewards, container, false);
        rewardsGrid = rewardsView.findViewById(R.id.earned_reward_grid);

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.TAG + "_do_refresh"));
        }

        // The adapter, the click listener and refreshReceiver all read this one list, so a refresh
        // refills it in place rather than replacing it.
        rewards = RewardsManager.getInstance().getRedeemedRewards();
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(rewardsGrid);
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                // The grid always shows at least 12 cells, so a click on a trailing placeholder
                // cell falls past rewards.size() and is ignored.
                if (rewards != null && position < rewards.size() && rewards.get(position) != null) {
                    Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
                    Reward o = rewards.get(position);
                    // The entry point is taken from the activity's "from" extra first, then from
                    // the parent fragment's arguments, and defaults to DRAWER only there. With no
                    // parent fragment and no activity extra, from stays null.
                    RewardsManager.RewardsEntryPoint from = (RewardsManager.RewardsEntryPoint) getActivity()
                        .getIntent()
                        .getSerializableExtra("from");
                    if (from == null && getParentFragment() != null) {
                        from = (RewardsManager.RewardsEntryPoint) getParentFragment().getArguments()
                                                                                     .getSerializable("from");
                        if (from == null) {
                            from = RewardsManager.RewardsEntryPoint.DRAWER;
                        }
                    }
                    Bundle b = new Bundle();
                    b.putSerializable("rewardItem", o);
                    b.putSerializable("from", from);
                    intent.putExtras(b);
                    // The activity launches the detail page rather than this fragment, so the
                    // result reaches MyRewardsActivity.onActivityResult. It uses the locked
                    // fragment's request code so one check there covers both tabs.
                    getActivity().startActivityForResult(intent, MyLockedRewardsFragment.detailRequestCode);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }
        });

        adapter = new EarnedRewardsAdapter(rewards);
        GridLayoutManager gm = new GridLayoutManager(getActivity(), spanCount, RecyclerView.VERTICAL, false);
        rewardsGrid.setLayoutManager(gm);

        int dividerCol = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_white_smoke);
        rewardsGrid.addItemDecoration(new RewardDividerDecoration(getActivity(), 1, dividerCol));
        rewardsGrid.setAdapter(adapter);
        // Sizes scale with screen width and use integer division, multiplying first. At 1080 px:
        // imageSize 274, imageTopMargin 9, imageSideMargin 33, textTopMargin 26, textBottomMargin
        // 17.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenwith = dm.widthPixels;
        imageSize = screenwith * 124 / 488;
        imageTopMargin = imageSize * 17 / 488;
        imageSideMargin = screenwith * 15 / 488;
        textTopMargin = imageSize * 12 / 124;
        textBottomMargin = imageSize * 8 / 124;
        // Side padding on the grid matches the per-cell side margin set in bindItem.
        rewardsGrid.setPadding(imageSideMargin, 0, imageSideMargin, 0);

        return rewardsView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(refreshReceiver);
        }
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is refreshed until onCreateView has built the adapter.
            if (adapter != null) {
                if (rewards != null) {
                    rewards.clear();
                    rewards.addAll(RewardsManager.getInstance().getRedeemedRewards());
                } else {
                    rewards = RewardsManager.getInstance().getRedeemedRewards();
                    if (rewards != null) {
                        adapter.items = rewards;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Cells past items.size() are placeholders: they only get the sizing below, no title or image.
     */
    private class EarnedRewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Reward> items = new ArrayList<>();

        EarnedRewardsAdapter(ArrayList<Reward> data) {
            // A null list leaves the adapter with its own empty list, which getItemCount pads to
            // 12 placeholder cells.
            if (data != null) {
                items = data;
            }
        }

        public EarnedRewardViewHolder inflateItemView(ViewGroup parent, int viewType) {
            return new EarnedRewardViewHolder(LayoutInflater.from(getActivity())
                                                            .inflate(R.layout.item_earned_rewards_grid, parent, false));
        }

        public void bindItem(EarnedRewardViewHolder vh, final int position) {
            // imageSize stays 0 until onCreateView has measured the screen; until then the XML
            // sizes are kept.
            if (imageSize != 0) {
                RelativeLayout.LayoutParams pram = (RelativeLayout.LayoutParams) vh.image.getLayoutParams();
                pram.height = imageSize;
                pram.width = imageSize;
                pram.topMargin = imageTopMargin;
                pram.leftMargin = imageSideMargin;
                pram.rightMargin = imageSideMargin;
                vh.image.setLayoutParams(pram);

                pram = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                pram.topMargin = textTopMargin;
                pram.bottomMargin = textBottomMargin;
                vh.title.setLayoutParams(pram);

            }
            if (position < items.size()) {
                Reward reward = items.get(position);
                vh.title.setText(reward.getBadgeName());
                // Rewards without a badge URL keep whatever image the cell already shows.
                if (!TextUtils.isEmpty(reward.getBadgeUrl())) {
                    BannerLoader.getInstance()
                                .loadBanner(reward.getBadgeUrl(),
                                    new ImageSize(imageSize, imageSize),
                                    vh.image,
                                    -1,
                                    new BannerLoader.BannerListener() {
                                        @Override
                                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                        }
                                    });
                }
            } else {
                vh.title.setText("");
                vh.image.setImageDrawable(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((EarnedRewardViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // items size less than grid rowCount * spanCount: the placeholder count is rowCount * spanCount;
            // more or equal: it is the items size.
            // the grid has at least (rowCount * spanCount) blocks.
            return items == null || items.size() < rowCount * spanCount ? rowCount * spanCount : items.size();
        }
    }

    private class EarnedRewardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        RelativeLayout container;

        EarnedRewardViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.earned_reward_img);
            title = itemView.findViewById(R.id.earned_reward_txt);
            container = itemView.findViewById(R.id.earned_container);
        }
    }
}
