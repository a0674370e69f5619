package com.sd02.dobhallv

import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import com.sd02.common.base.BaseDialogFragment
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.dobhallv.models.UpdateAvatarEvent
import com.sd02.dobhallv.net.Api
import com.tencent.mmkv.MMKV

/**
 * The twenty avatars photo_sex_1..20. A pick is stored as MMKV select_avatar, sent as avatar_modify
 * with its number, announced with UpdateAvatarEvent and handed to [callback] (name, mipmap id).
 */
class SelectAvatarDialog(private val callback: (String, Int) -> Unit) : BaseDialogFragment() {

    override fun getLayoutId(): Int = R.layout.dialog_select_avatar

    override fun initView() {
        val grid = requireView().findViewById<GridLayout>(R.id.glAvatars)
        val size = getDp(52)
        val margin = getDp(6)
        for (n in 1..20) {
            val name = "photo_sex_$n"
            val resId = resources.getIdentifier(name, "mipmap", requireContext().packageName)
            val imageView = ImageView(requireContext())
            imageView.setImageResource(resId)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = GridLayout.LayoutParams().apply {
                width = size
                height = size
                setMargins(margin, margin, margin, margin)
            }
            imageView.delayClick {
                MMKV.defaultMMKV().putString("select_avatar", name)
                Api.setAvatar(n)
                EventBusHelper.post(UpdateAvatarEvent())
                callback(name, resId)
                dismissAllowingStateLoss()
            }
            grid.addView(imageView)
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        requireView().findViewById<FrameLayout>(R.id.flParent).delayClick {
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }
}
