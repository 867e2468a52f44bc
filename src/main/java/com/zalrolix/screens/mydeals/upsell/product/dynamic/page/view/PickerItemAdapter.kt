/*
 * Feeds PickerItem rows into a RecyclerView with single selection. Tapping an unselected row
 * clears the previously selected one, marks the tapped row, redraws every row and reports the
 * position and item to listener. A null list shows no rows.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.mydeaslib.AppResources

class PickerItemAdapter(private val context: Context, var items:MutableList<PickerItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position :Int, item: PickerItem)
    }
    var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as PickerItemViewHolder, position)
    }

    override fun getItemCount(): Int {
        return this.items?.size?:0
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): PickerItemViewHolder {
        val view = LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.item_text_picker, parent, false)
        return PickerItemViewHolder(view)
    }

    fun bindItem(holder: PickerItemViewHolder, position: Int) {
        // items is non-null here, because a null list makes getItemCount 0, so nothing gets bound.
        holder.bind(this.items!![position])

        holder.itemView.setOnClickListener {
            // forbid repeat click
            if(this.items!![position].isSelected){
                // selected
                return@setOnClickListener
            }
            // Only the first selected row is cleared, which keeps at most one row selected as long
            // as the list started with no more than one.
            this.items!!.firstOrNull { it.isSelected }?.apply {
                this.isSelected = false
            }
            this.items!![position].isSelected=true
            // A full refresh repaints both the old row and the new one, and rebinds the click
            // handlers with current positions.
            this.notifyDataSetChanged()
            listener?.onItemClick(position,this.items!![position])
        }
    }

    class PickerItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PickerItem) {
            itemView.findViewById<TextView>(AppResources.Ids.tv).apply {
                text=item.text
                // A selected row gets the light tint; any other row is reset to white, because
                // recycled views keep their old background.
                if (item.isSelected){
                    setBackgroundColor(Color.parseColor("#d0f6f5"))
                }else{
                    setBackgroundColor(Color.WHITE)
                }
            }
        }
    }
}
