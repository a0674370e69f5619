// Stand-in for Skeleton (com.ethanhua:skeleton), which Maven Central does not serve.
package com.ethanhua.skeleton

/** Placeholder rows shown until the real content arrives. */
interface SkeletonScreen {
    fun show()
    fun hide()
}
