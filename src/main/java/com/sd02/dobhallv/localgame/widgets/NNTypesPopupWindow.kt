/*
 * Builds a popup listing hand types, each shown with five card images and a multiple read from
 * multipleList. The init block inflates the layout and wires the RecyclerView to a BaseAdapter. It
 * then registers NNTypeHolder under an itemType key and fills the adapter with eighteen NNTypeData
 * rows in a fixed order ending with 没牛. Each row takes its multiple from a fixed index that counts
 * down from 17 to 0, so multipleList must hold at least eighteen values or an
 * IndexOutOfBoundsException is thrown. The popup is then measured and sized to wrap its content.
 */
package com.sd02.dobhallv.localgame.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.BaseV
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R

/**
 * baseV supplies the activity used for inflating and for the layout manager, and it is also passed
 * to BaseAdapter; multipleList is read only at indices 0 through 17.
 */
class NNTypesPopupWindow(
    baseV: BaseV,
    multipleList: List<Int>
) : PopupWindow() {
    init {
        // Inflating with a null root means the root's layout_ attributes in ppw_nn_types are not
        // applied, and the popup's size comes from the WRAP_CONTENT values set at the end of init.
        val view = LayoutInflater.from(baseV.activity).inflate(R.layout.ppw_nn_types, null, false)
        contentView = view
        // The id comes from com.sd02.ydgjv.R, not this module's R; if ppw_nn_types has no view
        // with that id, findViewById returns null and the next call throws.
        val rvTypes = view.findViewById<RecyclerView>(com.sd02.ydgjv.R.id.rvTypes)
        rvTypes.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        rvTypes.layoutManager = LinearLayoutManager(baseV.activity)
        val adapter = BaseAdapter(baseV)
        val holderManager = adapter.holderManager
        // 以数据类型类名的 hashCode 作为 itemType 注册 holder
        val typeClass = ReflectUtils.getTypeClass(NNTypeHolder::class.java, HolderData::class.java)
        // If no type class is resolved, no holder is registered, and the adapter has no
        // NNTypeHolder mapped for the NNTypeData rows.
        if (typeClass != null) {
            holderManager.mItemType2Holder[typeClass.name.hashCode()] = NNTypeHolder::class.java
        }
        rvTypes.adapter = adapter
        // Rows are added in display order and each one reads the next lower index, so the first
        // row shows multipleList[17] and the last row, 没牛, shows multipleList[0].
        val list = mutableListOf<NNTypeData>()
        list.add(
            NNTypeData(
                R.mipmap.ic_card_39,
                R.mipmap.ic_card_40,
                R.mipmap.ic_card_41,
                R.mipmap.ic_card_42,
                R.mipmap.ic_card_43,
                "同花顺牛",
                multipleList[17]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_1,
                R.mipmap.ic_card_26,
                R.mipmap.ic_card_41,
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_14,
                "五小牛",
                multipleList[16]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_0,
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_26,
                R.mipmap.ic_card_39,
                R.mipmap.ic_card_24,
                "炸弹牛",
                multipleList[15]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_0,
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_26,
                R.mipmap.ic_card_12,
                R.mipmap.ic_card_25,
                "葫芦牛",
                multipleList[14]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_1,
                R.mipmap.ic_card_3,
                R.mipmap.ic_card_5,
                R.mipmap.ic_card_9,
                R.mipmap.ic_card_11,
                "同花牛",
                multipleList[13]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_9,
                R.mipmap.ic_card_10,
                R.mipmap.ic_card_25,
                R.mipmap.ic_card_37,
                R.mipmap.ic_card_51,
                "五花牛",
                multipleList[12]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_0,
                R.mipmap.ic_card_14,
                R.mipmap.ic_card_28,
                R.mipmap.ic_card_42,
                R.mipmap.ic_card_17,
                "顺子牛",
                multipleList[11]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_40,
                R.mipmap.ic_card_7,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛牛",
                multipleList[10]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_7,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛九",
                multipleList[9]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_32,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛八",
                multipleList[8]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_31,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛七",
                multipleList[7]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_30,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛六",
                multipleList[6]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_29,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛五",
                multipleList[5]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_28,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛四",
                multipleList[4]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_27,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛三",
                multipleList[3]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_26,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛二",
                multipleList[2]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_35,
                R.mipmap.ic_card_51,
                R.mipmap.ic_card_24,
                "牛一",
                multipleList[1]
            )
        )
        list.add(
            NNTypeData(
                R.mipmap.ic_card_13,
                R.mipmap.ic_card_29,
                R.mipmap.ic_card_46,
                R.mipmap.ic_card_28,
                R.mipmap.ic_card_24,
                "没牛",
                multipleList[0]
            )
        )
        adapter.setList(list)
        // Measuring with UNSPECIFIED lets the content take its natural size, so the content view's
        // measured width and height are filled in before the popup is first shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Turns on PopupWindow's outside-touch mode, in which a touch outside the content can
        // dismiss the popup.
        isOutsideTouchable = true
    }

    /**
     * Binds one NNTypeData to an item_nn_type row: id1 to id5 go to iv1 to iv5 in that order, the
     * type label goes to tvNNType and the multiple goes to tvNNMultiple.
     */
    class NNTypeHolder(viewGroup: ViewGroup) : BaseHolder<NNTypeData>(viewGroup, R.layout.item_nn_type) {
        override fun convert(data: NNTypeData) {
            itemView.findViewById<AppCompatImageView>(R.id.iv1)
                .setImageResource(data.id1)
            itemView.findViewById<AppCompatImageView>(R.id.iv2)
                .setImageResource(data.id2)
            itemView.findViewById<AppCompatImageView>(R.id.iv3)
                .setImageResource(data.id3)
            itemView.findViewById<AppCompatImageView>(R.id.iv4)
                .setImageResource(data.id4)
            itemView.findViewById<AppCompatImageView>(R.id.iv5)
                .setImageResource(data.id5)
            itemView.findViewById<TextView>(R.id.tvNNType).text = data.type
            // The multiple is wrapped in parentheses and followed by 倍, so a multiple of 3 is
            // shown as (3倍).
            itemView.findViewById<TextView>(R.id.tvNNMultiple).text = "(${data.multiple}倍)"
        }
    }

    /**
     * Holds one row's values: id1 to id5 are mipmap resource ids shown from left to right, type is
     * the label text, and multiple is the number taken from multipleList for that row.
     */
    class NNTypeData(
        val id1: Int,
        val id2: Int,
        val id3: Int,
        val id4: Int,
        val id5: Int,
        val type: String,
        val multiple: Int
    ) : HolderData
}
