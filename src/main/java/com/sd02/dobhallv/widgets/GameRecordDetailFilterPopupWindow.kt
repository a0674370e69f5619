/*
 * Shows a full-width popup with two separate single-select grids of FilterTypeModel, and each grid
 * starts with its id 0 entry selected. One grid holds only that id 0 entry, while the other holds
 * ids 0, 1 and 2. The grids use the same holder registration and the same tap logic but separate
 * adapters, so a choice in one grid never changes the other. Reset and confirm click actions get
 * both adapters, and confirm also gets the popup. Before showing below an anchor, the height is
 * cut to the screen space under it.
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

class GameRecordDetailFilterPopupWindow(
    private val baseV: BaseV, val callback: (FilterTypeModel, FilterTypeModel) -> Unit
) :
    PopupWindow() {

    init {
        contentView = LayoutInflater.from(baseV.activity)
            .inflate(R.layout.ppw_game_record_detail_filter_type, null, false)
        val rvJieSuan =
            contentView.findViewById<RecyclerView>(R.id.rvJieSuan)
        // Three entries per row, the same grid shape as the second list.
        rvJieSuan.layoutManager = GridLayoutManager(baseV.activity, 3)
        rvJieSuan.addItemDecoration(JieSuanItemDecoration())
        val jieSuanAdapter = BaseAdapter(baseV)
        // Register the holder under the hash of its data type's class name
        val jieSuanTypeClass = ReflectUtils.getTypeClass(
            FilterTypeHolder::class.java, HolderData::class.java
        )
        if (jieSuanTypeClass != null) {
            jieSuanAdapter.holderManager.mItemType2Holder[jieSuanTypeClass.name.hashCode()] = FilterTypeHolder::class.java
        }
        // This grid holds a single entry that starts selected, and a tap on a selected entry
        // returns early, so taps here leave the selection unchanged.
        val jieSuanTypes = arrayListOf<FilterTypeModel>()
        jieSuanTypes.add(FilterTypeModel(0,"全部",true))
        jieSuanAdapter.setList(jieSuanTypes)
        // A tap on an unselected entry clears the first selected entry and selects the tapped one,
        // then redraws both rows.
        jieSuanAdapter.setOnItemClickListener { _, _, position ->
            val clicked = jieSuanAdapter.getItem(position) as? FilterTypeModel ?: return@setOnItemClickListener
            if (clicked.select) {
                return@setOnItemClickListener
            }
            // Every item must be a FilterTypeModel, or this cast throws. Only the first selected
            // entry is cleared before the loop breaks.
            for ((index, model) in jieSuanAdapter.data.withIndex()) {
                (model as FilterTypeModel)
                if (model.select) {
                    model.select = false
                    jieSuanAdapter.notifyItemChanged(index)
                    break
                }
            }
            clicked.select = true
            jieSuanAdapter.notifyItemChanged(position)
        }
        rvJieSuan.adapter = jieSuanAdapter

        val rvWinOrLoss =
            contentView.findViewById<RecyclerView>(R.id.rvWinOrLoss)
        rvWinOrLoss.layoutManager = GridLayoutManager(baseV.activity, 3)
        rvWinOrLoss.addItemDecoration(WinOrLossItemDecoration())
        val winOrLossAdapter = BaseAdapter(baseV)
        // This adapter gets its own entry mapping the same key to FilterTypeHolder, in the same
        // way as the first grid's adapter.
        val winOrLossTypeClass = ReflectUtils.getTypeClass(
            FilterTypeHolder::class.java, HolderData::class.java
        )
        if (winOrLossTypeClass != null) {
            winOrLossAdapter.holderManager.mItemType2Holder[winOrLossTypeClass.name.hashCode()] = FilterTypeHolder::class.java
        }
        // List order sets positions: id 0 at position 0 (preselected), id 1 at position 1 and id 2
        // at position 2.
        val winOrLossTypes = arrayListOf<FilterTypeModel>()
        winOrLossTypes.add(FilterTypeModel(0,"全部",true))
        winOrLossTypes.add(FilterTypeModel(1,"输",false))
        winOrLossTypes.add(FilterTypeModel(2,"赢",false))
        winOrLossAdapter.setList(winOrLossTypes)
        // For example, with id 0 selected, tapping position 2 clears position 0, selects id 2 and
        // redraws rows 0 and 2. Tapping position 2 again then does nothing, because it is already
        // selected.
        winOrLossAdapter.setOnItemClickListener { _, _, position ->
            val clicked = winOrLossAdapter.getItem(position) as? FilterTypeModel ?: return@setOnItemClickListener
            if (clicked.select) {
                return@setOnItemClickListener
            }
            // Every item must be a FilterTypeModel, or this cast throws. The break leaves any
            // later selected entries untouched.
            for ((index, model) in winOrLossAdapter.data.withIndex()) {
                (model as FilterTypeModel)
                if (model.select) {
                    model.select = false
                    winOrLossAdapter.notifyItemChanged(index)
                    break
                }
            }
            clicked.select = true
            winOrLossAdapter.notifyItemChanged(position)
        }
        rvWinOrLoss.adapter = winOrLossAdapter

        val rtvReset = contentView.findViewById<RadiusTextView>(com.sd02.ydgjv.R.id.rtvReset)
        // Reset gets both adapters, so one click action can reach both grids.
        rtvReset.delayClick(
            GameRecordDetailFilterResetClickAction(jieSuanAdapter,winOrLossAdapter)
        )
        val rtvConfirm = contentView.findViewById<RadiusTextView>(com.sd02.ydgjv.R.id.rtvConfirm)
        // Confirm gets both adapters plus this popup, and the adapters hold the select flags that
        // the two listeners above maintain.
        rtvConfirm.delayClick(
            GameRecordDetailFilterConfirmClickAction(jieSuanAdapter,winOrLossAdapter,this)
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
        // Without an activity, or below Android N, the MATCH_PARENT height set at creation is kept.
        baseV.activity?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val rect = Rect()
                anchor.getGlobalVisibleRect(rect)
                val metrics = DisplayMetrics()
                val windowManager = activity.windowManager
                val defaultDisplay = windowManager?.defaultDisplay
                defaultDisplay?.getRealMetrics(metrics)
                val screenHeight = metrics.heightPixels
                // For example, with a screen height of 2340, an anchor bottom of 500 and a
                // navigation bar of 130, the height is 2340 - 500 - 130 = 1710, which fills the
                // space between the anchor and the navigation bar.
                height =
                    screenHeight - rect.bottom - ImmersionBar.getNavigationBarHeight(activity)
            }
        }
        super.showAsDropDown(anchor)
    }
}
