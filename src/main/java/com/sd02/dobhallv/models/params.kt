/*
 * Each class is one request body whose property names become the JSON keys. Renaming a property,
 * or changing its mixed camelCase and snake_case spelling, changes what the server receives. Being
 * data classes, they compare and print by value.
 */
package com.sd02.dobhallv.models

import java.io.Serializable

// Request bodies of the account service. The field names are the JSON keys the server reads.

data class RegisterParams(
    val agentId: String,
    val did: String,
    val mainAgentId: String,
    val nickname: String,
    val openIdName: String,
    val password: String,
    val promoId: String,
    val regClientType: Int,
    val username: String,
    val phone: String,
    val realName: String
)

/**
 * Same keys as RegisterParams minus regClientType and phone; here realName is nullable, so a
 * caller may pass null for it.
 */
data class RegisterNewParams(
    val username: String,
    val nickname: String,
    val password: String,
    val agentId: String,
    val promoId: String,
    val did: String,
    val mainAgentId: String,
    val openIdName: String,
    val realName: String?
)

/**
 * The three is-prefixed values are Ints, so they go out as JSON numbers rather than true or false.
 */
data class AccountLoginParams(
    val clientType: Int,
    val deviceId: String,
    val isEncoded: Int,
    val isNew: Int,
    val isVerify: Int,
    val machineCode: String,
    val mainAgentId: String,
    val openIdName: String,
    val password: String,
    val username: String,
    val verifyCode: String
)

/**
 * maid recurs in the lobby queries below (types, platforms, games, favourites, search), always as
 * an Int.
 */
data class GamesconctrlTypesinfoParams(val maid: Int)

data class GamesconctrlPlatsinfoParams(val cid: Int, val maid: Int)

/**
 * pCode is nullable, matching the nullable p_code of GamesconctrlGamesinfoNewBean.
 */
data class GamesconctrlGamesinfoNewParams(val cid: Int, val maid: Int, val pCode: String?)

data class LoginThirdplatGameParams(val gameCategory: Int)

data class MailListParams(
    val box: String,
    val pageIndex: Int,
    val pageSize: Int,
    val status: Int,
    val type: Int
)

data class MailDeleteParams(val mid: List<Int>)

/**
 * Only category may be null; the times are plain strings, so their format is whatever the caller
 * builds.
 */
data class BankRecordParams(
    val category: String?,
    val startTime: String,
    val endTime: String,
    val pageIndex: Int,
    val pageSize: Int
)

/**
 * The key here is verify_code in snake case, while UnBindPhoneParams sends verifyCode.
 */
data class BindPhoneParams(val verify_code: String, val phone: String, val type: Int)

data class BankLoginParams(val deviceId: String, val pwd: String)

data class TransferParams(val amount: Double)

data class ChangeBankPwdParams(val oldPwd: String, val newPwd: String)

/** A receiving account to bind: its type id, number (or address), owner, bank and remark. */
data class BindAccountParams(
    val bind_type: Int,
    val bind_account: String,
    val owner_name: String,
    val bank_name: String,
    val remark: String
)

/**
 * Same shape as RechargeRecordParams; they stay separate types, so neither can be passed where the
 * other is expected.
 */
data class WithdrawRecordParams(val startTime: String, val endTime: String)

data class XiMaRecordParams(val pageIndex: Int, val pageSize: Int, val dateType: String)

data class PageParams(val pageIndex: Int, val pageSize: Int)

data class PageParams2(
    val pageIndex: Int,
    val pageSize: Int,
    val startDate: String,
    val endDate: String
)

/**
 * Both ids have the same types as TaskBean.taskId and TaskBean.recordId, so a task row can fill
 * them directly.
 */
data class ReceiveTaskParams(val taskId: Int, val recordId: Int)

data class EveryDaySignInParams(val ruleId: Int, val activityId: Int)

data class PromotionParams(val dateType: Int, val promotionType: String)

/**
 * userId is a String, unlike the Int UserInfoBean.userid, so a numeric id has to be turned into
 * text first.
 */
data class PlayerDetailParams(val userId: String)

