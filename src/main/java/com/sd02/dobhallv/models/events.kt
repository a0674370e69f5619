package com.sd02.dobhallv.models

import com.sd02.common.event.BusEvent

// Events posted on the bus. A reply event carries the whole reply (BaseBean) of its tag.

/** A request failed: the error text (or null) and the tag of the request. */
class ErrorEvent(val error: String?, val tag: String?) : BusEvent()

/** get_gamesconctrl_gamesinfo_new_v2; local is true when the list was read from the database. */
class GamesconctrlGamesinfoNewEvent(
    val gamesBean: BaseBean<GamesconctrlGamesinfoNewBean>,
    val local: Boolean = false
) : BusEvent()

/** get_gamesconctrl_platsinfo_v2: the type id of the platforms, and the reply. */
class GamesconctrlPlatsinfoEvent(val cid: Int?, val bean: BaseBean<List<GamesconctrlPlatsinfoBean>>) : BusEvent()

/** get_account */
class AccountInfoInfoEvent(val accountInfoBean: BaseBean<UserInfoBean>) : BusEvent()

/** account_login */
class LoginEvent(val userBean: BaseBean<UserBean>) : BusEvent()

/** account_loginkey */
class RegisterEvent(val bean: BaseBean<UserBean>) : BusEvent()

/** get_games_collect_v2 */
class CollectGamesEvent(val gamesBean: BaseBean<GamesconctrlGamesinfoNewBean>) : BusEvent()

/** get_gamesconctrl_typesinfo_v2 */
class GamesconctrlTypesinfoEvent(val gamesBean: BaseBean<List<GamesconctrlTypesinfoBean>>) : BusEvent()

/** recharge_bank_merchant_order_new / _v2 */
class RechargeBankMerchantOrderEvent(val bean: BaseBean<RechargeBankMerchantOrderBean>) : BusEvent()

/** continue_bank_merchant_order */
class ContinueBankMerchantOrderEvent(val bean: BaseBean<RechargeBankMerchantOrderBean>) : BusEvent()

/** check_deliver_bank_merchant_order_bag */
class VipWithdrawEvent(val bean: BaseBean<RechargeBankMerchantOrderBean>) : BusEvent()

/** deliver_bank_merchant_withdrawal_record */
class VipWithdrawRecordEvent(val bean: BaseBean<VipWithdrawRecordBean>) : BusEvent()

/** get_exchange_zfb_args */
class BankListEvent(val bean: BaseBean<BankListBean>) : BusEvent()

/** get_bind_account_list */
class BindAccountListEvent(val bean: BaseBean<BindAccountListBean>) : BusEvent()

/** get_user_withdraw_limit */
class UserWithdrawLimitEvent(val bean: BaseBean<UserWithdrawLimitBean>) : BusEvent()

/** get_user_payment_list_sort_new_icon */
class UserPaymentListEvent(val bean: BaseBean<List<List<Any?>>>) : BusEvent()

/** get_coin_rate */
class CoinRateEvent(val bean: BaseBean<CoinRateBean>) : BusEvent()

/** deliver_bank_merchant_pay_record */
class DeliverBankMerchantPayRecordEvent(val bean: BaseBean<DeliverBankMerchantPayRecordBean>) : BusEvent()

/** recharge_way_list */
class GetRechargeWayListEvent(val bean: BaseBean<OneByOneRechargeWayBean>) : BusEvent()

/** cms_info_for_web */
class CmsInfoEvent(val bean: BaseBean<CmsInfoBean>) : BusEvent()

/** get_real_data */
class RealDataEvent(val bean: BaseBean<RealDataBean>) : BusEvent()

/** logout_thirdplat_hand */
class LogoutThirdplatHandEvent(val bean: BaseBean<LogoutThirdplatHandBean>) : BusEvent()

/** login_thirdplat_game_app */
class LoginThirdplatGameEvent(val gameBean: BaseBean<LoginThirdplatGameBean>) : BusEvent()

/** login_thirdplat_game_v2 */
class LoginThirdplatGameEventV2(val gameBean: BaseBean<LoginThirdplatGameBeanV2>) : BusEvent()

/** get_gamesinfo_global_search */
class SearchGameEvent(val bean: BaseBean<SearchGameBean>) : BusEvent()

/** get_activity_new_list */
class ActivityListEvent(val bean: BaseBean<ActivityListModel>) : BusEvent()

/** get_task_new_list */
class TaskTypeListEvent(val bean: BaseBean<TaskTypeListBean>) : BusEvent()

/** get_wechat_web */
class GetWechatWebEvent(val bean: BaseBean<String>) : BusEvent()

/** modify_player_info */
class ModifyPlayerInfoEvent(val bean: BaseBean<ModifyPlayerInfoParams>) : BusEvent()

/** game_record_detail */
class GameRecordDetailListEvent(val bean: BaseBean<GameRecordDetailListBean>) : BusEvent()

// Replies whose body nothing in the app reads yet.

/** account_register_new */
class OpenAccountEvent(val bean: BaseBean<Any>) : BusEvent()

/** again_bank_merchant_order */
class AgainBankMerchantOrderEvent(val bean: BaseBean<Any>) : BusEvent()

/** reset_password_new */
class ChangePwdEvent(val bean: BaseBean<Any>) : BusEvent()

/** change_bank_password */
class ChangeBankPwdEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_user_wins_byday_2 */
class UserWinsByDayEvent(val bean: BaseBean<Any>) : BusEvent()

