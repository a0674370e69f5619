package com.sd02.common.toolbar

object IToolbar {

    /** A bar with a back button and [title]. */
    fun simpleToolbarConfig(title: String): ToolbarConfig = ToolbarConfig(title)
}
