/*
 * Turns app actions into server requests: each socket method packs its arguments into a params
 * model, wraps it in a BaseBean with an action string and the shared service name, and hands it to
 * SocketHelper.send without waiting for a reply. Three methods work differently and run an HTTP
 * GET on their own background thread. One reads an exchange rate and reports it, or a failure,
 * through EventBusHelper. The other two fetch an encrypted address list, decrypt it, drop lines
 * that fail the address:port check and push the rest to SocketHelper or GameSocketHelper. No state
 * is kept between calls.
 */
package com.sd02.dobhallv.net

import com.sd02.common.event.EventBusHelper
import com.sd02.common.util.RegexUtil
import com.sd02.dobhallv.BuildConfig
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.net.GameSocketHelper
import com.sd02.dobhallv.models.AccountLoginParams
import com.sd02.dobhallv.models.AddressBean
import com.sd02.dobhallv.models.AgainBankMerchantOrderParams
import com.sd02.dobhallv.models.AgentReportFormsParams
import com.sd02.dobhallv.models.AgentrewardParams
import com.sd02.dobhallv.models.BackmoneyRecordDetailParams
import com.sd02.dobhallv.models.BankLoginParams
import com.sd02.dobhallv.models.BankRecordParams
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.BetmatchInfosParams
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.BindPhoneParams
import com.sd02.dobhallv.models.BindRealNameParams
import com.sd02.dobhallv.models.CancelDeliverBankMerchantOrderParams
import com.sd02.dobhallv.models.ChangeAvatarParams
import com.sd02.dobhallv.models.ChangeBankPwdParams
import com.sd02.dobhallv.models.ChangePwdParams
import com.sd02.dobhallv.models.ChangeSexParams
import com.sd02.dobhallv.models.CoinRateParams
import com.sd02.dobhallv.models.CollectGameParams
import com.sd02.dobhallv.models.ContinueBankMerchantOrderPrams
import com.sd02.dobhallv.models.DeleteAddressParams
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.EveryDaySignInParams
import com.sd02.dobhallv.models.ExtensionSourceParams
import com.sd02.dobhallv.models.GameRecordCategoryParams
import com.sd02.dobhallv.models.GameRecordDetailParams
import com.sd02.dobhallv.models.GameRecordParams
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewParams
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoParams
import com.sd02.dobhallv.models.GamesconctrlTypesinfoParams
import com.sd02.dobhallv.models.GetCollectGamesParams
import com.sd02.dobhallv.models.GetRoomsParams
import com.sd02.dobhallv.models.LoginThirdplatGameParams
import com.sd02.dobhallv.models.MailDeleteParams
import com.sd02.dobhallv.models.MailListParams
import com.sd02.dobhallv.models.ModifyPlayerInfoParams
import com.sd02.dobhallv.models.PageParams
import com.sd02.dobhallv.models.PageParams2
import com.sd02.dobhallv.models.PlayerDetailParams
import com.sd02.dobhallv.models.PromotionParams
import com.sd02.dobhallv.models.ReadMailParams
import com.sd02.dobhallv.models.ReceiveTaskParams
import com.sd02.dobhallv.models.RechargeBankMerchantOrderParams
import com.sd02.dobhallv.models.RechargeBankMerchantOrderV2Params
import com.sd02.dobhallv.models.RechargeRecordParams
import com.sd02.dobhallv.models.RechargeUSDTRateEvent
import com.sd02.dobhallv.models.RechargeVipRewardParams
import com.sd02.dobhallv.models.RegisterNewParams
import com.sd02.dobhallv.models.RegisterParams
import com.sd02.dobhallv.models.SearchGameParams
import com.sd02.dobhallv.models.SendPhoneCode1Params
import com.sd02.dobhallv.models.TeamManagePrams
import com.sd02.dobhallv.models.TransferParams
import com.sd02.dobhallv.models.UnBindPhoneParams
import com.sd02.dobhallv.models.VipWithdrawParams
import com.sd02.dobhallv.models.WechatWebParams
import com.sd02.dobhallv.models.WithDrawParams
import com.sd02.dobhallv.models.WithdrawRecordParams
import com.sd02.dobhallv.models.WriteMailParams
import com.sd02.dobhallv.models.XiMaRecordParams
import com.sd02.dobhallv.utils.AesUtil
import com.sd02.dobhallv.utils.LogUtil
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Has no instance members; everything lives in the companion, so callers write
 * Api.getAccountInfo() and the like, and nothing is cached between calls.
 */
