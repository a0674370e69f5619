/*
 * Drives the mine tab's screens end to end under Robolectric. Each test logs a user in through the
 * real login screen against AppDriver.server, taps rows, and checks what the screens show, what
 * they store in MMKV and what they send back to the server. Setup clears Constants and the MMKV
 * login keys and puts the test on the EventBus, where every BusEvent is recorded so socketUp can
 * tell when the socket answers. Screens opened along the way are kept in opened so teardown can
 * take them off the bus. A restart is calling startLoggedIn again: it clears Constants but leaves
 * the server and MMKV as they are, so a value that survives it was saved.
 */
package com.sd02.dobhallv

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.sd02.common.app.App
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.widgets.PromotionShareDialogFragment
import com.tencent.mmkv.MMKV
import com.sd02.common.event.BusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

/** The mine tab's screens: profile, addresses, bet records and the promotion share, on the account-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * A getter, so each access reads AppDriver.server afresh rather than holding what it was when
     * the test instance was built.
     */
    private val server get() = AppDriver.server
    /**
     * Every user this test creates, through startLoggedIn or betsOf, gets this password, and the
     * login form types it back.
     */
    private val pwd = "pass1234"

    /** Screens of this test, taken off the bus afterwards (the bus outlives a test). */
    private val opened = mutableListOf<Any>()

    @Before
    fun freshStart() {
        // Registered first so onEvent collects events from socketUp onward; leaveTheBus undoes it.
        EventBus.getDefault().register(this)
        AppDriver.pointAtStandIn()
        // Both login records are cleared so each test starts with no user held in process state.
        Constants.userBean = null
        Constants.curUserInfo = null
        // the stand-in MMKV outlives a test: no stored user for the splash's auto-login
        MMKV.defaultMMKV().putString("last_login_username", null)
        // The cached user bean and the chosen avatar name are cleared too, so an avatar read in a
        // test was picked during that test.
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, null)
        MMKV.defaultMMKV().putString("select_avatar", null)
    }

    @After
    fun leaveTheBus() {
        EventBus.getDefault().unregister(this)
        // Only screens still registered are removed, since a destroyed screen may already have
        // unregistered itself.
        opened.forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    // ------------------------------------------------------------------ helpers

    /** Events seen on the bus. */
    private val seen = CopyOnWriteArrayList<BusEvent>()

    /**
     * Subscribes to the base BusEvent type, so every subclass posted, such as AccountInfoInfoEvent
     * or ErrorEvent, lands in seen; the copy-on-write list lets adds from the posting thread
     * overlap the test's scans.
     */
    @Subscribe
    fun onEvent(event: BusEvent) {
        seen.add(event)
    }

    /** The account service answers: the socket is up and has shaken hands (get_account is answered). */
    private fun socketUp() {
        // init runs only when no connected socket exists, so a second startLoggedIn in the same
        // test reuses the connection.
        if (!SocketHelper.isHasConnectedSocket()) SocketHelper.init()
        // Cleared so an answer left over from an earlier call cannot satisfy the check below.
        seen.clear()
        // Each round, for up to 30 seconds, resends get_account and waits half a second for an
        // answer. An ErrorEvent tagged get_account counts as well, because any answer shows the
        // handshake is done. A request lost before the handshake is simply sent again in the next
        // round.
        assertTrue(AppDriver.runUntil(30000) {
            Api.getAccountInfo()
            AppDriver.runUntil(500) { seen.any { it is AccountInfoInfoEvent || it is ErrorEvent && it.tag == "get_account" } }
        })
    }

    /**
     * MainActivity with [name] logged in from its mine tab (a row sends a logged-out user to the
     * login screen), the mine tab shown. Called again, it is a restart: the process state
     * (Constants) is gone and the screens are new; the stand-in and MMKV keep theirs.
     */
    private fun startLoggedIn(name: String): MainActivity {
        // balance is null only for an unknown name, so the user is created once with 0.0 and a
        // restart with the same name logs into the existing account.
        if (server.balance(name) == null) server.addUser(name, pwd, 0.0)
        // Clearing the process-held login before building the screen is what makes a second call
        // act as a restart.
        Constants.userBean = null
        Constants.curUserInfo = null
        socketUp()
        // The activity goes into opened so leaveTheBus can unregister it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { opened.add(it) }
        mineTab(main)
        // While logged out, the personal-info row opens LoginActivity instead of the profile, and
        // open casts the followed screen to that class.
        val login = open(main, R.id.tvPersonInfo, LoginActivity::class.java)
        login.type(R.id.etUsername, name)
        login.type(R.id.etPwd, pwd)
        login.click(R.id.rtvLogin)
        // Two waits: first for the login screen to close, then for the reply to fill Constants,
        // which the tests read as soon as this returns.
        assertTrue(AppDriver.runUntil { login.isFinishing })
        assertTrue(AppDriver.runUntil { isLogin() && Constants.curUserInfo != null })
        return main
    }

    private fun mineTab(main: MainActivity) {
        // Picks the tab whose text is the mine label; first throws if no tab has it. The
        // MineFragment it shows is added to opened for the bus cleanup.
        val tabs = main.findViewById<LinearLayout>(R.id.llTabs)
        (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.first { it.text == "我的" }.performClick()
        main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().forEach { opened.add(it) }
    }

    /** Taps the mine page's row [row] and returns the screen it opened. */
    private fun <T : Activity> open(main: MainActivity, row: Int, cls: Class<T>): T {
        // a row takes one tap per half second (of the main looper's clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // cls.cast throws if a different screen opened, and !! fails if none did, so a wrong
        // navigation stops the test here.
        main.findViewById<View>(row).performClick()
        return cls.cast(follow())!!
    }

    /**
     * Every followed screen is recorded in opened for teardown.
     */
    private fun follow(): Activity? = AppDriver.follow()?.also { opened.add(it) }

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The text of the tip bubble while it is up. */
    private fun Activity.tip(): String? = findViewById<TextView?>(R.id.tvTips)?.text?.toString()

    /** Waits for [text] in the bubble, then for the bubble to go (a new tip is ignored while one is up). */
    private fun Activity.seeTip(text: String) {
        assertTrue("tip $text", AppDriver.runUntil(5000) { tip() == text })
        assertTrue(AppDriver.runUntil(5000) { tip() == null })
    }

    /**
     * primaryClip!! fails the test when nothing was copied; only the first item's text is read.
     */
    private fun clip(): String =
        (App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** The mipmap/drawable a view shows, by its resource id. */
    private fun resOf(drawable: android.graphics.drawable.Drawable?): Int = shadowOf(drawable).createdFromResId

    /**
     * compoundDrawables is ordered left, top, right, bottom, so index 2 is the icon drawn at the
     * right edge.
     */
    private fun TextView.endIcon(): Int = resOf(compoundDrawables[2])

    private fun RecyclerView.row(position: Int): View {
        // The result of this wait is ignored; if the holder never appears, the !! below fails
        // instead.
        AppDriver.runUntil(5000) { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun <T : DialogFragment> Activity.dialog(tag: String): T? {
        // The cast to FragmentActivity throws for an activity that is not one.
        val fragment = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag(tag)
        // A fragment found by tag but without a view, whether not yet created or already torn
        // down, counts as absent, so callers can wait both for a dialog to appear and for it to
        // close.
        @Suppress("UNCHECKED_CAST")
        return (fragment as T?)?.takeIf { it.view != null }
    }

    private fun decodeQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the ARGB pixels row by row into one array, with stride equal to the width.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // decode throws when no code is found, which fails the test.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    // ------------------------------------------------------------------ mine page

    @Test
    fun mineRowsSendAUserWhoIsNotLoggedInToLogIn() {
        // No startLoggedIn here, so the state cleared by freshStart leaves the user logged out.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { opened.add(it) }
        mineTab(main)
        assertEquals("未登录", main.text(R.id.tvMineName))
        main.click(R.id.tvAddress)
        assertEquals(LoginActivity::class.java, follow()?.javaClass)
    }

    // ------------------------------------------------------------------ profile

    @Test
    fun profileShowsTheStandInsUserAndCopiesTheId() {
        val main = startLoggedIn("profile01")
        // Read before the profile opens: this is the id that the screen and the clipboard must
        // show.
        val info = Constants.curUserInfo!!
        val person = open(main, R.id.tvPersonInfo, PersonInfoActivity::class.java)
        assertEquals("profile01", person.text(R.id.tvUserName))
        assertEquals(info.userid.toString(), person.text(R.id.tvID))
        assertEquals("profile01", person.text(R.id.tvNickname))
        // The registration time must be today's date as yyyy-MM-dd, the day startLoggedIn created
        // the user.
        assertEquals(LocalDate.now().toString(), person.text(R.id.tvRegisterTime))
        // the stand-in's new user is a man
        assertEquals(R.mipmap.ic_sex_select, person.findViewById<TextView>(R.id.tvMan).endIcon())
        // an avatar is chosen once and kept
        val avatar = MMKV.defaultMMKV().getString("select_avatar", null)!!
        // The regex accepts only photo_sex_1 through photo_sex_20: [1-9] for one digit, 1[0-9] for
        // 10 to 19, and 20.
        assertTrue(avatar.matches(Regex("photo_sex_([1-9]|1[0-9]|20)")))
        // getIdentifier turns that name into its mipmap id, which must equal the id the avatar
        // drawable was created from.
        assertEquals(person.resources.getIdentifier(avatar, "mipmap", person.packageName),
            resOf(person.findViewById<ImageView>(R.id.rivAvatar).drawable))

        person.click(R.id.tvID)
        assertEquals(info.userid.toString(), clip())
        person.seeTip("复制成功")
    }

    @Test
    fun sexChangeIsKeptAfterARestart() {
        val person = open(startLoggedIn("profile02"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        person.click(R.id.tvWoman)
        // After the tap, the woman label carries the selected icon and the man label the
        // unselected shape.
        assertEquals(R.mipmap.ic_sex_select, person.findViewById<TextView>(R.id.tvWoman).endIcon())
        assertEquals(R.drawable.shape_round_sex_unselect, person.findViewById<TextView>(R.id.tvMan).endIcon())
        // A condition that is never true makes runUntil spend its whole 1.5 seconds running the
        // loopers, giving the change time to reach the server before the restart.
        AppDriver.runUntil(1500) { false }

        // Same name: startLoggedIn skips addUser and clears Constants, so what follows comes back
        // from the server.
        val again = open(startLoggedIn("profile02"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        // 2 is the sex value the server returns after the woman tap.
        assertEquals(2, Constants.curUserInfo!!.sex)
        assertEquals(R.mipmap.ic_sex_select, again.findViewById<TextView>(R.id.tvWoman).endIcon())
    }

    @Test
    fun nicknameIsChangedShownOnTheProfileAndKeptAfterARestart() {
        val person = open(startLoggedIn("profile03"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        person.click(R.id.tvNickname)
        val change = follow() as ChangeNicknameActivity
        change.type(R.id.etNickname, "小明同学")
        change.click(R.id.rtvConfirm)
        assertTrue(AppDriver.runUntil { change.isFinishing })
        // the profile behind it hears the reply too
        assertTrue(AppDriver.runUntil { person.text(R.id.tvNickname) == "小明同学" })

        val again = open(startLoggedIn("profile03"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        assertEquals("小明同学", again.text(R.id.tvNickname))
    }

    @Test
    fun blankOrTakenNicknameIsRefusedAndTheScreenStays() {
        // Created first so that its nickname is already taken when profile04 tries it.
        server.addUser("profile04b", pwd, 0.0)
        val person = open(startLoggedIn("profile04"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        person.click(R.id.tvNickname)
        val change = follow() as ChangeNicknameActivity
        // Whitespace only counts as a blank nickname.
        change.type(R.id.etNickname, "   ")
        change.click(R.id.rtvConfirm)
        change.seeTip("请输入昵称")
        // another user's nickname (the stand-in starts it as the username)
        change.type(R.id.etNickname, "profile04b")
        change.click(R.id.rtvConfirm)
        change.seeTip("该昵称已被使用")
        // After both refusals the screen stays open, and the profile still shows the name the
        // server started with.
        assertFalse(change.isFinishing)
        assertEquals("profile04", person.text(R.id.tvNickname))
    }

    /** The date wheels of the birthday picker shown over [person]. */
    private fun birthdayWheels(person: Activity): List<NumberPicker> {
        // The wheels are taken in child order, which the destructuring in the tests reads as year,
        // month and day.
        val container = person.findViewById<ViewGroup>(R.id.timepicker)
        return (0 until container.childCount).map { container.getChildAt(it) as NumberPicker }
    }

    @Test
    fun birthdayIsPickedAndKeptAfterARestart() {
        val person = open(startLoggedIn("profile05"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        person.click(R.id.tvBirthday)
        val (year, month, day) = birthdayWheels(person)
        year.value = 1990
        month.value = 3
        day.value = 5
        person.click(R.id.tvConfirm)
        // Month and day are not zero-padded: 3 and 5 give 1990-3-5.
        assertEquals("1990-3-5", person.text(R.id.tvBirthday))
        // The text changes at once; the wait is for the server's reply to reach curUserInfo.
        assertTrue(AppDriver.runUntil { Constants.curUserInfo?.birthday == "1990-3-5" })
        // After confirm, the picker is gone from the view tree.
        assertEquals(null, person.findViewById<View?>(R.id.timepicker))

        val again = open(startLoggedIn("profile05"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        assertEquals("1990-3-5", again.text(R.id.tvBirthday))
    }

    @Test
    fun birthdayPickerStartsAtTheShownBirthdayNotTheLoginOne() {
        val main = startLoggedIn("profile06")
        val first = open(main, R.id.tvPersonInfo, PersonInfoActivity::class.java)
        first.click(R.id.tvBirthday)
        val (year, month, day) = birthdayWheels(first)
        year.value = 1988
        month.value = 12
        day.value = 24
        first.click(R.id.tvConfirm)
        assertTrue(AppDriver.runUntil { Constants.curUserInfo?.birthday == "1988-12-24" })
        first.click(R.id.ivBack)

        // the login reply (userBean) still has no birthday; the profile shows the changed one
        val second = open(main, R.id.tvPersonInfo, PersonInfoActivity::class.java)
        assertEquals("1988-12-24", second.text(R.id.tvBirthday))
        second.click(R.id.tvBirthday)
        // The wheels open on the changed date (1988, 12, 24), not on an empty login value.
        assertEquals(listOf(1988, 12, 24), birthdayWheels(second).map { it.value })
    }

    @Test
    fun avatarIsChosenAndKeptAfterARestart() {
        val person = open(startLoggedIn("profile07"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        person.click(R.id.rivAvatar)
        var dialog: SelectAvatarDialog? = null
        // The dialog is captured inside the wait once the fragment has a view.
        assertTrue(AppDriver.runUntil(5000) { person.dialog<SelectAvatarDialog>("SelectAvatarDialog").also { dialog = it } != null })
        val grid = dialog!!.requireView().findViewById<GridLayout>(R.id.glAvatars)
        // 20 avatars, one for each of photo_sex_1 to photo_sex_20.
        assertEquals(20, grid.childCount)
        // Child 6 is zero-based, so the seventh avatar, photo_sex_7, is picked; the choice is
        // stored and shown before the dialog closes.
        grid.getChildAt(6).performClick()
        assertEquals("photo_sex_7", MMKV.defaultMMKV().getString("select_avatar", null))
        assertEquals(R.mipmap.photo_sex_7, resOf(person.findViewById<ImageView>(R.id.rivAvatar).drawable))
        assertTrue(AppDriver.runUntil(5000) { person.dialog<SelectAvatarDialog>("SelectAvatarDialog") == null })
        AppDriver.runUntil(1500) { false }

        val again = open(startLoggedIn("profile07"), R.id.tvPersonInfo, PersonInfoActivity::class.java)
        // After the restart, avatar_no carries the number from the chosen name: 7.
        assertEquals(7, Constants.curUserInfo!!.avatar_no)
        assertEquals(R.mipmap.photo_sex_7, resOf(again.findViewById<ImageView>(R.id.rivAvatar).drawable))
    }

    // ------------------------------------------------------------------ addresses

    private fun addressRows(list: AddressListActivity): RecyclerView = list.findViewById(R.id.rv)

    /** Opens the region picker once city.json is read, and confirms its first choices. */
    private fun pickRegion(add: AddAddressActivity) {
        // The click is repeated until the picker view exists, since the picker can only open once
        // city.json has been read.
        assertTrue(AppDriver.runUntil(5000) {
            add.click(R.id.rtvAddress1)
            add.findViewById<View?>(R.id.optionspicker) != null
        })
        // Confirming without moving the wheels takes the first entry of each wheel.
        add.click(R.id.tvConfirm)
    }

    @Test
    fun addressIsAddedEditedAndDeleted() {
        val list = open(startLoggedIn("address01"), R.id.tvAddress, AddressListActivity::class.java)
        assertTrue(AppDriver.runUntil { list.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE })

        list.click(R.id.rtvAdd)
        val add = follow() as AddAddressActivity
        add.type(R.id.retName, "张三")
        add.type(R.id.retPhone, "13812345678")
        pickRegion(add)
        // The region text is province, city and district joined without separators.
        assertEquals("北京市北京市东城区", add.text(R.id.rtvAddress1))
        add.type(R.id.retAddress2, "建国路1号")
        // Turns on the default flag, which the row below shows through tvDefault.
        add.click(R.id.icSwitch)
        add.click(R.id.rtvAdd)
        assertTrue(AppDriver.runUntil { add.isFinishing })
        // The list refreshes after the add screen closes.
        assertTrue(AppDriver.runUntil { addressRows(list).adapter!!.itemCount == 1 })
        val row = addressRows(list).row(0)
        assertEquals("张三", row.findViewById<TextView>(R.id.tvName).text.toString())
        // The row joins the region and the street with nothing between them.
        assertEquals("北京市北京市东城区建国路1号", row.findViewById<TextView>(R.id.tvAddress).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvDefault).visibility)

        // Tapping a row opens the same screen in edit mode: the add button is hidden, the change
        // and delete row is shown, and the fields are filled.
        row.performClick()
        val edit = follow() as AddAddressActivity
        assertEquals(View.GONE, edit.findViewById<View>(R.id.rtvAdd).visibility)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.llChange).visibility)
        assertEquals("13812345678", edit.text(R.id.retPhone))
        edit.type(R.id.retName, "李四")
        // Toggling the switch again clears the default flag, so tvDefault goes GONE.
        edit.click(R.id.icSwitch)
        edit.click(R.id.rtvChange)
        assertTrue(AppDriver.runUntil { edit.isFinishing })
        // Waits on the bound row's name, since the item count stays at 1 while the row updates.
        assertTrue(AppDriver.runUntil {
            addressRows(list).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvName)?.text == "李四"
        })
        assertEquals(View.GONE, addressRows(list).row(0).findViewById<View>(R.id.tvDefault).visibility)

        addressRows(list).row(0).performClick()
        val delete = follow() as AddAddressActivity
        delete.click(R.id.rtvDel)
        assertTrue(AppDriver.runUntil { delete.isFinishing })
        assertTrue(AppDriver.runUntil { addressRows(list).adapter!!.itemCount == 0 })
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun emptyNameOrBadPhoneIsRefusedWithItsTipAndNothingIsSent() {
        val list = open(startLoggedIn("address02"), R.id.tvAddress, AddressListActivity::class.java)
        list.click(R.id.rtvAdd)
        val add = follow() as AddAddressActivity
        // The phone is filled but the name is empty, so the name check fires first.
        add.type(R.id.retPhone, "13812345678")
        add.click(R.id.rtvAdd)
        add.seeTip("请输入名字")

        add.type(R.id.retName, "张三")
        // Ten digits, then eleven digits starting with 2: both get the phone tip.
        add.type(R.id.retPhone, "1381234567")
        add.click(R.id.rtvAdd)
        add.seeTip("请输入正确的电话号码")
        add.type(R.id.retPhone, "23812345678")
        add.click(R.id.rtvAdd)
        add.seeTip("请输入正确的电话号码")

        // With a valid name and phone, the missing region is the last check.
        add.type(R.id.retPhone, "13812345678")
        add.click(R.id.rtvAdd)
        add.seeTip("请选择地区")
        assertFalse(add.isFinishing)
        // nothing was added
        list.click(R.id.ivBack)
        val again = open(startLoggedIn("address02"), R.id.tvAddress, AddressListActivity::class.java)
        assertTrue(AppDriver.runUntil { again.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE })
    }

    // ------------------------------------------------------------------ bet records

    /** 25 bets of today on KY (category 1201): stakes 10..34, odd ones won 5.5, even ones lost 3; one BY bet yesterday. */
    private fun betsOf(name: String) {
        server.addUser(name, pwd, 0.0)
        // Stakes run from 10 to 34 and sum to 25×10 + (0+…+24) = 550. The 13 even i win 5.5 each
        // (71.5) and the 12 odd i lose 3 each (36), a net +35.5. These are the totals checked by
        // recordDetail and the detail page.
        for (i in 0 until 25) {
            server.addGameRecord(name, "1201", "KY", "开元棋牌", "二八杠", 10.0 + i, if (i % 2 == 0) 5.5 else -3.0, 0)
        }
        // Its last argument differs from the KY bets'; the category test sees this BY bet only
        // under the yesterday and seven-day ranges.
        server.addGameRecord(name, "1203", "BY", "捕鱼", "捕鱼达人", 20.0, 8.0, 1)
    }

    private fun recordDetail(name: String): BettingGameRecordDetailActivity {
        // The category list opens on today's range, so only the KY category is listed.
        val categories = open(startLoggedIn(name), R.id.tvGameRecord, GameRecordCategoryActivity::class.java)
        val rv = categories.findViewById<RecyclerView>(R.id.rv)
        assertTrue(AppDriver.runUntil { rv.adapter!!.itemCount == 1 })
        val row = rv.row(0)
        assertEquals("KY开元棋牌", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("25单", row.findViewById<TextView>(R.id.tvCount).text.toString())
        assertEquals("投注：550.00元", row.findViewById<TextView>(R.id.tvMoney).text.toString())
        assertEquals("+35.50", row.findViewById<TextView>(R.id.tvWin).text.toString())
        row.performClick()
        return follow() as BettingGameRecordDetailActivity
    }

    @Test
    fun recordsPageThroughTwentyFiveTenAtATimeWithTotalsAndCopyAnOrderNumber() {
        betsOf("records01")
        val detail = recordDetail("records01")
        val rv = detail.findViewById<RecyclerView>(R.id.rv)
        assertEquals("开元棋牌", detail.text(R.id.tvTitle))
        assertEquals("今日", detail.text(R.id.tvDayFilter))
        // The first page holds 10 rows, while the totals cover all 25 bets.
        assertTrue(AppDriver.runUntil { rv.adapter!!.itemCount == 10 })
        assertEquals("总计：25单", detail.text(R.id.tvTotalCount))
        assertEquals("输赢：35.50CNY", detail.text(R.id.tvTotalWin))
        assertEquals("投注金额：550.00CNY", detail.text(R.id.tvTotalMoney))

        // Each fling to the bottom loads the next page of 10: 10, then 20, then the last 5 for 25.
        for (expected in listOf(20, 25)) {
            rv.scrollBy(0, 100000)
            assertTrue("rows $expected", AppDriver.runUntil { rv.adapter!!.itemCount == expected })
        }
        // all 25 are there: load more is off
        rv.scrollBy(0, -100000)
        rv.scrollBy(0, 100000)
        // Waits out 1.5 seconds to show that no further page arrives.
        AppDriver.runUntil(1500) { false }
        assertEquals(25, rv.adapter!!.itemCount)

        rv.scrollToPosition(0)
        val first = rv.row(0)
        val orderId = first.findViewById<TextView>(R.id.tvOrderId)
        // Back at the top, the first row's order number starts with its label and the KY prefix.
        assertTrue(orderId.text.startsWith("单号：KY"))
        assertEquals("+5.50", first.findViewById<TextView>(R.id.tvWin).text.toString())
        orderId.performClick()
        // The copied text is the order number without its label.
        assertEquals(orderId.text.removePrefix("单号：").toString(), clip())
        detail.seeTip("已复制到剪切板")
    }

    @Test
    fun categoriesFollowTheChosenDayRange() {
        betsOf("records02")
        val categories = open(startLoggedIn("records02"), R.id.tvGameRecord, GameRecordCategoryActivity::class.java)
        val rv = categories.findViewById<RecyclerView>(R.id.rv)
        assertTrue(AppDriver.runUntil { rv.adapter!!.itemCount == 1 })
        // The yesterday range lists only the BY category.
        categories.click(R.id.tvYesterday)
        assertTrue(AppDriver.runUntil {
            rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvTitle)?.text == "BY捕鱼"
        })
        assertEquals(1, rv.adapter!!.itemCount)
        categories.click(R.id.tv7d)
        // Seven days covers both categories, and the second row is the BY bet's +8.00.
        assertTrue(AppDriver.runUntil { rv.adapter!!.itemCount == 2 })
        assertEquals("+8.00", rv.row(1).findViewById<TextView>(R.id.tvWin).text.toString())
    }

    @Test
    fun aFailedLoadMoreCanBeTriedAgainAndLosesNoPage() {
        betsOf("records04")
        val detail = recordDetail("records04")
        val rv = detail.findViewById<RecyclerView>(R.id.rv)
        assertTrue(AppDriver.runUntil { rv.adapter!!.itemCount == 10 })
        // Only the next game_record_detail request is refused, so the request for page 2 fails
        // once.
        server.refuseNext("game_record_detail", "系统繁忙")
        rv.scrollBy(0, 100000)
        detail.seeTip("系统繁忙")
        // The failed page adds nothing: the list still holds 10 rows.
        assertEquals(10, rv.adapter!!.itemCount)
        // pulling up again asks for page 2 again, then page 3
        for (expected in listOf(20, 25)) {
            // A small scroll up before each fling lets the list reach its bottom again.
            rv.scrollBy(0, -100)
            rv.scrollBy(0, 100000)
            assertTrue("rows $expected", AppDriver.runUntil(5000) { rv.adapter!!.itemCount == expected })
        }
    }

    /**
     * The popup the app showed last, as tracked by the Robolectric application shadow.
     */
    private fun latestPopup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    private fun PopupWindow.choices(id: Int): List<TextView> {
        val rv = contentView.findViewById<RecyclerView>(id)
        // Waits until every item is laid out as a child; the list is read as it stands even if the
        // wait times out.
        AppDriver.runUntil(5000) { rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { rv.getChildAt(it) as TextView }
    }

    /**
     * A choice counts as selected when its text colour equals the value here; each group is
     * expected to have exactly one.
     */
    private fun List<TextView>.selected(): List<String> = filter { it.currentTextColor == 0xFFD60F08.toInt() }.map { it.text.toString() }

    @Test
    fun filterPopupsKeepOneChoicePerGroupResetAndConfirmAsksForTheChosenDayAndResult() {
        betsOf("records03")
        // An extra losing KY bet with last argument 3. It is outside today but inside the
        // seven-day range, so the total becomes 25 + 1 = 26 once 近7日 is confirmed.
        server.addGameRecord("records03", "1201", "KY", "开元棋牌", "二八杠", 40.0, -3.0, 3)
        val detail = recordDetail("records03")
        detail.click(R.id.tvDayFilter)
        val days = latestPopup()
        assertTrue(days.isShowing)
        // Opening the day popup turns the arrow up; confirming turns it back down.
        assertEquals(R.mipmap.user_ic_triangle_up_s7, detail.findViewById<TextView>(R.id.tvDayFilter).endIcon())
        var choices = days.choices(R.id.rvDays)
        assertEquals(listOf("今天", "昨天", "近7日", "近30日"), choices.map { it.text.toString() })
        assertEquals(listOf("今天"), choices.selected())
        // Tapping a choice moves the highlight, and the half-second wait lets the list rebind.
        choices[1].performClick()
        AppDriver.runUntil(500) { false }
        choices = days.choices(R.id.rvDays)
        assertEquals(listOf("昨天"), choices.selected())
        // Reset returns the group to its first choice.
        days.contentView.findViewById<View>(R.id.rtvReset).performClick()
        AppDriver.runUntil(500) { false }
        choices = days.choices(R.id.rvDays)
        assertEquals(listOf("今天"), choices.selected())
        // Index 2 is the seven-day range.
        choices[2].performClick()
        days.contentView.findViewById<View>(R.id.rtvConfirm).performClick()
        assertFalse(days.isShowing)
        assertEquals(R.mipmap.user_ic_triangle_down_s7, detail.findViewById<TextView>(R.id.tvDayFilter).endIcon())
        assertEquals("近7日", detail.text(R.id.tvDayFilter))
        assertTrue(AppDriver.runUntil { detail.text(R.id.tvTotalCount) == "总计：26单" })

        detail.click(R.id.tvTypeFilter)
        val types = latestPopup()
        assertTrue(types.isShowing)
        // The rvJieSuan group opens with 全部 selected.
        assertEquals(listOf("全部"), types.choices(R.id.rvJieSuan).selected())
        val winOrLoss = types.choices(R.id.rvWinOrLoss)
        assertEquals(listOf("全部", "输", "赢"), winOrLoss.map { it.text.toString() })
        // Index 2 of 全部, 输, 赢 picks wins only.
        winOrLoss[2].performClick()
        AppDriver.runUntil(500) { false }
        assertEquals(listOf("赢"), types.choices(R.id.rvWinOrLoss).selected())
        types.contentView.findViewById<View>(R.id.rtvReset).performClick()
        AppDriver.runUntil(500) { false }
        assertEquals(listOf("全部"), types.choices(R.id.rvWinOrLoss).selected())
        types.choices(R.id.rvWinOrLoss)[2].performClick()
        types.contentView.findViewById<View>(R.id.rtvConfirm).performClick()
        assertFalse(types.isShowing)
        assertEquals(R.mipmap.user_ic_triangle_down_black, detail.findViewById<TextView>(R.id.tvTypeFilter).endIcon())
        assertEquals("输赢：赢", detail.text(R.id.rtvType2))
        // 13 of the 26 won: page 1 again, every row a win
        assertTrue(AppDriver.runUntil { detail.text(R.id.tvTotalCount) == "总计：13单" })
        val rv = detail.findViewById<RecyclerView>(R.id.rv)
        // The filtered list restarts at page 1: 10 of the 13 wins.
        assertEquals(10, rv.adapter!!.itemCount)
        assertTrue(AppDriver.runUntil { rv.row(0).findViewById<TextView>(R.id.tvWin).text.toString() == "+5.50" })
        // Only the rows laid out as children are checked.
        assertTrue((0 until rv.childCount).all { rv.getChildAt(it).findViewById<TextView>(R.id.tvWin).text.toString() == "+5.50" })
    }

    // ------------------------------------------------------------------ promotion

    private fun extension(name: String): MyExtensionActivity {
        val ext = open(startLoggedIn(name), R.id.tvExtension, MyExtensionActivity::class.java)
        // The link is filled in by the server's reply; waiting for it gives later checks a real
        // link to compare against.
        assertTrue(AppDriver.runUntil { ext.text(R.id.tvLink).isNotEmpty() })
        return ext
    }

    private fun share(ext: MyExtensionActivity, button: Int): PromotionShareDialogFragment {
        // Idles 600 ms before the tap, as open does for the mine rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        ext.click(button)
        var dialog: PromotionShareDialogFragment? = null
        // The dialog is captured inside the wait once its view exists.
        assertTrue(AppDriver.runUntil(5000) { ext.dialog<PromotionShareDialogFragment>("PromotionShareDialogFragment").also { dialog = it } != null })
        return dialog!!
    }

    private fun PromotionShareDialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareDialogCopiesTheLinkAndSavesTheQrImage() {
        val ext = extension("share01")
        // The invitation code is the user id in base 36, upper-cased: id 1000 gives RS.
        val code = Integer.toString(Constants.curUserInfo!!.userid, 36).uppercase()
        assertEquals("我的邀请码：$code", ext.text(R.id.tvCode))
        val link = ext.text(R.id.tvLink)

        val copy = share(ext, R.id.rtvCopyLink)
        assertEquals("链接复制成功", copy.text(R.id.tvTitle))
        assertEquals("我的邀请码：$code", copy.text(R.id.tvInvitationCode))
        // The copy button has already put the link on the clipboard by the time its dialog shows.
        assertEquals(link, clip())
        // On the copy dialog, tvSave closes the dialog.
        copy.requireView().findViewById<View>(R.id.tvSave).performClick()
        assertTrue(AppDriver.runUntil(5000) { ext.dialog<PromotionShareDialogFragment>("PromotionShareDialogFragment") == null })

        val qr = share(ext, R.id.rtvQrcode)
        assertEquals("保存二维码", qr.text(R.id.tvSave))
        val shown = (qr.requireView().findViewById<ImageView>(R.id.ivImg).drawable as BitmapDrawable).bitmap
        assertEquals(link, decodeQr(shown))
        // The save is expected at this path, and the file must not exist before the tap.
        val file = File(App.instance.getExternalFilesDir(Environment.DIRECTORY_DCIM), "qr_code.jpg")
        assertFalse(file.exists())
        // The storage permission is granted only now, just before the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        qr.requireView().findViewById<View>(R.id.tvSave).performClick()
        assertTrue(AppDriver.runUntil(10000) { file.length() > 0 })
        // the user is told the image was saved
        assertTrue(AppDriver.runUntil(5000) { qr.text(R.id.tvTips) == "二维码已保存" })
        assertEquals(View.VISIBLE, qr.requireView().findViewById<View>(R.id.tvTips).visibility)
        // Half a second more of the loopers runs before the file is read back.
        AppDriver.runUntil(500) { false }
        val saved = BitmapFactory.decodeStream(file.readBytes().inputStream())
        assertNotNull(saved)
        assertEquals(link, decodeQr(saved))
    }

    @Test
    fun shareDialogIsBackWithItsCodeAfterARotation() {
        val main = startLoggedIn("share03")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        main.click(R.id.tvExtension)
        // Built by hand from the intent that MainActivity started, so that this controller can
        // recreate the activity below.
        val screen = Robolectric.buildActivity(MyExtensionActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        opened.add(screen.get())
        assertTrue(AppDriver.runUntil { screen.get().text(R.id.tvLink).isNotEmpty() })
        val code = screen.get().text(R.id.tvCode)
        share(screen.get(), R.id.rtvCopyLink)

        // recreate destroys and rebuilds the activity; the new instance is added to opened as
        // well.
        screen.recreate()
        opened.add(screen.get())
        var dialog: PromotionShareDialogFragment? = null
        // The restored dialog must come back with its title and the code the first instance
        // showed.
        assertTrue(AppDriver.runUntil(5000) { screen.get().dialog<PromotionShareDialogFragment>("PromotionShareDialogFragment").also { dialog = it } != null })
        assertEquals("链接复制成功", dialog!!.text(R.id.tvTitle))
        assertEquals(code, dialog!!.text(R.id.tvInvitationCode))
    }

    @Test
    fun wechatShareTellsWhenWeChatIsMissingAndOpensItWhenThere() {
        val ext = extension("share02")
        val link = ext.text(R.id.tvLink)
        // With no WeChat package installed, the tap shows 微信分享 and still copies the link.
        val missing = share(ext, R.id.rtvWechat)
        assertEquals("微信分享", missing.text(R.id.tvTitle))
        assertEquals(link, clip())
        missing.requireView().findViewById<View>(R.id.tvSave).performClick()
        assertEquals("您的手机没有安装微信", missing.text(R.id.tvTips))
        assertEquals(View.VISIBLE, missing.requireView().findViewById<View>(R.id.tvTips).visibility)
        // Dismissed directly, then a one-second wait for it to go before the next share.
        missing.dismissAllowingStateLoss()
        AppDriver.runUntil(1000) { false }

        val pm = shadowOf(ext.packageManager)
        // Installs com.tencent.mm with a MAIN/LAUNCHER activity, so a launch lookup for that
        // package can find it.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        val launcher = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
        // Drains every activity start recorded so far, so the first one found below comes from
        // this share.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit

        val there = share(ext, R.id.rtvWechat)
        there.requireView().findViewById<View>(R.id.tvSave).performClick()
        assertEquals("邀请内容已复制，快去发给好友吧", there.text(R.id.tvTips))
        var started: String? = null
        assertTrue(AppDriver.runUntil(3000) {
            // The elvis keeps the first package seen, since nextStartedActivity hands back each
            // start only once.
            started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.packageName ?: started
            started != null
        })
        assertEquals("com.tencent.mm", started)
        // The dialog closes after the launch.
        assertTrue(AppDriver.runUntil(3000) { ext.dialog<PromotionShareDialogFragment>("PromotionShareDialogFragment") == null })
    }
}
