/*
 * Picker panel that lists PickerItems in a RecyclerView and reports choices through a
 * SelectListener. Tapping a row stores its position in selectPosition and fires
 * itemSelectedCallback. The select button then confirms that row, or dismisses when nothing is
 * chosen, and cancel always dismisses. setData replaces the adapter's items and clears the
 * selection.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrolix.mydeaslib.R

/**
 * 弹出选择面板
 */
class BottomSheetTextPickerContent @JvmOverloads constructor(
  context: Context, attributeSet: AttributeSet? = null,
) : ConstraintLayout(context, attributeSet) {


  /**
   * Index into adapter.items; null means no row has been tapped since the last setData.
   */
  var selectPosition: Int? = null

  lateinit var  adapter : PickerItemAdapter

  var selectListener: SelectListener? = null

  /**
   * 数据集合
   */
  fun setData(datas: List<PickerItem>) {
    adapter.items = datas.toMutableList()
    selectPosition = null
    // Full refresh. selectPosition is reset, since its index does not carry across new data.
    adapter.notifyDataSetChanged()
  }


  init {
    // Inflation must come first, since the next two calls look up child views, and
    // initRecyclerView must create adapter before bindListeners sets its listener.
    inflate(context, R.layout.bottom_sheet_picker_layout, this)

    initRecyclerView()
    bindListeners()
  }


  private fun initRecyclerView() {
    adapter = PickerItemAdapter(context, null)
    val layoutManager =  LinearLayoutManager(context)
    findViewById<RecyclerView>(R.id.rv).also {
      it.adapter = adapter
    }.layoutManager = layoutManager
  }

  private fun bindListeners() {
    adapter.listener = object : PickerItemAdapter.OnItemClickListener{
      override fun onItemClick(position: Int, item: PickerItem) {
        selectPosition = position
        selectListener?.itemSelectedCallback?.run{
          // Passes the tapped row's position and its item, read back from the adapter list.
          invoke(selectPosition!!, adapter.items!![selectPosition!!]!!)
        }
      }
    }

    findViewById<TextView>(R.id.picker_cancel).setOnClickListener {
      selectListener?.dismissCallback?.invoke()
    }
    findViewById<TextView>(R.id.picker_select).setOnClickListener {
      if (selectPosition == null) {
        selectListener?.dismissCallback?.invoke()
      } else {
        selectListener?.confirmCallback?.run{
          invoke(selectPosition!!, adapter.items!![selectPosition!!]!!)
        }
      }
    }
  }

  /**
   * 选择回调
   */
  class SelectListener(
    // 选中回调
    val itemSelectedCallback: ((position: Int, PickerItem) -> Unit)? = null,
    // 点击确定回调
    val confirmCallback: ((position: Int, PickerItem) -> Unit)? = null,
    // 取消回调
    val dismissCallback: (() -> Unit)? = null
  )
}
