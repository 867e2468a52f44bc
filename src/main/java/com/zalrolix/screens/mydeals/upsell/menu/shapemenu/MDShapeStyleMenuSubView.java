/*
 * Shows shape icons in up to three horizontal rows and reports taps to a listener. setShapeList
 * picks how many items fit in a row from the list size, hands each row a sublist and hides unused
 * rows. setCurrentShape stores the chosen name and rebinds the rows so the matching item shows its
 * selected icon. The inner adapters read the outer columnCount, currentShape and imageOptions
 * directly.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.mydeaslib.R;

import java.util.List;

public class MDShapeStyleMenuSubView extends FrameLayout {

    /**
     * Items per row when rows are filled one after another. setShapeList sets it to 3, 4 or 5, and
     * the adapters use it to size items.
     */
    private int columnCount = 3;
    private ImageOptions imageOptions;
    private final RecyclerView rowOne;
    private final RecyclerView rowTwo;
    private final RecyclerView rowThree;
    /**
     * Compared with each item's name when binding. When it is null or empty, every item is shown
     * unselected.
     */
    private String currentShape;
    private MDShapeMenuTabView.ShapeChangeListener shapeChangeListener;

    public void setOnShapeChangeListener(MDShapeMenuTabView.ShapeChangeListener listener) {
        this.shapeChangeListener = listener;
    }

    public MDShapeStyleMenuSubView(Context context) {
        super(context);
        // Clickable so taps on the empty area are consumed by this view instead of reaching views
        // behind it.
        setClickable(true);
        imageOptions = new ImageOptions.Builder().setWidth(R.drawable.width).setHeight(R.drawable.height).setPreview(true)
                .setCacheInMemory(true).setCenterCrop(true).setSampleMode(ImageScaleType.NONE_SAFE).setDisplayer(new BitmapDisplayer()).build();
        LayoutInflater.from(context).inflate(R.layout.shape_style_menu_sub_view, this, true);
        rowOne = findViewById(R.id.shape_row_one);
        rowTwo = findViewById(R.id.shape_row_two);
        rowThree = findViewById(R.id.shape_row_three);

        // Each row gets its own adapter, created while columnCount is still 3.
        bindRow(rowOne, context, new ShapeAdapter(context));
        bindRow(rowTwo, context, new ShapeAdapter(context));
        bindRow(rowThree, context, new ShapeAdapter(context));

    }

    /**
     * The click handler looks the tapped item up in whichever adapter the row holds, so the same
     * code serves all three rows.
     */
    private void bindRow(@NonNull RecyclerView rowView, Context context, @NonNull ShapeAdapter adapter){
        rowView.setAdapter(adapter);
        rowView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ItemClickSupport.addTo(rowView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // Skips -1, the value RecyclerView uses for a view with no adapter position.
                if(null != shapeChangeListener && position > - 1){
                    MDShapeItem shape = ((ShapeAdapter)parent.getAdapter()).getItem(position);
                    shapeChangeListener.onShapeChanged(shape.name, shape.maskLayer, shape.defaultColor);
                }
            }
        });
    }

    public void setCurrentShape(String name) {
        currentShape = name;
        // The first row is always rebound. Hidden rows are skipped because their items are not on
        // screen.
        rowOne.getAdapter().notifyDataSetChanged();
        if(rowTwo.getVisibility() == View.VISIBLE){
            rowTwo.getAdapter().notifyDataSetChanged();
        }

        if(rowThree.getVisibility() == View.VISIBLE){
            rowThree.getAdapter().notifyDataSetChanged();
        }

    }

    public void setShapeList(List<MDShapeItem> shapes) {

        // A null list leaves the rows, their visibility and columnCount as they were.
        if (null == shapes) {
            return;
        }

        // Wider rows for longer lists
        int count = shapes.size();
        // Example: 14 shapes exceed 12, so columnCount becomes 5. 10 shapes exceed 9 and give 4,
        // and 9 or fewer keep 3.
        if(count > 3 * 4){
            columnCount = 5;
        }else if(count > 3 * 3){
            columnCount = 4;
        }else{
            columnCount = 3;
        }

        // Because columnCount tops out at 5, only lists of 16 or more reach this branch. Smaller
        // lists always fit into three rows of columnCount.
        if(count > columnCount * 3){

            // More than three full rows: spread the items evenly over the three rows
            rowTwo.setVisibility(VISIBLE);
            rowThree.setVisibility(VISIBLE);

            // This is the ceiling of count / 3. Example: 17 shapes give 6, so the rows get items
            // 0-5, 6-11 and 12-16, and the last row takes what is left.
            int averageItemCount = count / 3 + (count % 3 > 0 ? 1 : 0);
            ((ShapeAdapter)rowOne.getAdapter()).setItems(shapes.subList(0, averageItemCount));
            ((ShapeAdapter)rowTwo.getAdapter()).setItems(shapes.subList(averageItemCount, averageItemCount * 2));
            ((ShapeAdapter)rowThree.getAdapter()).setItems(shapes.subList(averageItemCount * 2, count));

        }else{

            // Fill each row up to columnCount items and hide the unused rows
            int rowCount = count / columnCount + (count % columnCount > 0 ? 1 : 0);
            // rowCount is the ceiling of count / columnCount. Example: 14 shapes with columnCount
            // 5 give rowCount 3, so the rows hold 5, 5 and 4 items. 4 shapes with columnCount 3
            // give rows of 3 and 1, and row three is hidden.
            rowTwo.setVisibility(rowCount > 1? VISIBLE : GONE);
            rowThree.setVisibility(rowCount > 2? VISIBLE : GONE);

            int rowOneCount = Math.min(columnCount, count);
            ((ShapeAdapter)rowOne.getAdapter()).setItems(shapes.subList(0, rowOneCount));

            if(count - rowOneCount > 0){

                // rowTwoCount is an end index into the list, not a size. The second row takes the
                // indexes from columnCount up to it.
                int rowTwoCount = Math.min(columnCount * 2, count);
                ((ShapeAdapter)rowTwo.getAdapter()).setItems(shapes.subList(columnCount, rowTwoCount));

                // The third row only gets items when more than two rows' worth exist. Otherwise it
                // keeps any earlier items but is hidden by the visibility set above.
                if(count - rowTwoCount > 0){
                    ((ShapeAdapter)rowThree.getAdapter()).setItems(shapes.subList(columnCount * 2, count));
                }
            }
        }
    }


    private static class ShapeViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ShapeViewHolder(ImageView view) {
            super(view);
            this.imageView = view;
        }
    }

    private class ShapeAdapter extends RecyclerView.Adapter {

        private List<MDShapeItem> items;
        private Context context;
        /**
         * Screen width minus (columnCount + 1) gaps of 24dp, split evenly over columnCount items.
         * Example: on a 1080px screen where 24dp is 72px, columnCount 3 gives (1080 - 288) / 3 =
         * 264px per item.
         */
        private int itemWidth = (StorageUtils.getScreenWidth() - (columnCount + 1) * StorageUtils.dipToPixels(24.0F)) /  columnCount;

        public ShapeAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<MDShapeItem> items){
            this.items = items;
            // Recomputed here because setShapeList may have changed columnCount since the adapter
            // was built.
            itemWidth = (StorageUtils.getScreenWidth() - (columnCount + 1) * StorageUtils.dipToPixels(24.0F)) /  columnCount;
            notifyDataSetChanged();
        }

        public MDShapeItem getItem(int position){
            // Returns null for positions at or past the end, and when no items have been set.
            if(null != items && position < items.size()){
                return items.get(position);
            }
            return null;
        }

        public ShapeViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // 12dp on each side puts 24dp between neighbouring items.
            params.leftMargin = params.rightMargin = StorageUtils.dipToPixels(12.0F);
            imageView.setLayoutParams(params);
            return new ShapeViewHolder(imageView);
        }

        public void bindItem(@NonNull ShapeViewHolder holder, int position) {
            MDShapeItem item = items.get(position);
            // The selected icon is shown only when currentShape is non-empty and equals the item's
            // name. Every other item shows its unselected icon.
            if (!TextUtils.isEmpty(currentShape) && currentShape.equals(item.name)) {
                ImageLoader.getInstance().displayIntoView(item.selectedIcon, holder.imageView, imageOptions);
            } else {
                ImageLoader.getInstance().displayIntoView(item.unselectedIcon, holder.imageView, imageOptions);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ShapeViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            // Zero until setItems is first called, so a row shows nothing before setShapeList
            // gives it items.
            return items != null? items.size() : 0;
        }
    }
}
