package com.sd02.common.adapter

/** Marker of the data items a BaseAdapter lists; each holder type is chosen by the item's class. */
interface HolderData
