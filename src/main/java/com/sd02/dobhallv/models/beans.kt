package com.sd02.dobhallv.models

import com.sd02.common.adapter.HolderData
import java.io.Serializable

/** Handshake values the server sends with the tag "token": a sample and the public key (p, n). */
class KeyBean(
    val sample: Int,
    val pubkey: List<Int>
)

/** The socket addresses found so far, with the sources they came from; kept in MMKV as JSON. */
class IpAndPortModel {
    var from_web_localhosts: ArrayList<String>? = null
    var from_web_hosts: ArrayList<String>? = null
    var from_wfname1: ArrayList<String>? = null
    var conf: String? = null
    var wfname1: String? = null
}

/** Web addresses of the customer service pages (cms_info_for_web); kept in MMKV as JSON. */
class CmsInfoBean(
    val cms_service_url: String?,
    val kf_agent: String?,
    val cms_charge_url: String?,
    val payment_service_url: String?,
    val withdraw_service_url: String?,
    val cms_official_url: String?
)

/**
 * Reply to a recharge order (and to continuing an order): the pay page address, or, for an
 * unfinished order, the server result split on commas.
 */
class RechargeBankMerchantOrderBean(
    val para: String?,
    val orderNum: String?,
    val lastOrderInfo: List<String>?
)

/** The games of one type (and platform). */
class GamesconctrlGamesinfoNewBean(
    val cid: Int,
    val list: List<GamesconctrlGamesinfoNewItem>?,
    val p_code: String?
)

/** Games found by get_gamesinfo_global_search. */
class SearchGameBean(
    val list: List<GamesconctrlGamesinfoNewItem>?
)

/** Reply to login_thirdplat_game_app: the game page, or the in-app game's login data. */
class LoginThirdplatGameBean(
    val salf: Int?,
    val bg_game_url: String?,
    val data: Data?,
    val roomImgConfig: RoomImgConfig?
) {
    class Data(
        val gameId: String?,
        val apiGameId: String?,
        val applobbyroute: String?,
        val appgameroute: String?,
        val userName: String?,
        val token: String?
    )

    class RoomImgConfig(
        val header: String?,
        val roomImgs: List<RoomImg>?
    )

    class RoomImg(
        val tuisai: String?,
        val baoming: String?
    )
}

/** Reply to login_thirdplat_game_v2 (the sports pages). */
class LoginThirdplatGameBeanV2(
    val imgDomain: String?,
    val bg_game_url: String?,
    val token: String?
)

/** Reply to get_real_data. */
class RealDataBean(
    val bag_money: Double
)

/** Reply to logout_thirdplat_hand: the balance after the games gave the money back. */
class LogoutThirdplatHandBean(
    val money: Double
)

/** The activities list (get_activity_new_list, or the stored file). */
class ActivityListModel(
    val data: List<ActivityBean>?
)

class ActivityBean(
    val activityName: String?,
    val detail: String?,
    val category: String?
)

/** The task types, each with its tasks (get_task_new_list, or the stored file). */
class TaskTypeListBean(
    val data: List<TaskType>?
) {
    class TaskType(
        val taskName: String?,
        val customInfo: List<TaskBean>?
    )
}

class TaskBean(
    val taskId: Int,
    val recordId: Int,
    var receiveFlag: Int,
    val type: String?,
    val taskName: String?,
    val remark: String?,
    val ruleAmount: Double,
    val amount: Double,
    val rewardAmount: String?
) : HolderData, Serializable

/** Withdraw limits (get_exchange_zfb_args). */
class BankListBean(
    val min_card_money: Double,
    val max_card_money: Double,
    val min_zfb_money: Double,
    val max_zfb_money: Double
) : Serializable

/** The bound receiving accounts (get_bind_account_list); rows are positional. */
class BindAccountListBean(
    val bind_list: List<List<Any?>>?,
    val noXnbList: List<List<Any?>>?,
    val xnbList: List<List<Any?>>?,
    val bind_list_crypto: List<List<Any?>>?,
    val url: String?
)

/** Reply to get_user_withdraw_limit; kept but not read. */
class UserWithdrawLimitBean

/** Reply to get_coin_rate. */
class CoinRateBean(
    val rPrice: Double?
)

/** One-by-one recharge orders (deliver_bank_merchant_pay_record); rows are positional. */
class DeliverBankMerchantPayRecordBean(
    val pay_order: List<List<String>>?,
    val pay_record: List<List<String>>?
)

/** One-by-one recharge ways (recharge_way_list); rows are [key, name]. */
class OneByOneRechargeWayBean(
    val info: List<List<String>>?
)

/** VIP withdraw orders (deliver_bank_merchant_withdrawal_record); rows are positional. */
class VipWithdrawRecordBean(
    val withdrawal_order: List<List<Any?>>?,
    val withdrawal_record: List<List<Any?>>?
)

/** One page of bet records (game_record_detail). */
class GameRecordDetailListBean(
    val data: List<GameRecordDetailBean>?,
    val page: Page?
) {
    class Page(
        val total: Int,
        val all_win_money: Double,
        val all_deal_money: Double
    )
}

class GameRecordDetailBean(
    val desk_uuid: String?,
    val plat: String?,
    val title: String?,
    val game_name: String?,
    val deal_money: Double,
    val currency: String?,
    val win_money: Double
) : HolderData
