/*
 * Drives MainActivity's recharge tab (index 2) and withdraw tab (index 3) under Robolectric
 * against the account server that AppDriver holds, checking adapters, labels, started intents and
 * the server's balances. Each test logs in its own user through loggedIn, which must run first
 * because it sets the controller that comeBack and tip read. The View and RecyclerView extensions
 * wait with AppDriver.runUntil until rows are laid out before tapping them, since the lists fill
 * asynchronously. A Seen instance on the default EventBus counts the events that come back, so
 * helpers such as withdrawPage and addAccount can wait for server answers instead of fixed delays.
 */
package com.sd02.dobhallv

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.BankListEvent
import com.sd02.dobhallv.models.BindAccountListEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.OrderModel
import com.sd02.dobhallv.models.WithdrawEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The recharge (tab 2) and withdraw (tab 3) pages of MainActivity on the account-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    /**
     * A getter rather than a stored value, so each use reads whatever AppDriver.server holds at
     * that moment.
     */
    private val server get() = AppDriver.server
    /**
     * JUnit builds a new test instance for each test method, so these counters start at zero in
     * every test.
     */
    private val seen = Seen()
    /**
     * Set only by loggedIn; comeBack, tip and the dialog lookup read it, so calling them before
     * loggedIn throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** What reached the bus. */
    class Seen {
        var bindLists = 0
        var bankLists = 0
        var withdraws = 0
        // Keeps the text of every ErrorEvent, null included, so a test can assert that no error
        // arrived at all.
        val errors = mutableListOf<String?>()

        // No thread mode is given, so EventBus calls these on whichever thread posted the event,
        // which need not be the main thread.
        @Subscribe
        fun on(event: BindAccountListEvent) {
            bindLists++
        }

        @Subscribe
        fun on(event: BankListEvent) {
            bankLists++
        }

        @Subscribe
        fun on(event: WithdrawEvent) {
            withdraws++
        }

        @Subscribe
        fun on(event: ErrorEvent) {
            errors.add(event.error)
        }
    }

    @Before
    fun registerBus() {
        // The app is pointed at AppDriver's server before the bus is joined and before the test
        // builds any screen.
        AppDriver.pointAtStandIn()
        EventBus.getDefault().register(seen)
    }

    @After
    fun unregisterBus() {
        // The default EventBus outlives the test; without this, this Seen would keep counting the
        // events of later tests.
        EventBus.getDefault().unregister(seen)
    }

    /** [name] (balance [balance]) logged in again at start, as after an earlier session; then MainActivity. */
    private fun loggedIn(name: String, balance: Double): MainActivity {
        AppDriver.startLoggedIn(name, balance)
        // setup() takes the activity through create, start and resume, so its tabs exist when
        // tab() is called.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main.get()
    }

    /** Back from a screen the page opened: the host pauses and resumes. */
    private fun comeBack() {
        // Tests use this to make the page fetch again: after it, the channel list is replaced by
        // new objects and the one-by-one orders show up.
        main.pause().resume()
    }

    /**
     * first throws if no fragment of type T is attached after goTab, and requireView throws if its
     * view is not created yet, so a wrong index fails here.
     */
    private inline fun <reified T : Fragment> MainActivity.tab(index: Int): View {
        goTab(index)
        return supportFragmentManager.fragments.first { it is T }.requireView()
    }

    private fun View.list(id: Int): RecyclerView = findViewById(id)

    /**
     * The cast assumes every list on these pages uses BaseAdapter; any other adapter fails with
     * ClassCastException.
     */
    private fun RecyclerView.data() = (adapter as BaseAdapter).data

    /** Taps row [position] (the row itself, or its child [child]) once it is laid out. */
    private fun RecyclerView.tap(position: Int, child: Int = View.NO_ID) {
        // RecyclerView creates holders only in a layout pass, so a row may not exist right after
        // its data arrives; asserting the wait makes a missing row fail here rather than at the !!
        // below. A position of -1 never gets a holder and fails this assertion.
        assertTrue(AppDriver.runUntil { findViewHolderForAdapterPosition(position) != null })
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == View.NO_ID) row else row.findViewById(child)).performClick()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The safe calls give null when the main activity has no tvTips view.
     */
    private fun tip(): String? = main.get().findViewById<TextView?>(R.id.tvTips)?.text?.toString()

    /**
     * Robolectric removes the intent it returns from its queue, so each call yields the next
     * started activity or null, never the same intent twice.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** A button tapped again: the taps of one view are at least half a second apart (delayClick). */
    private fun View.tapAgain(id: Int) {
        // The condition never holds, so runUntil spends its whole 600 before the tap, clearing the
        // minimum gap between taps of one view.
        AppDriver.runUntil(600) { false }
        findViewById<View>(id).performClick()
    }

    // ---------------------------------------------------------------- recharge

    @Test
    fun rechargeListsTheWaysAndChannelsAndOpensThePayPageOfTheChosenChannelAndAmount() {
        val page = loggedIn("money01", 500.0).tab<RechargeFragment>(2)
        val types = page.list(R.id.rvRechargeType)
        // Both lists are waited for, as the test indexes into the ways and taps channel 1.
        assertTrue(AppDriver.runUntil { types.data().size == 3 && page.list(R.id.rvChannel).data().size == 2 })
        assertEquals(listOf("支付宝", "USDT", "一对一充值"), types.data().map { (it as RechargeFragment.RechargeTypeModel).name })

        // Choosing channel 1 loads its amounts, 200 and 2000; amount index 1 is therefore 2000.
        page.list(R.id.rvChannel).tap(1)
        assertEquals(listOf(200, 2000), page.list(R.id.rvRechargeMoney).data().map { (it as RechargeFragment.RechargeMoneyModel).money })
        page.list(R.id.rvRechargeMoney).tap(1)
        assertEquals("2000", page.text(R.id.tvSelectMoney))
        page.findViewById<View>(R.id.rtvRecharge).performClick()

        // The pay URL carries the current user's userid, the channel's code and the chosen amount;
        // package_id stays empty when no package is chosen.
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val userId = Constants.curUserInfo!!.userid
        assertEquals("http://127.0.0.1:${server.httpPort()}/pay/alipay_b?userId=$userId&bank_type_code=ALIPAY" +
                "&money_amount=2000&package_id=&paytype=alipay_b", intent.dataString)
    }

    @Test
    fun theChosenChannelStaysChosenWhenThePaymentListComesAgain() {
        val page = loggedIn("money21", 0.0).tab<RechargeFragment>(2)
        val channels = page.list(R.id.rvChannel)
        assertTrue(AppDriver.runUntil { channels.data().size == 2 })
        channels.tap(1)
        // Kept by identity: the !== check below passes only once the list holds new objects, which
        // shows the list really came again.
        val before = channels.data().first()
        comeBack()
        assertTrue(AppDriver.runUntil { channels.data().first() !== before })
        // The extra second lets any late update land before the check: channel 1 must still be the
        // only one selected, with its amounts shown.
        AppDriver.runUntil(1000) { false }
        assertEquals(listOf(false, true), channels.data().map { (it as RechargeFragment.RechargeChannelModel).select })
        assertEquals(listOf(200, 2000), page.list(R.id.rvRechargeMoney).data().map { (it as RechargeFragment.RechargeMoneyModel).money })
    }

    @Test
    fun theUsdtWayShowsTheStandInsRate() {
        val page = loggedIn("money20", 0.0).tab<RechargeFragment>(2)
        val types = page.list(R.id.rvRechargeType)
        assertTrue(AppDriver.runUntil { types.data().size == 3 })
        types.tap(1)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clUSDT).visibility)
        // The rate text arrives from the server, so it is waited for rather than read at once.
        assertTrue(AppDriver.runUntil { page.text(R.id.tvUSDTRate) == "参考汇率： 1USDT≈7.25CNY" })
    }

    @Test
    fun rechargeWithoutAnAmountShowsTheTipAndOpensNothing() {
        val page = loggedIn("money02", 0.0).tab<RechargeFragment>(2)
        assertTrue(AppDriver.runUntil { page.list(R.id.rvChannel).data().isNotEmpty() })
        page.findViewById<View>(R.id.rtvRecharge).performClick()
        // Checked without waiting: the tip for a missing amount is set during the click itself.
        assertEquals("请选定金额", tip())
        assertEquals(null, started())
    }

    @Test
    fun oneByOneOrderIsCreatedListedContinuedAndCancelled() {
        val page = loggedIn("money03", 0.0).tab<RechargeFragment>(2)
        val ways = page.list(R.id.rvOneByOneRechargeWayList)
        // Both lists are waited for: tap(2) below needs the third way, and the one-by-one options
        // load separately.
        assertTrue(AppDriver.runUntil { page.list(R.id.rvRechargeType).data().size == 3 && ways.data().size == 3 })
        page.list(R.id.rvRechargeType).tap(2)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clOnyByOne).visibility)
        // The amount is typed into a field here, not picked from the amount list; the pay page
        // opens only after the server answers, hence the wait below.
        page.findViewById<EditText>(R.id.retMoney).setText("300")
        page.findViewById<View>(R.id.rtvOnyByOneTo).performClick()

        var intent: Intent? = null
        // started() consumes the intent, so it is captured inside the loop rather than read again
        // afterwards.
        assertTrue(AppDriver.runUntil { started()?.also { intent = it } != null })
        assertEquals(WebViewActivity::class.java.name, intent!!.component!!.className)
        assertEquals("客服", intent!!.getStringExtra("title"))
        val payPage = intent!!.getStringExtra("url")!!
        assertTrue(payPage.startsWith("http://127.0.0.1:${server.httpPort()}/pay/order?orderNo="))

        // back from the pay page: the order is listed as unfinished
        comeBack()
        val unfinished = page.list(R.id.rvUnCompleteOrder)
        assertTrue(AppDriver.runUntil { unfinished.data().size == 1 })
        val order = unfinished.data()[0] as OrderModel
        // Money is shown with two decimals, 300 giving "300.00", and the order number is the
        // orderNo value of the pay page's URL.
        assertEquals("300.00", order.money)
        assertEquals(payPage.substringAfter("orderNo="), order.orderNum)

        // continued from its row
        unfinished.tap(0, R.id.rtvOrderGoOn)
        // Continuing opens the same pay page again instead of creating an order.
        assertTrue(AppDriver.runUntil { started()?.also { intent = it } != null })
        assertEquals(payPage, intent!!.getStringExtra("url"))

        // a second order finds the unfinished one; the dialog abandons it and the amount is ordered anew
        page.tapAgain(R.id.rtvOnyByOneTo)
        var dialog: DialogFragment? = null
        // The dialog sits in RechargeFragment's child fragment manager and is looked up afresh on
        // each pass until its view exists.
        assertTrue(AppDriver.runUntil {
            dialog = main.get().supportFragmentManager.fragments.first { it is RechargeFragment }
                .childFragmentManager.findFragmentByTag("UnCompleteRechargeOrderDialog") as DialogFragment?
            dialog?.view != null
        })
        assertEquals(order.orderNum, dialog!!.requireView().text(R.id.tvUnCompleteOrderNum))
        dialog!!.requireView().findViewById<View>(R.id.rtvCancelOrder).performClick()
        assertTrue(AppDriver.runUntil { started()?.also { intent = it } != null })
        // Cancelling the old order leads to a new order and so a different pay page.
        assertNotEquals(payPage, intent!!.getStringExtra("url"))

        comeBack()
        val records = page.list(R.id.rvCompletedOrder)
        // Waits until the cancelled order is in the records and the unfinished list holds the new
        // order instead.
        assertTrue(AppDriver.runUntil { records.data().size == 1 && (unfinished.data()[0] as OrderModel).orderNum != order.orderNum })
        val cancelled = records.data()[0] as OrderModel
        assertEquals(order.orderNum, cancelled.orderNum)
        assertEquals("已取消", cancelled.status)
    }

    // ---------------------------------------------------------------- withdraw

    /** The withdraw tab with its bound accounts and limits loaded. */
    private fun withdrawPage(name: String, balance: Double): View {
        val page = loggedIn(name, balance).tab<WithdrawFragment>(3)
        // Both the bound-account list and the bank list must have come back before a channel is
        // picked or an account added.
        assertTrue(AppDriver.runUntil { seen.bindLists > 0 && seen.bankLists > 0 })
        return page
    }

    /** Picks the channel tab called [name]. */
    private fun View.channel(name: String) {
        val tabs = list(R.id.rvWithdrawChannel)
        // indexOfFirst gives -1 when no tab has that text, and tap then fails its wait.
        tabs.tap(tabs.data().indexOfFirst { (it as WithdrawFragment.WithdrawChannelModel).text == name })
    }

    /** Adds an account through the add row of the current channel, filling [fields] on the add screen. */
    private fun View.addAccount(vararg fields: Pair<Int, String>) {
        // Read before the add, so the wait at the end needs a new list event rather than one from
        // earlier.
        val lists = seen.bindLists
        // tapAgain, since the add row may already have been tapped in this test, as when a card
        // and then an Alipay account are added.
        tapAgain(R.id.llAddBankOrPackage)
        // follow() yields the screen the tap opened, used here as an activity.
        val add = AppDriver.follow()!!
        fields.forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        add.findViewById<View>(R.id.rtvConfirm).performClick()
        // The add screen finishes once the account is saved; comeBack then lets the withdraw page
        // ask for the bound accounts again.
        assertTrue(AppDriver.runUntil { add.isFinishing })
        comeBack()
        assertTrue(AppDriver.runUntil { seen.bindLists > lists })
    }

    private fun View.bindCard() {
        channel("银行卡提现")
        // The card number ends in 5678, the digits the page shows in tvID.
        addAccount(R.id.etOwnerName to "张三", R.id.etCardNum to "6222020012345678", R.id.etBankName to "中国工商银行")
        // the bus told this test on its own thread; the page takes the card on the main thread
        assertTrue(AppDriver.runUntil { text(R.id.tvID) == "5678" })
    }

    @Test
    fun withdrawBindsABankCardAndAnAlipayAccount() {
        val page = withdrawPage("money04", 500.0)
        page.bindCard()
        // After binding, the account row shows, with the bank name and the card's last four
        // digits.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rclBankOrPackage).visibility)
        assertEquals("中国工商银行", page.text(R.id.tvItemName))
        assertEquals("5678", page.text(R.id.tvID))

        page.channel("支付宝提现")
        // Switching channel changes the add row's label and shows that channel's own account.
        assertEquals("添加支付宝账号", page.text(R.id.tvAdd))
        page.addAccount(R.id.etOwnerName to "张三", R.id.etZfbAccount to "zs@example.com")
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rclBankOrPackage).visibility)
        // The Alipay row shows masked forms of the holder name and account, not the typed text.
        assertEquals("*三", page.text(R.id.tvItemName))
        assertEquals("zs@****.com", page.text(R.id.tvID))
    }

    @Test
    fun withdrawingOneHundredOfFiveHundredLeavesFourHundredAndIsListedInTheRecords() {
        val page = withdrawPage("money05", 500.0)
        page.bindCard()
        page.findViewById<EditText>(R.id.etMoneyOrNum).setText("100")
        page.findViewById<View>(R.id.rtvWithdraw).performClick()
        // 500 minus 100 leaves 400, shown as "400.00"; the wait ends when the page holds the new
        // limit, and the server's own balance is checked as well.
        assertTrue(AppDriver.runUntil { page.text(R.id.tvLimitMoney) == "400.00" })
        assertEquals("提现成功", tip())
        assertEquals(400.0, server.balance("money05")!!, 0.001)

        page.findViewById<View>(R.id.rtvRecord).performClick()
        // The records screen lists the withdrawal as a single row of "100.00" with the status text
        // the server gives.
        val records = AppDriver.follow() as WithdrawRecordsActivity
        val rows = records.findViewById<RecyclerView>(R.id.rvRecords)
        assertTrue(AppDriver.runUntil { rows.data().size == 1 })
        val row = rows.data()[0] as OrderModel
        assertEquals("100.00", row.money)
        assertEquals("审核中", row.status)
    }

    @Test
    fun withdrawingMoreThanTheBalanceShowsTheServersText() {
        val page = withdrawPage("money06", 500.0)
        page.bindCard()
        page.findViewById<EditText>(R.id.etMoneyOrNum).setText("600")
        page.findViewById<View>(R.id.rtvWithdraw).performClick()
        // 600 is above the 500 balance: the tip is the server's refusal text, the limit stays
        // "500.00" and the balance is unchanged.
        assertTrue(AppDriver.runUntil { tip() == "余额不足" })
        assertEquals("500.00", page.text(R.id.tvLimitMoney))
        assertEquals(500.0, server.balance("money06")!!, 0.001)
    }

    @Test
    fun withdrawingWithoutAnAmountShowsTheTipAndSendsNothing() {
        val page = withdrawPage("money07", 500.0)
        page.bindCard()
        page.findViewById<View>(R.id.rtvWithdraw).performClick()
        // The tip appears during the click, before any request could go out.
        assertEquals("请输入提现金额", tip())
        // Waits the full 1.5 s, so a request, had one been sent, would have brought a
        // WithdrawEvent or an ErrorEvent by now.
        AppDriver.runUntil(1500) { false }
        assertEquals(0, seen.withdraws)
        assertEquals(listOf<String?>(), seen.errors)
    }

    /** The crypto rate row's type id arrives as Gson gives it; the balance is shown in coins at that rate. */
    @Test
    fun cryptoChannelShowsTheBalanceInCoinsAtTheWalletsRate() {
        val page = withdrawPage("money08", 500.0)
        page.channel("虚拟币提现")
        page.addAccount(R.id.etAddress to "TXyzTestWallet0001")
        // The limit is the 500 balance in coins: 500 / 7.25 = 68.9655…, shown rounded to "68.97".
        assertEquals("68.97", page.text(R.id.tvLimitMoney))
        assertEquals("当前汇率：7.25CNY ：1USDT-TRC20钱包代付", page.text(R.id.tvRate))
    }

    /** The amount field grows once something is typed into it, and shrinks back when emptied. */
    @Test
    fun theWithdrawAmountFieldResizesItself() {
        val page = withdrawPage("money09", 0.0)
        val field = page.findViewById<EditText>(R.id.etMoneyOrNum)
        // Converts pixels to sp by dividing by the pixel size of one sp on this display, so the
        // checks hold at any density: with 1 sp = 2 px, a 52 px text size gives 26.
        fun sp(px: Float) = px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, field.resources.displayMetrics)
        field.setText("50")
        assertEquals(26f, sp(field.textSize), 0.01f)
        field.setText("")
        assertEquals(13f, sp(field.textSize), 0.01f)
    }
}
