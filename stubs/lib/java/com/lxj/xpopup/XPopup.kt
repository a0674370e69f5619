// Stand-in for XPopup (com.lxj.xpopup), which Maven Central does not serve.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.PopupInfo

/** Builds popups over the current screen. */
class XPopup {
    class Builder(private val context: Context?) {
        private val info = PopupInfo()

        /**
         * This and enableDrag are stored but never read by this stub's popups, unlike XPopup.
         */
        fun dismissOnBackPressed(value: Boolean): Builder {
            info.dismissOnBackPressed = value
            return this
        }

        fun dismissOnTouchOutside(value: Boolean): Builder {
            info.dismissOnTouchOutside = value
            return this
        }

        fun maxWidth(value: Int): Builder {
            info.maxWidth = value
            return this
        }

        fun enableDrag(value: Boolean): Builder {
            info.enableDrag = value
            return this
        }

        fun asCustom(popupView: BasePopupView): BasePopupView {
            popupView.popupInfo = info
            return popupView
        }
    }
}
