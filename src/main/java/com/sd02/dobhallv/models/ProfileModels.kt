package com.sd02.dobhallv.models

import com.bigkoo.pickerview.model.IPickerViewData
import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.net.SocketHelper

// Models of the profile, address, bet-record and promotion screens.

/** A province of assets/city.json, with its cities; the first wheel of the region picker shows [p]. */
class Province(val p: String, val c: List<City>) : IPickerViewData {
    override fun getPickerViewText(): String = p
}

/** A city and its areas (none for some cities). */
class City(val n: String, val a: List<Area>?)

class Area(val s: String)

/** One choice of a filter popup; [select] marks the chosen one of its group. */
class FilterTypeModel(val id: Int, val name: String, var select: Boolean) : HolderData

/** The avatar choice changed (select_avatar in MMKV). */
class UpdateAvatarEvent : BusEvent()

/** Body of the goods_address_list reply. */
class AddressListBean(val data: List<AddressBean>?)

/** A row of the address list. */
class AddressItem(val address: AddressBean) : HolderData

/** Body of the game_record_category reply: the categories with records in the day range. */
class GameRecordCategoryListBean(val data: List<GameRecordCategoryBean>?)

class GameRecordCategoryBean(
    val gameCategory: String,
    val plat: String,
    val title: String,
    val count: Int,
    val deal_money: Double,
    val win_money: Double
) : HolderData

/** Body of the my_extension_v2 reply: the invitation code and the promotion link. */
class MyExtensionBean(val invitation_code: String?, val link: String?)

/** The reply body read as [T]; the events of these tags carry it untyped. */
inline fun <reified T> BaseBean<Any>.bodyAs(): T? =
    body?.let { SocketHelper.gson.fromJson(SocketHelper.gson.toJsonTree(it), T::class.java) }