/** mail_list */
class MailListEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_notice_new_list */
class NoticeListEvent(val bean: BaseBean<Any>) : BusEvent()

/** treasure_to_zfb_fare_mult_bag */
class WithdrawEvent(val bean: BaseBean<Any>) : BusEvent()

/** logout_thirdplat_game */
class LogoutThirdPlaEvent(val bean: BaseBean<Any>) : BusEvent()

/** bank_record_json_v2 */
class BankRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** plat_code_list */
class PlatCodeListEvent(val bean: BaseBean<Any>) : BusEvent()

/** my_extension_v2 */
class MyExtensionEvent(val bean: BaseBean<Any>) : BusEvent()

/** promotion_manage_agent */
class QueryPromotionManageAgentEvent(val bean: BaseBean<Any>) : BusEvent()

/** promotion_under_query */
class QueryPromotionUnderEvent(val bean: BaseBean<Any>) : BusEvent()

/** promotion_my_player */
class QueryMyPlayerEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_promotion_v2 */
class GetPromotionEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_rooms */
class GetRoomsEvent(val bean: BaseBean<Any>) : BusEvent()

/** thirdplatform_backmoney_info_xpj */
class SelfHelpXiMaEvent(val bean: BaseBean<Any>) : BusEvent()

/** thirdplatform_backmoney_xpj */
class GetXiMaMoneyEvent(val bean: BaseBean<Any>) : BusEvent()

/** thirdplatform_backmoney_record_v2 */
class XiMaRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** game_record_category */
class GameRecordListEvent(val bean: BaseBean<Any>) : BusEvent()

/** goods_address_list */
class AddressListEvent(val bean: BaseBean<Any>) : BusEvent()

/** backmoney_record_detail_xpj */
class BackMoneyRecordDetailEvent(val bean: BaseBean<Any>) : BusEvent()

/** sign_activity_new */
class EveryDaySignInResultEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_zfb_account_mult_sdv2 */
class AccountMultEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_nnpool_infos */
class NNPoolEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_betmatch_infos */
class BrnnBetMatchInfosEvent(val bean: BaseBean<Any>) : BusEvent()

/** withdraw_check */
class WithdrawCheckEvent(val bean: BaseBean<Any>) : BusEvent()

/** withdraw_bank_record_sdv2 */
class WithdrawBankRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** withdraw_userDealCheck_record_sdv2 */
class WithdrawUserDealCheckRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** get_zfg_charge_record */
class WithdrawRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** game_record */
class GameRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** under_detail */
class PlayerDetailEvent(val bean: BaseBean<Any>) : BusEvent()

/** thirdplatform_vip_award_xpj */
class XiMaVipAwardEvent(val bean: BaseBean<Any>) : BusEvent()

/** recharge_vip_reward_info_xpj */
class RechargeVipRewardInfoEvent(val bean: BaseBean<Any>) : BusEvent()

/** promotion_source_xpj */
class ExtensionSourceEvent(val bean: BaseBean<Any>) : BusEvent()

/** team_manage_v2 */
class TeamManageEvent(val bean: BaseBean<Any>) : BusEvent()

/** commission_table_xpj */
class CommissionTableEvent(val bean: BaseBean<Any>) : BusEvent()

/** agent_charge_history_new */
class ChargeHistoryEvent(val bean: BaseBean<Any>) : BusEvent()

/** agent_report_forms */
class AgentReportFormsEvent(val bean: BaseBean<Any>) : BusEvent()

/** receive_record */
class ReceiveRecordEvent(val bean: BaseBean<Any>) : BusEvent()

/** bag2bank (true) / bank2bag (false), with the text to show. */
class TransferEvent(val isIn: Boolean, val message: String) : BusEvent()

/** bank_login, with the reply's result. */
class BankLoginEvent(val result: String) : BusEvent()

/** bind_phone, with the reply's result. */
class BindPhoneEvent(val result: String) : BusEvent()

/** receive_task_new succeeded, with the text to show. */
class ReceiveTaskEvent(val result: String) : BusEvent()

/** The CNY price of one USDT. */
class RechargeUSDTRateEvent(val rate: Double) : BusEvent()

/** A picture to show on the splash screen. */
class SplashUrlEvent(val url: String?) : BusEvent()

/** the address list (xml) has been read */
class GetXmlInfoSuccessEvent : BusEvent()

/** a socket finished its handshake and nobody is logged in */
class SocketConnectionEvent : BusEvent()

/** no network, or the socket is not connected */
class NoNetWorkEvent : BusEvent()

/** send_phone_code1 */
class SendPhoneCodeSuccessEvent : BusEvent()

/** account_login refused: the account is barred */
class AccountProhibitedEvent : BusEvent()

/** mail_read */
class ReadMessagesEvent : BusEvent()

/** bind_pay_account_mult_sdv2 */
class BindAccountEvent : BusEvent()

/** agentreward_v2 */
class AgentrewardEvent : BusEvent()

/** un_bind_pay_account_mult */
class UnBindAccountEvent : BusEvent()

/** cancel_deliver_bank_merchant_order */
class CancelDeliverBankMerchantOrderEvent : BusEvent()

/** create/update/drop_goods_address */
class UpdateAddressListEvent : BusEvent()

/** bind_real_name */
class BindRealNameEvent : BusEvent()

/** recharge_vip_reward */
class RechargeVipRewardEvent : BusEvent()
