// Stand-in for XPopup (com.lxj.xpopup), which Maven Central does not serve.
package com.lxj.xpopup.core

/** How a popup behaves, as set on XPopup.Builder. */
class PopupInfo {
    var dismissOnBackPressed = true
    var dismissOnTouchOutside = true
    var maxWidth = 0
    var enableDrag = true
}
