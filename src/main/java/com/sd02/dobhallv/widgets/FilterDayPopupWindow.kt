/*
 * Shows a full-width popup listing the given FilterTypeModel entries in a three-column grid, where
 * a tap moves the selection to the tapped entry by flipping select flags on the models. The reset
 * and confirm buttons each get a click action built around the same adapter, and the confirm
 * action also gets the popup itself. Tapping the frame layout closes the popup. showAsDropDown
 * shrinks the window to the screen space below the anchor before showing it.
 */
package com.sd02.dobhallv.widgets

import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusTextView
import com.gyf.immersionbar.ImmersionBar
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.BaseV
import com.sd02.common.extension.delayClick
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.adapter.FilterTypeHolder
import com.sd02.dobhallv.models.FilterTypeModel

//筛选
class FilterDayPopupWindow(private val baseV: BaseV, data: List<FilterTypeModel>, val callback: (FilterTypeModel) -> Unit) :
    PopupWindow() {

    init {
        contentView = LayoutInflater.from(baseV.activity)
            .inflate(R.layout.ppw_filter_day, null, false)
        val recyclerView =
            contentView.findViewById<RecyclerView>(R.id.rvDays)
        // Three entries per row, so entry n sits in row n / 3 and column n % 3.
        recyclerView.layoutManager = GridLayoutManager(baseV.activity, 3)
        recyclerView.addItemDecoration(FilterDayItemDecoration())
        val adapter = BaseAdapter(baseV)
        // Register the holder under the hash of its data type's class name
        val typeClass = ReflectUtils.getTypeClass(
            FilterTypeHolder::class.java, HolderData::class.java
        )
        if (typeClass != null) {
            adapter.holderManager.mItemType2Holder[typeClass.name.hashCode()] = FilterTypeHolder::class.java
        }
        adapter.setList(data)
        // Single-select rule: tapping an entry that is already selected does nothing, so a tap can
        // never clear the selection. For example, with index 0 selected, tapping index 2 clears
        // index 0, sets index 2 and redraws only those two rows.
        adapter.setOnItemClickListener { _, _, position ->
            val clicked = adapter.getItem(position) as? FilterTypeModel ?: return@setOnItemClickListener
            if (clicked.select) {
                return@setOnItemClickListener
            }
            // Every data item must be a FilterTypeModel, or this cast throws. The loop stops at
            // the first selected entry, so any other entries that start out selected stay
            // selected.
            for ((index, model) in adapter.data.withIndex()) {
                (model as FilterTypeModel)
                if (model.select) {
                    model.select = false
                    adapter.notifyItemChanged(index)
                    break
                }
            }
            clicked.select = true
            adapter.notifyItemChanged(position)
        }
        recyclerView.adapter = adapter
        val rtvReset = contentView.findViewById<RadiusTextView>(com.sd02.ydgjv.R.id.rtvReset)
        // Reset and confirm get the same adapter, so they work on the select flags that the
        // listener above maintains.
        rtvReset.delayClick(
            FilterDayResetClickAction(adapter)
        )
        val rtvConfirm = contentView.findViewById<RadiusTextView>(com.sd02.ydgjv.R.id.rtvConfirm)
        rtvConfirm.delayClick(
            FilterDayConfirmClickAction(adapter, this)
        )
        val fl = contentView.findViewById<FrameLayout>(R.id.fl)
        // Closes the popup without running the confirm action.
        fl.setOnClickListener {
            dismiss()
        }
        contentView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        // The window starts full screen; showAsDropDown may lower the height before showing.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun showAsDropDown(anchor: View) {
        // Height is set only when the activity is present and on Android N or later; otherwise the
        // MATCH_PARENT height set at creation is kept.
        baseV.activity?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val rect = Rect()
                anchor.getGlobalVisibleRect(rect)
                val metrics = DisplayMetrics()
                val windowManager = activity.windowManager
                val defaultDisplay = windowManager?.defaultDisplay
                defaultDisplay?.getRealMetrics(metrics)
                val screenHeight = metrics.heightPixels
                // The window height is the space from the anchor's bottom edge to the navigation
                // bar. For example, with a screen height of 2400, an anchor bottom of 300 and a
                // navigation bar of 120, the height is 1980.
                height =
                    screenHeight - rect.bottom - ImmersionBar.getNavigationBarHeight(activity)
            }
        }
        super.showAsDropDown(anchor)
    }
}