data class RechargeRecordParams(val startTime: String, val endTime: String)

data class RechargeBankMerchantOrderParams(
    val money: Double,
    val remark: String,
    val platform: String,
    val type: Int
)

data class RechargeBankMerchantOrderV2Params(
    val money: Double,
    val remark: String,
    val platform: String,
    val type: Int,
    val types: String
)

data class ContinueBankMerchantOrderPrams(
    val orderNum: String,
    val platform: String,
    val status: Int,
    val remark: String,
    val type: Int
)

/**
 * This body uses the key orderNo, whereas the other order bodies use orderNum.
 */
data class AgainBankMerchantOrderParams(val orderNo: String, val platform: String, val type: Int)

data class CancelDeliverBankMerchantOrderParams(val orderNum: String)

data class WechatWebParams(val agentId: Int)

data class AgentrewardParams(val money: Double)

data class CoinRateParams(val coin: String)

/** Nothing in the app builds one yet. */
class ExtensionSourceParams

data class VipWithdrawParams(val money: Double, val uid: String, val orderSource: String)

data class WithDrawParams(val account: String, val exchangeType: Int, val money: Double)

/**
 * Carries mainAgentId and openIdName like the login and register bodies.
 */
data class ChangePwdParams(
    val phone: String,
    val username: String,
    val oldPwd: String,
    val newPwd: String,
    val confirmPwd: String,
    val mainAgentId: String,
    val openIdName: String
)

data class ChangeAvatarParams(val aid: Int)

data class ChangeSexParams(val sex: Int)

data class BackmoneyRecordDetailParams(val bankTime: String, val gameCategory: String)

data class RechargeVipRewardParams(val atype: Int, val level: Int)

data class BindRealNameParams(val name: String)

/**
 * Keys here are camelCase (bindAccount, verifyCode), unlike BindPhoneParams.
 */
data class UnBindPhoneParams(val bindAccount: String, val verifyCode: String)

/**
 * The number goes under the key mobile, not phone as in BindPhoneParams.
 */
data class SendPhoneCode1Params(val mobile: String, val type: Int)

/** Also the body of the modify_player_info reply: category 1 is the birthday, 5 the nickname. */
data class ModifyPlayerInfoParams(val category: Int, val data: String)

/** A delivery address; sent as is to create_goods_address / update_goods_address. */
data class AddressBean(
    var aid: Int? = null,
    var name: String? = null,
    var telephone: String? = null,
    var area: String? = null,
    var address_detail: String? = null,
    var state: Int = 0
) : Serializable

/**
 * aid is non-null here but nullable in AddressBean, so an address needs its aid set before it can
 * be deleted.
 */
data class DeleteAddressParams(val aid: Int)

/**
 * Same gt and type pair as UpdateGamesCollectBean.
 */
data class CollectGameParams(val gt: String, val type: Int)

/**
 * Unlike GamesconctrlGamesinfoNewParams, cid is nullable here as well as pCode.
 */
data class GetCollectGamesParams(val cid: Int?, val pCode: String?, val maid: Int)

data class GameRecordCategoryParams(val dayType: String)

/**
 * gameCategory and plat are Strings like the fields of GameRecordCategoryBean, so a category row
 * can supply both.
 */
data class GameRecordDetailParams(
    val dayType: String,
    val gameCategory: String,
    val plat: String,
    val winType: String,
    val pageIndex: Int,
    val pageSize: Int
)

/** Nothing in the app builds one yet. */
class TeamManagePrams

data class AgentReportFormsParams(val reportType: String)

data class ReadMailParams(val mid: Long)

data class SearchGameParams(val name: String, val maid: Int)

/** Nothing in the app builds one yet. */
class GetRoomsParams

data class GameRecordParams(
    val gameType: String,
    val startTime: String,
    val endTime: String,
    val pageIndex: Int,
    val pageSize: Int
)

data class WriteMailParams(
    val toNickname: String,
    val mailTitle: String,
    val mailContent: String,
    val mailType: Int
)

data class BetmatchInfosParams(val rid: List<Int>)
