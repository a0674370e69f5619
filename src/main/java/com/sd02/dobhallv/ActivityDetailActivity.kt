/*
 * Shows one image, loaded by GlideUtil from the detailUrl field, with a back button that leaves
 * the screen.
 */
package com.sd02.dobhallv

import androidx.appcompat.widget.AppCompatImageView
import com.sd02.common.data.ArgName
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.utils.GlideUtil

/** The detail image of one activity banner (extra "detailUrl"). */
class ActivityDetailActivity : MyBaseActivity() {

    @ArgName private var detailUrl: String? = null

    override fun getLayoutId(): Int = R.layout.act_activity_detail

    override fun initView() {
        // With no detailUrl the image view keeps what its layout gives it.
        detailUrl?.let {
            GlideUtil.loadImg(findViewById<AppCompatImageView>(R.id.ivDetail), it)
        }
    }

    /**
     * Nothing to fetch: the image comes only from the passed field.
     */
    override fun initData() {
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
    }
}
