// Stand-in for zhpanvip BannerViewPager's page holder (com.zhpan.bannerview, not served by Maven Central).
package com.zhpan.bannerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holds one page's view. */
open class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)