class Api {

    companion object {
        /**
         * Service name passed as the third BaseBean argument in every socket request below; only
         * the action string and the params object change from one request to the next.
         */
        const val type_account_service = "AccountService"

        fun register(
            username: String,
            password: String,
            nickname: String,
            agentId: String,
            mainAgentId: String,
            openIdName: String,
            did: String,
            promoId: String,
            regClientType: Int,
            phone: String,
            realName: String
        ) {
            // The arguments go in positionally, in an order unlike this method's parameter list,
            // so they must follow the RegisterParams constructor's own order; because most of them
            // are Strings, a reordering slip would still compile and send values in the wrong
            // fields.
            val params = RegisterParams(
                agentId,
                did,
                mainAgentId,
                nickname,
                openIdName,
                password,
                promoId,
                regClientType,
                username,
                phone,
                realName
            )
            // The action string is what tells this request apart from registerNew, which sends a
            // different params model under a different action.
            val base = BaseBean(params, "account_register", type_account_service)
            // send gives nothing back here, so register returns as soon as the request is handed
            // off; any reply must be picked up outside this class.
            SocketHelper.send(base)
        }


        fun registerNew(
            username: String,
            password: String,
            nickname: String,
            agentId: String,
            mainAgentId: String,
            openIdName: String,
            did: String,
            promoId: String,
            realName: String?
        ) {
            // Unlike register there is no phone or client type, and realName may be null and is
            // forwarded unchanged; the positional order again differs from the parameter list and
            // must match RegisterNewParams.
            val params = RegisterNewParams(
                username,
                nickname,
                password,
                agentId,
                promoId,
                did,
                mainAgentId,
                openIdName,
                realName
            )
            val base = BaseBean(params, "account_register_new", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 登录
         */
        fun accountLogin(
            username: String,
            password: String,
            machineCode: String,
            deviceId: String,
            isEncoded: Int,
            clientType: Int,
            isVerify: Int,
            verifyCode: String,
            isNew: Int,
            mainAgentId: String,
            openIdName: String
        ) {
            // isEncoded, isVerify and isNew are plain Ints copied into the params; this method
            // neither encodes the password nor checks verifyCode, so the caller must supply values
            // that agree with those flags. The field order differs from the parameter order, as in
            // register.
            val params = AccountLoginParams(
                clientType,
                deviceId,
                isEncoded,
                isNew,
                isVerify,
                machineCode,
                mainAgentId,
                openIdName,
                password,
                username,
                verifyCode
            )
            val base = BaseBean(params, "account_login", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取彩票大类
         */
        fun getGamesconctrlTypesinfo(maid: Int) {
            // Only maid is sent here; the plats and games requests below take the same maid
            // together with a cid.
            val params = GamesconctrlTypesinfoParams(maid)
            val base = BaseBean(params, "get_gamesconctrl_typesinfo_v2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取平台列表
         */
        fun getGamesconctrlPlatsinfo(cid: Int, maid: Int) {
            // cid comes before maid in both the parameters and the params model.
            val params = GamesconctrlPlatsinfoParams(cid, maid)
            val base = BaseBean(params, "get_gamesconctrl_platsinfo_v2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取游戏列表
         */
        fun getGamesconctrlGamesinfoNew(cid: Int, maid: Int, pCode: String?) {
            // pCode may be null and is forwarded without a check, so a null is left to the params
            // model and its serialization.
            val params = GamesconctrlGamesinfoNewParams(cid, maid, pCode)
            val base = BaseBean(params, "get_gamesconctrl_gamesinfo_new_v2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 登录彩票
         */
        fun loginThirdplatGame(gameCategory: Int) {
            // Uses the same params model as loginThirdplatGameV2; the two differ only in their
            // action strings.
            val params = LoginThirdplatGameParams(gameCategory)
            val base = BaseBean(params, "login_thirdplat_game_app", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 登录彩票
         */
        fun loginThirdplatGameV2(gameCategory: Int) {
            // Same gameCategory payload as loginThirdplatGame, sent under the v2 action.
            val params = LoginThirdplatGameParams(gameCategory)
            val base = BaseBean(params, "login_thirdplat_game_v2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取用户信息
         */
        fun getAccountInfo() {
            // No payload: the BaseBean carries null params, so the request is identified by its
            // action string alone.
            val base = BaseBean(null, "get_account", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 退出游戏
         */
        fun logoutThirdplatGame() {
            // Both logout requests send null params and differ only in their action strings.
            val base = BaseBean(null, "logout_thirdplat_game", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 退出游戏
         */
        fun logoutThirdplatHand() {
            // Sent with null params, like logoutThirdplatGame above.
            val base = BaseBean(null, "logout_thirdplat_hand", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 请求代理信息
         */
        fun getMyExtension() {
            // Null-params request; the result of the call is not returned here.
            val base = BaseBean(null, "my_extension_v2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取消息
         */
        fun getMessages(type: Int, status: Int, pageIndex: Int, pageSize: Int, box: String) {
            // MailListParams receives box, pageIndex, pageSize, status, type, which is not the
            // order this method takes them in (type, status, pageIndex, pageSize, box); keep the
            // two in step with the model's constructor.
            val base = BaseBean(
                MailListParams(box, pageIndex, pageSize, status, type),
                "mail_list",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 删除邮件
         */
        fun mailDelete(mid: List<Int>) {
            // All ids travel in one request, so several mails are removed with a single call; an
            // empty list is passed on as is.
            val base = BaseBean(MailDeleteParams(mid), "mail_delete_new", type_account_service)
            SocketHelper.send(base)
        }


        /**
         * 银行记录
         */
        fun bankRecord(
            category: String?,
            startTime: String,
            endTime: String,
            pageIndex: Int,
            pageSize: Int
        ) {
            // category may be null and is forwarded unchanged; startTime and endTime are plain
            // Strings, so their format is whatever the caller supplies.
            SocketHelper.send(
                BaseBean(
                    BankRecordParams(
                        category,
                        startTime,
                        endTime,
                        pageIndex,
                        pageSize
                    ), "bank_record_json_v2", type_account_service
                )
            )
        }

        /**
         * 绑定手机
         */
        fun bindPhone(phone: String, type: Int, verify_code: String) {
            // verify_code is the first field of BindPhoneParams even though it is the last
            // parameter of this method.
            val base = BaseBean(
                BindPhoneParams(verify_code, phone, type),
                "bind_phone",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 获取游戏盈亏
         */
        fun getUserWins() {
            // Null-params request, like getAccountInfo.
            val base = BaseBean(null, "get_user_wins_byday_2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 登录银行
         */
        fun bankLogin(pwd: String) {
            // Constants.deviceId is read at call time; when it is null the literal fallback is
            // sent instead, so the request still goes out without a stored device id.
            SocketHelper.send(
                BaseBean(
                    BankLoginParams(Constants.deviceId ?: "device_android", pwd),
                    "bank_login",
                    type_account_service
                )
            )
        }

        /**
         * 主钱包到银行
         */
        fun bagToBank(amount: Double) {
            // Same TransferParams as bankToBag; the action string is the only difference between
            // the two, and amount is sent as given without a sign or range check.
            val base = BaseBean(TransferParams(amount), "bag2bank", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 银行到主钱包
         */
        fun bankToBag(amount: Double) {
            // Mirror of bagToBag with the other action string; the amount is not checked here
            // either.
            val base = BaseBean(TransferParams(amount), "bank2bag", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * No KDoc; changes the bank password rather than the login password handled by changePwd.
         */
        fun changeBankPwd(oldPwd: String, newPwd: String) {
            // Old and new passwords are sent as given; no comparison or confirmation happens in
            // this method.
            val base = BaseBean(
                ChangeBankPwdParams(oldPwd, newPwd),
                "change_bank_password",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 获取银行
         */
        fun getAccountMult() {
            // Null-params query; the reply is handled outside this class.
            val base = BaseBean(null, "get_zfb_account_mult_sdv2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取绑定的账户
         */
        fun getBanks() {
            // Null-params request under its own action string.
            val base = BaseBean(null, "get_exchange_zfb_args", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request; no limit is computed or checked locally.
         */
        fun getUserWithdrawLimit() {
            val base = BaseBean(null, "get_user_withdraw_limit", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Takes a ready-built params object, so any checking of the account fields is up to the
         * caller.
         */
        fun bindAccount(params: BindAccountParams) {
            val base = BaseBean(params, "bind_pay_account_mult_sdv2", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * 获取提现记录
         */
        fun getWithdrawRecords(startTime: String, endTime: String) {
            // Start and end times are Strings forwarded unchanged in the same order.
            val base = BaseBean(
                WithdrawRecordParams(startTime, endTime),
                "get_zfg_charge_record",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun getRealData() {
            val base = BaseBean(null, "get_real_data", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun cmsInfo() {
            val base = BaseBean(null, "cms_info_for_web", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params query; getXiMaMoney and xiMaRecord below use other actions of the same
         * group.
         */
        fun selfHelpXiMa() {
            val base = BaseBean(null, "thirdplatform_backmoney_info_xpj", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * dateType is a String here, whereas getPromotion takes an Int dateType.
         */
        fun xiMaRecord(pageIndex: Int, pageSize: Int, dateType: String) {
            val base = BaseBean(
                XiMaRecordParams(pageIndex, pageSize, dateType),
                "thirdplatform_backmoney_record_v2",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * Shares the PageParams2 payload with withdrawBankRecord.
         */
        fun withdrawUserDealCheckRecord(
            pageIndex: Int,
            pageSize: Int,
            startDate: String,
            endDate: String
        ) {
            // Both record queries build PageParams2 from the same four values in the same order
            // and differ only in the action string.
            val base = BaseBean(
                PageParams2(pageIndex, pageSize, startDate, endDate),
                "withdraw_userDealCheck_record_sdv2",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 获取银行提现记录
         */
        fun withdrawBankRecord(
            pageIndex: Int,
            pageSize: Int,
            startDate: String,
            endDate: String
        ) {
            // Same PageParams2 layout as withdrawUserDealCheckRecord.
            val base = BaseBean(
                PageParams2(pageIndex, pageSize, startDate, endDate),
                "withdraw_bank_record_sdv2",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 活动
         */
        fun getActivityList() {
            // The activity, task and notice lists are three separate null-params requests.
            val base = BaseBean(null, "get_activity_new_list", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun getTaskList() {
            val base = BaseBean(null, "get_task_new_list", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun getNoticeList() {
            val base = BaseBean(null, "get_notice_new_list", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * taskId and recordId keep their parameter order in ReceiveTaskParams.
         */
        fun receiveTask(taskId: Int, recordId: Int) {
            val base = BaseBean(
                ReceiveTaskParams(taskId, recordId),
                "receive_task_new",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * The parameters are taken as activityId, ruleId, but the params model is built with them
         * swapped.
         */
        fun everyDaySignIn(activityId: Int, ruleId: Int) {
            // EveryDaySignInParams receives ruleId first and activityId second, the reverse of
            // this method's parameters, so callers still pass activityId first.
            val base = BaseBean(
                EveryDaySignInParams(ruleId, activityId),
                "sign_activity_new",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun getUserPaymentList() {
            val base =
                BaseBean(null, "get_user_payment_list_sort_new_icon", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun thirdplatformVipAward() {
            val base = BaseBean(null, "thirdplatform_vip_award_xpj", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request; selfHelpXiMa queries under a related action.
         */
        fun getXiMaMoney() {
            val base = BaseBean(null, "thirdplatform_backmoney_xpj", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * dateType is an Int and promotionType a String, both forwarded in parameter order.
         */
        fun getPromotion(dateType: Int, promotionType: String) {
            val base = BaseBean(
                PromotionParams(dateType, promotionType),
                "get_promotion_v2",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun commissionTable() {
            val base = BaseBean(null, "commission_table_xpj", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request; the three promotion queries here differ only in their action
         * strings.
         */
        fun queryMyPlayer() {
            val base = BaseBean(null, "promotion_my_player", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun queryPromotionManageAgent() {
            val base = BaseBean(null, "promotion_manage_agent", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Null-params request.
         */
        fun queryPromotionUnder() {
            val base = BaseBean(null, "promotion_under_query", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * userId is a String and is the only field sent.
         */
        fun extensionPlayerDetail(userId: String) {
            val base =
                BaseBean(PlayerDetailParams(userId), "under_detail", type_account_service)
            SocketHelper.send(base)
        }

        /**
         * Times are Strings passed in the same order as the parameters.
         */
        fun chargeHistory(startTime: String, endTime: String) {
            val base = BaseBean(
                RechargeRecordParams(startTime, endTime),
                "agent_charge_history_new",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * 平台充值
         */
        fun rechargeBankMerchantOrder(money: Double) {
            // Only money comes from the caller; the empty string, the literal and 0 after it are
            // fixed, and continueBankMerchantOrder and rechargeBankMerchantOrderV2 send the same
            // three values, so keep them in step.
            SocketHelper.send(
                BaseBean(
                    RechargeBankMerchantOrderParams(money, "", "shengda2", 0),
                    "recharge_bank_merchant_order_new",
                    type_account_service
                )
            )
        }

        /**
         * 获取平台列表（充值平台）
         */
        fun platCodeList() {
            // Null-params request.
            SocketHelper.send(BaseBean(null, "plat_code_list", type_account_service))
        }

        /**
         * orderNum and type bracket the fixed values: orderNum goes first, type goes last, and the
         * fixed values match rechargeBankMerchantOrder.
         */
        fun continueBankMerchantOrder(orderNum: String, type: Int) {
            SocketHelper.send(
                BaseBean(
                    ContinueBankMerchantOrderPrams(orderNum, "shengda2", 0, "", type),
                    "continue_bank_merchant_order",
                    type_account_service
                )
            )
        }

        /**
         * Null-params request.
         */
        fun deliverBankMerchantPayRecord() {
            SocketHelper.send(
                BaseBean(
                    null,
                    "deliver_bank_merchant_pay_record",
                    type_account_service
                )
            )
        }

        /**
         * Unlike the socket methods, this one fetches the rate over HTTP and reports back only
         * through EventBusHelper events.
         */
        fun getRechargeUSDTRate() {
            // A plain Thread keeps the blocking GET off the caller's thread; the method returns at
            // once and nothing joins or cancels the thread.
            Thread {
                try {
                    val result =
                        HttpUtil.sendGet("https://pay.rate-service.example/api/getRate?rateType=CNY", null, null)
                    // A null response skips parsing, leaves ratePrice null and posts nothing at
                    // all, neither a rate nor an error; an unparseable body makes JSONObject throw
                    // into the catch below.
                    val jsonObject = if (result == null) null else JSONObject(result)
                    // optDouble yields NaN rather than null when the key is absent or not numeric,
                    // so the null check lets it through, BigDecimal.valueOf throws on NaN, and the
                    // catch posts the error event.
                    val ratePrice = jsonObject?.optDouble("ratePrice")
                    if (ratePrice != null) {
                        // valueOf goes through the double's shortest decimal string, so rounding
                        // acts on that text: 7.1235 becomes 7.124 and 7.1234 becomes 7.123.
                        val bigDecimal =
                            BigDecimal.valueOf(ratePrice).setScale(3, BigDecimal.ROUND_HALF_UP)
                        // The rounded BigDecimal is turned back into a double for the event, so
                        // subscribers get the three-place value, not the raw rate.
                        EventBusHelper.post(RechargeUSDTRateEvent(bigDecimal.toDouble()))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Network, parse and NaN failures all end here; the event carries an empty
                    // first value and the method name, so listeners can tell which request failed.
                    EventBusHelper.post(ErrorEvent("", "getRechargeUSDTRate"))
                }
            }.start()
        }

        /**
         * agentId is an Int here, although the registration methods take agent ids as Strings.
         */
        fun getWechatWeb(agentId: Int) {
            val base = BaseBean(
                WechatWebParams(agentId),
                "get_wechat_web",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * Paging only, with no date range.
         */
        fun receiveRecord(pageIndex: Int, pageSize: Int) {
            val base = BaseBean(
                PageParams(pageIndex, pageSize),
                "receive_record",
                type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * money is forwarded as a Double with no local check.
         */
        fun agentreward(money: Double) {
            SocketHelper.send(
                BaseBean(
                    AgentrewardParams(money),
                    "agentreward_v2",
                    type_account_service
                )
            )
        }

        /**
         * coin is the only field sent.
         */
        fun getCoinRate(coin: String) {
            SocketHelper.send(BaseBean(CoinRateParams(coin), "get_coin_rate", type_account_service))
        }

        /**
         * Takes a ready-built params object and forwards it unchanged.
         */
        fun promotionSource(params: ExtensionSourceParams) {
            SocketHelper.send(BaseBean(params, "promotion_source_xpj", type_account_service))
        }


        /**
         * VIP 提现记录
         */
        fun vipWithdrawRecord() {
            // Null-params request, paired with vipWithdraw below.
            SocketHelper.send(
                BaseBean(
                    null,
                    "deliver_bank_merchant_withdrawal_record",
                    type_account_service
                )
            )
        }

        /**
         * VIP 提现
         */
        fun vipWithdraw(money: Double, uid: String, orderSource: String) {
            // money, uid and orderSource keep their parameter order in VipWithdrawParams.
            SocketHelper.send(
                BaseBean(
                    VipWithdrawParams(money, uid, orderSource),
                    "check_deliver_bank_merchant_order_bag",
                    type_account_service
                )
            )
        }


        /**
         * 提现
         */
        fun withdraw(account: String, exchangeType: Int, money: Double) {
            // account, exchangeType and money keep their parameter order in WithDrawParams.
            SocketHelper.send(
                BaseBean(
                    WithDrawParams(account, exchangeType, money),
                    "treasure_to_zfb_fare_mult_bag",
                    type_account_service
                )
            )
        }

        /**
         * 重置密码
         */
        fun changePwd(
            phone: String,
            username: String,
            oldPwd: String,
            newPwd: String,
            mainAgentId: String,
            openIdName: String
        ) {
            // newPwd is passed twice, filling two consecutive fields of ChangePwdParams, so those
            // two fields always carry the same value and no mismatch between them can reach the
            // request.
            val base = BaseBean(
                ChangePwdParams(
                    phone,
                    username,
                    oldPwd,
                    newPwd,
                    newPwd,
                    mainAgentId,
                    openIdName
                ), "reset_password_new", type_account_service
            )
            SocketHelper.send(base)
        }

        /**
         * confOrWfname1 is not used for the fetch; it is only stored next to the parsed list, as
         * conf or as wfname1 depending on isWebHost, which defaults to false.
         */
        fun getIpAndPort(confOrWfname1: String, url: String, isWebHost: Boolean = false) {
            // The blocking GET runs on a new plain Thread, so the update lands later and on that
            // thread; the caller gets no completion signal.
            Thread {
                try {
                    val result = HttpUtil.sendGet(url, null, null)
                    // A null or empty response ends the thread quietly without touching
                    // SocketHelper, so the address model keeps whatever it held before.
                    if (result.isNullOrEmpty()) {
                        return@Thread
                    }
                    // The body is decrypted before anything else; if decrypt throws, the catch
                    // below swallows it. trim drops leading and trailing whitespace so a final
                    // newline adds no empty entry.
                    val content = AesUtil.decrypt(result).trim()
                    if (content.isBlank()) {
                        return@Thread
                    }
                    // The list is copied into an ArrayList so entries can be removed in place;
                    // content with three newline-separated lines gives three entries before
                    // filtering.
                    val split = ArrayList(content.split("\n"))
                    if (split.isEmpty()) {
                        return@Thread
                    }
                    // keep only entries that look like "address:port"
                    split.removeAll { !RegexUtil.checkAddressAndPort(it) }
                    // The flag chooses which pair of fields is updated, from_web_hosts/conf or
                    // from_wfname1/wfname1. The named arguments matter, because passing them by
                    // position would fill the wrong fields.
                    if (isWebHost) {
                        // Called even when filtering removed every entry, so the model can be
                        // given an empty list.
                        SocketHelper.updateIpAndPortModel(from_web_hosts = split, conf = confOrWfname1)
                        // The log records the source url and the entries that survived the filter.
                        LogUtil.addLog("从web_host获取到ip地址", "$url\n$split")
                    } else {
                        // Same empty-list case as the web-host branch; this branch writes nothing
                        // to the log.
                        SocketHelper.updateIpAndPortModel(from_wfname1 = split, wfname1 = confOrWfname1)
                    }
                } catch (e: Exception) {
                    // Failures are only printed; no event is posted and the caller is not told.
                    e.printStackTrace()
                }
            }.start()
        }

        /**
         * Same fetch, decrypt, split and filter steps as getIpAndPort, but the result goes to
         * GameSocketHelper and nothing is logged.
         */
        fun getGameIpAndPort(url: String) {
            Thread {
                try {
                    val result = HttpUtil.sendGet(url, null, null)
                    // Null or empty body ends the thread with no update.
                    if (result.isNullOrEmpty()) {
                        return@Thread
                    }
                    // Decrypted and trimmed just as in getIpAndPort.
                    val content = AesUtil.decrypt(result).trim()
                    if (content.isBlank()) {
                        return@Thread
                    }
                    // Copied into a mutable list so removeAll can edit it in place.
                    val split = ArrayList(content.split("\n"))
                    if (split.isEmpty()) {
                        return@Thread
                    }
                    split.removeAll { !RegexUtil.checkAddressAndPort(it) }
                    // Runs even if no line passed the check, so setAddresses can receive an empty
                    // list.
                    GameSocketHelper.setAddresses(split)
                } catch (e: Exception) {
                    // Errors are printed only; GameSocketHelper keeps its earlier addresses.
                    e.printStackTrace()
                }
            }.start()
        }

        /**
         * 修改头像
         */
        fun setAvatar(aid: Int) {
            // aid is the only field sent.
            SocketHelper.send(
                BaseBean(
                    ChangeAvatarParams(aid),
                    "avatar_modify",
                    type_account_service
                )
            )
        }

        /**
         * 修改性别
         */
        fun setSex(sex: Int) {
            // sex is an Int code forwarded unchanged.
            SocketHelper.send(BaseBean(ChangeSexParams(sex), "change_sex", type_account_service))
        }

        /**
         * 获取VIP打码记录
         */
        fun rechargeVipRewardInfo() {
            // Null-params request.
            SocketHelper.send(BaseBean(null, "recharge_vip_reward_info_xpj", type_account_service))
        }

        /**
         * 再次提交订单
         */
        fun againBankMerchantOrder(orderNo: String) {
            // Uses the same literal as the other order requests but 111 as the third value where
            // they send 0.
            SocketHelper.send(
                BaseBean(
                    AgainBankMerchantOrderParams(orderNo, "shengda2", 111),
                    "again_bank_merchant_order",
                    type_account_service
                )
            )
        }

        /**
         * bankTime and gameCategory are Strings passed in parameter order.
         */
        fun backMoneyRecordDetail(bankTime: String, gameCategory: String) {
            SocketHelper.send(
                BaseBean(
                    BackmoneyRecordDetailParams(bankTime, gameCategory),
                    "backmoney_record_detail_xpj",
                    type_account_service
                )
            )
        }

        /**
         * 领取vip奖励
         */
        fun rechargeVipReward(atype: Int, level: Int) {
            // atype comes before level, as in the parameters.
            SocketHelper.send(
                BaseBean(
                    RechargeVipRewardParams(atype, level),
                    "recharge_vip_reward",
                    type_account_service
                )
            )
        }

        /**
         * 取消订单
         */
        fun cancelDeliverBankMerchantOrder(orderNum: String) {
            // orderNum is the only field sent.
            SocketHelper.send(
                BaseBean(
                    CancelDeliverBankMerchantOrderParams(orderNum),
                    "cancel_deliver_bank_merchant_order",
                    type_account_service
                )
            )
        }

        /**
         * 绑定真实姓名
         */
        fun bindRealName(name: String) {
            // name is sent as given, with no trimming or length check here.
            SocketHelper.send(
                BaseBean(
                    BindRealNameParams(name),
                    "bind_real_name",
                    type_account_service
                )
            )
        }

        /**
         * 获取绑定的账户
         */
        fun getBindAccountList() {
            // Null-params request; getBanks asks for bound accounts under a different action.
            SocketHelper.send(
                BaseBean(null, "get_bind_account_list", type_account_service)
            )
        }

        /**
         * 解绑账户
         */
        fun unBindPayAccountMult(bindAccount: String) {
            // UnBindPhoneParams is reused for this request with an empty second value; only the
            // account string comes from the caller.
            SocketHelper.send(
                BaseBean(UnBindPhoneParams(bindAccount, ""), "un_bind_pay_account_mult", type_account_service)
            )
        }

        /**
         * 发送验证码
         */
        fun sendPhoneCode1(mobile: String, type: Int) {
            // mobile comes first and type second, as in the parameters.
            SocketHelper.send(
                BaseBean(
                    SendPhoneCode1Params(mobile, type),
                    "send_phone_code1",
                    type_account_service
                )
            )
        }

        /**
         * 修改用户信息
         */
        fun modifyPlayerInfo(params: ModifyPlayerInfoParams) {
            // Takes a ready-built params object and forwards it unchanged.
            SocketHelper.send(BaseBean(params, "modify_player_info", type_account_service))
        }

        /**
         * Null-params request.
         */
        fun getAddressList() {
            SocketHelper.send(BaseBean(null, "goods_address_list", type_account_service))
        }

        /**
         * Create and update send the same AddressBean type and differ only in their action
         * strings.
         */
        fun createGoodsAddress(bean: AddressBean) {
            SocketHelper.send(BaseBean(bean, "create_goods_address", type_account_service))
        }

        /**
         * Same payload type as createGoodsAddress.
         */
        fun updateGoodsAddress(bean: AddressBean) {
            SocketHelper.send(BaseBean(bean, "update_goods_address", type_account_service))
        }

        /**
         * Only the address id is sent.
         */
        fun deleteGoodsAddress(aid: Int) {
            SocketHelper.send(
                BaseBean(
                    DeleteAddressParams(aid),
                    "drop_goods_address",
                    type_account_service
                )
            )
        }

        /**
         * gt and type keep their parameter order.
         */
        fun collectGame(gt: String, type: Int) {
            SocketHelper.send(
                BaseBean(
                    CollectGameParams(gt, type),
                    "update_games_collect",
                    type_account_service
                )
            )
        }

        /**
         * cid and pCode are nullable and forwarded unchanged, while maid is always required.
         */
        fun getCollectGames(cid: Int?, pCode: String?, maid: Int) {
            SocketHelper.send(
                BaseBean(
                    GetCollectGamesParams(cid, pCode, maid),
                    "get_games_collect_v2",
                    type_account_service
                )
            )
        }

        /**
         * dayType is the only field sent.
         */
        fun gameRecordCategory(dayType: String) {
            SocketHelper.send(
                BaseBean(GameRecordCategoryParams(dayType), "game_record_category", type_account_service)
            )
        }

        /**
         * Takes a ready-built params object and forwards it unchanged.
         */
        fun gameRecordDetail(params: GameRecordDetailParams) {
            SocketHelper.send(
                BaseBean(
                    params,
                    "game_record_detail",
                    type_account_service
                )
            )
        }

        /**
         * Takes a ready-built params object and forwards it unchanged.
         */
        fun teamManage(params: TeamManagePrams) {
            SocketHelper.send(BaseBean(params, "team_manage_v2", type_account_service))
        }

        /**
         * reportType is the only field sent.
         */
        fun agentReportForms(reportType: String) {
            SocketHelper.send(
                BaseBean(
                    AgentReportFormsParams(reportType),
                    "agent_report_forms",
                    type_account_service
                )
            )
        }

        /**
         * mid is a Long here, while mailDelete takes Int ids.
         */
        fun readMail(mid: Long) {
            SocketHelper.send(
                BaseBean(ReadMailParams(mid), "mail_read", type_account_service)
            )
        }

        /**
         * Null-params request.
         */
        fun withdrawCheck(){
            SocketHelper.send(
                BaseBean(null, "withdraw_check", type_account_service)
            )
        }

        /**
         * 搜索游戏
         */
        fun searchGame(name: String){
            // The second argument is the fixed agent id parsed on each call, so parseInt cannot
            // fail here.
            SocketHelper.send(BaseBean(SearchGameParams(name, Integer.parseInt(BuildConfig.mainAgentId)), "get_gamesinfo_global_search", type_account_service))
        }

        /**
         * 获取房间列表
         */
        fun getRooms(params: GetRoomsParams){
            // Takes a ready-built params object and forwards it unchanged.
            SocketHelper.send(BaseBean(params, "get_rooms", type_account_service))
        }

        /**
         * Null-params request.
         */
        fun getNNPool(){
            SocketHelper.send(BaseBean(null, "get_nnpool_infos", type_account_service))
        }

        /**
         * The five values go into GameRecordParams in the same order as the parameters.
         */
        fun gameRecord(gameType: String, startTime: String, endTime: String, pageIndex: Int, pageSize: Int){
            SocketHelper.send(BaseBean(GameRecordParams(gameType, startTime, endTime, pageIndex, pageSize), "game_record", type_account_service))
        }

        /**
         * Fields are sent in parameter order; nothing here checks that the nickname exists.
         */
        fun writeMail(toNickname: String, mailTitle: String, mailContent: String, mailType: Int){
            SocketHelper.send(BaseBean(WriteMailParams(toNickname, mailTitle, mailContent, mailType), "mail_write", type_account_service))
        }

        /**
         * Null-params request.
         */
        fun getRechargeWayList(){
            SocketHelper.send(BaseBean(null, "recharge_way_list", type_account_service))
        }

        /**
         * Like rechargeBankMerchantOrder but under the v2 action, with types appended after the
         * same three fixed values.
         */
        fun rechargeBankMerchantOrderV2( money: Double, types:String){
            SocketHelper.send(BaseBean(RechargeBankMerchantOrderV2Params(money, "", "shengda2", 0, types), "recharge_bank_merchant_order_v2", type_account_service))
        }

        /**
         * The whole id list goes out in one request; an empty list is passed on unchanged.
         */
        fun getBetmatchInfos(rid:List<Int>){
            SocketHelper.send(BaseBean(BetmatchInfosParams(rid), "get_betmatch_infos", type_account_service))
        }
    }

}
