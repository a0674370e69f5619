/*
 * Shows a two-page screen of activities and tasks, each page a nested ActivityOrTaskFragment
 * holding a horizontal tab strip and an inner pager of ListFragments. Each nested page first loads
 * its list from a local JSON file or a bundled asset, then, for tasks with a logged-in user,
 * refreshes from the server through Api calls whose results return as bus events. Those events
 * replace the cached model and rebuild both the tab adapter and the inner pager, so the tab at
 * index i always matches inner page i. ListFragment renders banners or task rows and sends task
 * actions back to the server.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.aries.ui.view.radius.RadiusTextView
import com.google.gson.JsonSyntaxException
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.logI
import com.sd02.common.extension.safeGet
import com.sd02.common.util.FileUtils
import com.sd02.common.util.ReflectUtils
import com.sd02.common.util.StringUtils
import com.sd02.dobhallv.adapter.FmPagerAdapter
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.base.kfAgentUrl
import com.sd02.dobhallv.base.openIdName
import com.sd02.dobhallv.base.readFile
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ActivityBean
import com.sd02.dobhallv.models.ActivityListEvent
import com.sd02.dobhallv.models.ActivityListModel
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GetWechatWebEvent
import com.sd02.dobhallv.models.ReceiveTaskEvent
import com.sd02.dobhallv.models.TaskBean
import com.sd02.dobhallv.models.TaskTypeListBean
import com.sd02.dobhallv.models.TaskTypeListEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.widgets.ShareDialogFragment
import com.sd02.dobhallv.widgets.SmoothScrollLayoutManager
import com.sd02.dobhallv.widgets.TaskDetailDialogFragment
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hosts the outer ViewPager2 and two text tabs; curIndex is the one piece of state shared by the
 * page callback and both tab click listeners.
 */
class ActivityAndTaskFragment : MyBaseFragment() {


    /**
     * Index of the outer page currently shown: 0 for activities, 1 for tasks.
     */
    private var curIndex = 0

    override fun getLayoutId(): Int {
        return R.layout.fm_activity_and_task
    }

    override fun initData() {

    }

    /**
     * The order of the list fixes the page indices: the activity page (isTask false) is 0 and the
     * task page (isTask true) is 1, matching tvActivity and tvTask.
     */
    override fun initView() {
        val list = ArrayList<Fragment>()
        list.add(ActivityOrTaskFragment().apply {
            arguments = bundleOf("isTask" to false)
        })
        list.add(ActivityOrTaskFragment().apply {
            arguments = bundleOf("isTask" to true)
        })
        requireView().findViewById<ViewPager2>(R.id.vp).adapter = FmPagerAdapter(this, list)
    }

    override fun initListener() {
        // Opens the web view with kfAgentUrl, and CAN_BACK lets the user return here.
        requireView().findViewById<TextView>(R.id.tvCS).delayClick {
            go2Next(WebViewActivity::class.java, ActivityFlag.CAN_BACK.apply {
                bundle = bundleOf("url" to kfAgentUrl, "title" to "福利客服")
            })
        }

        // Fires for swipes and for setCurrentItem calls made by the tab listeners.
        requireView().findViewById<ViewPager2>(R.id.vp).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // After a tab click has already set curIndex, the resulting onPageSelected finds
                // the index unchanged and returns, so setTabUI is not run a second time.
                if (curIndex == position) {
                    return
                } else {
                    curIndex = position
                    setTabUI()
                }
            }
        })

        // Updates curIndex before setCurrentItem, so the page callback that follows sees no
        // change.
        requireView().findViewById<TextView>(R.id.tvActivity).setOnClickListener {
            if (curIndex == 0) {
                return@setOnClickListener
            } else {
                curIndex = 0
                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(0, true)
                setTabUI()
            }
        }

        requireView().findViewById<TextView>(R.id.tvTask).setOnClickListener {
            if (curIndex == 1) {
                return@setOnClickListener
            } else {
                curIndex = 1
                requireView().findViewById<ViewPager2>(R.id.vp).setCurrentItem(1, true)
                setTabUI()
            }
        }
    }

    /**
     * Recolours both tabs from curIndex: the selected tab gets #F5DDB7 and the other gets a partly
     * transparent white (#8FFFFFFF).
     */
    private fun setTabUI() {
        requireView().findViewById<TextView>(R.id.tvActivity).setTextColor(Color.parseColor(if (curIndex == 0) "#F5DDB7" else "#8FFFFFFF"))
        requireView().findViewById<TextView>(R.id.tvTask).setTextColor(Color.parseColor(if (curIndex == 1) "#F5DDB7" else "#8FFFFFFF"))
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {

    }

    /**
     * One outer page. isTask chooses between the activity data path and the task data path, and
     * tabAdapter keeps the tab list in step with the inner pager vp2.
     */
    class ActivityOrTaskFragment : MyBaseFragment() {

        private var isTask = false

        /**
         * Set on the first onResume, so the local file or asset is read only once for each
         * fragment instance.
         */
        private var isLoad = false

        private lateinit var tabAdapter: BaseAdapter

        override fun getLayoutId(): Int {
            return R.layout.fm_activity_or_task
        }

        override fun initData() {
            // A missing bundle or key leaves the page in activity mode.
            isTask = arguments?.getBoolean("isTask") ?: false
        }

        override fun initView() {
            // Lays the tabs out in a horizontal row. The last argument is handed to
            // SmoothScrollLayoutManager and is used for the scrolls started in the click handler
            // below.
            requireView().findViewById<RecyclerView>(R.id.rvTabs).layoutManager = SmoothScrollLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false, 300f)
            requireView().findViewById<RecyclerView>(R.id.rvTabs).addItemDecoration(TabItemDecoration())
            tabAdapter = BaseAdapter(this).apply {
                // holders are keyed by the hash of their data class name
                ReflectUtils.getTypeClass(TabHolder::class.java, HolderData::class.java)?.let {
                    holderManager.mItemType2Holder[it.name.hashCode()] = TabHolder::class.java
                }
                requireView().findViewById<RecyclerView>(R.id.rvTabs).adapter = this
                // Single selection: the handler clears the first selected tab it finds, selects
                // the clicked one and moves vp2 to the same index.
                setOnItemClickListener { _, view, i ->
                    val tabData = this.getItem(i) as? TabData ?: return@setOnItemClickListener
                    // A click on the tab that is already selected does nothing, so the pager is
                    // not reset.
                    if (tabData.select) return@setOnItemClickListener
                    for ((index, item) in this.data.withIndex()) {
                        val tab = item as TabData
                        if (tab.select) {
                            tab.select = false
                            this.notifyItemChanged(index)
                            break
                        }
                    }
                    tabData.select = true
                    this.notifyItemChanged(i)
                    requireView().findViewById<ViewPager2>(R.id.vp2).setCurrentItem(i, true)
                    val layoutManager = requireView().findViewById<RecyclerView>(R.id.rvTabs).layoutManager as SmoothScrollLayoutManager
                    val last = layoutManager.findLastCompletelyVisibleItemPosition()
                    val first = layoutManager.findFirstCompletelyVisibleItemPosition()
                    // Keeps a neighbour of the clicked tab in view. For example, if tabs 2 to 5
                    // are fully visible, a click on 5 scrolls to 6 unless 5 is the last tab, and a
                    // click on 2 scrolls to 1 unless it is tab 0.
                    if (i >= last && i != this.data.size - 1) {
                        requireView().findViewById<RecyclerView>(R.id.rvTabs).smoothScrollToPosition(i + 1)
                    } else {
                        if (i <= first && i != 0) {
                            requireView().findViewById<RecyclerView>(R.id.rvTabs).smoothScrollToPosition(i - 1)
                        }
                    }
                }
            }
        }

        /**
         * On the first resume the data is loaded from disk. On every later resume only the task
         * page, and only for a logged-in user, asks the server again.
         */
        override fun onResume() {
            super.onResume()
            if (!isLoad) {
                isLoad = true
                if (!isTask) {
                    lifecycleScope.launch {
                        if (mContext == null) return@launch
                        try {
                            // local file first, bundled asset as fallback
                            var text = readFile("${openIdName.substring(1)}_get_activity_new_list.json")
                            if (text == null) {
                                text = FileUtils.getAssetFileContent(mContext, "activities_data/${openIdName.substring(1)}_get_activity_new_list.json")
                            }
                            text?.let {
                                logI(it)
                            }
                            // If neither source gives any text, or the JSON is malformed, the
                            // exception is caught below and the page keeps no tabs.
                            val bean = SocketHelper.gson.fromJson(text, ActivityListModel::class.java)
                            val list = ArrayList<ActivityBean>()
                            bean.data?.let {
                                for (item in it) {
                                    // Removes the entry whose activityName equals this literal
                                    // before any tabs are built.
                                    if (item.activityName != "每日签到") {
                                        list.add(item)
                                    }
                                }
                            }
                            activityListData = ActivityListModel(list)
                            withContext(Dispatchers.Main) {
                                // Builds the tabs and pages from activityListData, which was
                                // assigned just above.
                                initActivities()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // The local task list is shown first. For a logged-in user the server request
                    // below then replaces it through TaskTypeListEvent.
                    lifecycleScope.launch {
                        if (mContext != null) {
                            try {
                                var text = readFile("${openIdName.substring(1)}_get_task_new_list.json")
                                if (text == null) {
                                    text = FileUtils.getAssetFileContent(mContext, "activities_data/${openIdName.substring(1)}_get_task_new_list.json")
                                }
                                taskTypeListData = SocketHelper.gson.fromJson(text, TaskTypeListBean::class.java)
                                withContext(Dispatchers.Main) {
                                    initTasks()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // This check sits outside the mContext test, so the request is sent even
                        // if the local load was skipped or failed.
                        if (isLogin()) {
                            showActionLoading()
                            Api.getTaskList()
                        }
                    }
                }
            } else {
                if (isTask && isLogin()) {
                    showActionLoading()
                    Api.getTaskList()
                }
            }
        }

        /**
         * The latest parsed models. initActivities and initTasks read these, and both the disk
         * load and the bus events write them.
         */
        private var activityListData: ActivityListModel? = null
        private var taskTypeListData: TaskTypeListBean? = null

        /**
         * A single tab entry. select is mutable so the click handler can flip it in place and
         * redraw only the two rows that changed.
         */
        data class TabData(
            val name: String,
            var select: Boolean
        ) : HolderData

        class TabHolder(viewGroup: ViewGroup) :
            BaseHolder<TabData>(viewGroup, R.layout.item_activity_or_task_tab) {
            /**
             * Selected tabs get a filled #AF8D45 background with white text. Other tabs get a
             * white background with black text.
             */
            override fun convert(data: TabData) {
                itemView.findViewById<RadiusTextView>(R.id.rtvTab).text = data.name
                itemView.findViewById<RadiusTextView>(R.id.rtvTab).delegate.setBackgroundColor(Color.parseColor(if (data.select) "#AF8D45" else "#FFFFFF"))
                itemView.findViewById<RadiusTextView>(R.id.rtvTab).delegate.setStrokeColor(Color.parseColor(if (data.select) "#ECE2D9" else "#E3E3E3"))
                itemView.findViewById<RadiusTextView>(R.id.rtvTab).setTextColor(Color.parseColor(if (data.select) "#FFFFFF" else "#000000"))
            }
        }

        override fun onUserVisibilityChanged(userVisible: Boolean) {
        }

        /**
         * Each of the nested pages receives every event. The isTask checks make each event type
         * act only on the page it belongs to.
         */
        override fun processMessageEvent(event: BusEvent) {
            when (event) {
                is ErrorEvent -> {
                    // An error event ends any loading indicator and shows the error text when
                    // there is one.
                    hideActionLoading()
                    event.error?.let {
                        showTips(it)
                    }
                }

                is ActivityListEvent -> {
                    if (isTask) return
                    hideActionLoading()
                    try {
                        val list = event.bean.body?.data
                        val realList = ArrayList<ActivityBean>()
                        list?.forEach {
                            // Each item is turned back into JSON so the presence and value of
                            // category can be checked. Items with no category key are dropped, and
                            // items whose category is "sign" are dropped too.
                            val json = JSONObject(SocketHelper.gson.toJson(it))
                            if (json.has("category") && (json.optString("category") != "sign")) {
                                realList.add(SocketHelper.gson.fromJson(json.toString(), ActivityBean::class.java))
                            }
                        }
                        activityListData = ActivityListModel(realList)
                        initActivities()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }

                is TaskTypeListEvent -> {
                    if (!isTask) return
                    hideActionLoading()
                    // The server body replaces the list loaded from disk, and the tabs and pages
                    // are built again.
                    taskTypeListData = event.bean.body
                    initTasks()
                }

                is GetWechatWebEvent -> {
                    if (!isTask) return
                    // The URL is cached and the share dialog opened only while this page is
                    // visible. A ListFragment asks for this response when no EXTENSION_URL is
                    // stored yet.
                    if (isVisible) {
                        hideActionLoading()
                        event.bean.body?.let {
                            MMKV.defaultMMKV().putString("EXTENSION_URL", it)
                            ShareDialogFragment(this@ActivityOrTaskFragment).show(childFragmentManager,"ShareDialogFragment")
                        }
                    }
                }
            }
        }

        /**
         * Rebuilds the tabs and inner pages from activityListData, one tab and one ListFragment
         * for each activity, in the same order. The first tab starts selected. Swiping is
         * disabled, so vp2 changes only through tab clicks.
         */
        fun initActivities() {
            val tabs = ArrayList<TabData>()
            val fragments = ArrayList<Fragment>()
            activityListData?.data?.forEach {
                tabs.add(TabData(it.activityName ?: "", false))
                fragments.add(ListFragment().apply {
                    // The activity's detail is passed on and ListFragment parses it as a JSON
                    // array of ActivityBannerModel.
                    arguments = bundleOf("isTask" to false, "activityData" to it.detail)
                })
            }
            tabs.safeGet(0)?.select = true
            tabAdapter.setList(tabs)
            requireView().findViewById<ViewPager2>(R.id.vp2).adapter = FmPagerAdapter(this, fragments)
            requireView().findViewById<ViewPager2>(R.id.vp2).isUserInputEnabled = false
        }

        /**
         * Works like initActivities, but builds from the task types and passes each type's
         * customInfo list to its ListFragment. The pages are then kept alive as described below.
         */
        fun initTasks() {
            val tabs = ArrayList<TabData>()
            val fragments = ArrayList<Fragment>()
            taskTypeListData?.data?.forEach {
                tabs.add(TabData(it.taskName ?: "", false))
                fragments.add(ListFragment().apply {
                    arguments = bundleOf("isTask" to true, "taskData" to it.customInfo)
                })
            }
            tabs.safeGet(0)?.select = true
            tabAdapter.setList(tabs)
            requireView().findViewById<ViewPager2>(R.id.vp2).adapter = FmPagerAdapter(this, fragments)
            // ViewPager2 rejects a limit of 0
            if (fragments.isNotEmpty()) {
                // A limit equal to the page count keeps every task list created, so progress on a
                // tab that is not shown stays in place.
                requireView().findViewById<ViewPager2>(R.id.vp2).offscreenPageLimit = fragments.size
            }
            requireView().findViewById<ViewPager2>(R.id.vp2).isUserInputEnabled = false
        }

        /**
         * One scrolling list inside a tab. It shows ActivityBannerModel images or TaskBean rows,
         * depending on isTask, and handles clicks on each row.
         */
        class ListFragment : MyBaseFragment() {
            private var isTask = false

            private lateinit var adapter: BaseAdapter
            override fun getLayoutId(): Int {
                return R.layout.fm_recycler_view
            }

            /**
             * Fills adapter from the arguments, so initView must already have assigned adapter.
             * Task rows come straight from the serialized list. Activity rows are parsed from the
             * JSON string.
             */
            override fun initData() {
                isTask = arguments?.getBoolean("isTask") ?: false
                val list = ArrayList<HolderData>()
                if (isTask) {
                    (arguments?.getSerializable("taskData") as? List<*>)?.let {
                        list.addAll(it as List<HolderData>)
                    }
                } else {
                    arguments?.getString("activityData")?.let {
                        list.addAll(SocketHelper.gson.fromJson(it, Array<ActivityBannerModel>::class.java))
                    }
                }
                adapter.setList(list)
            }

            override fun initView() {
                requireView().findViewById<SmartRefreshLayout>(R.id.srl).setEnableRefresh(false)
                requireView().findViewById<RecyclerView>(R.id.rv).setBackgroundColor(Color.parseColor("#F8F8F8"))
                requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(mContext)
                requireView().findViewById<RecyclerView>(R.id.rv).addItemDecoration(ListItemDecoration())
                adapter = BaseAdapter(this).apply {
                    // Only the rtvOperation button in a row reaches the child click listener
                    // below.
                    addChildClickViewIds(com.sd02.ydgjv.R.id.rtvOperation)
                    ReflectUtils.getTypeClass(ImgHolder::class.java, HolderData::class.java)?.let {
                        holderManager.mItemType2Holder[it.name.hashCode()] = ImgHolder::class.java
                    }
                    ReflectUtils.getTypeClass(TaskHolder::class.java, HolderData::class.java)?.let {
                        holderManager.mItemType2Holder[it.name.hashCode()] = TaskHolder::class.java
                    }
                    requireView().findViewById<RecyclerView>(R.id.rv).adapter = this
                    setOnItemClickListener { _, _, i ->
                        when (val item = this.getItem(i)) {
                            is ActivityBannerModel -> {
                                // Opens the activity detail screen with the banner's detailImg.
                                go2Next(ActivityDetailActivity::class.java, ActivityFlag.CAN_BACK.apply {
                                    bundle = bundleOf("detailUrl" to item.detailImg)
                                })
                            }
                            is TaskBean -> {
                                TaskDetailDialogFragment(item).show(
                                    childFragmentManager,
                                    "TaskDetailDialogFragment"
                                )
                            }
                        }
                    }
                    setOnItemChildClickListener { _, _, position ->
                        val task = this.getItem(position) as? TaskBean ?: return@setOnItemChildClickListener
                        // If the host is not a MainActivity, the user is treated as needing to log
                        // in and the button does nothing.
                        val needLogin = (mActivity as? MainActivity)?.needLogin() ?: true
                        // receiveFlag 2 means the reward has already been received (the row shows
                        // "已领取"), so the button does nothing.
                        if (needLogin || task.receiveFlag == 2) return@setOnItemChildClickListener
                        when (task.receiveFlag) {
                            1 -> {
                                // Flag 1: claims the reward. The row position is kept so that
                                // ReceiveTaskEvent can mark this row as received.
                                Api.receiveTask(task.taskId, task.recordId)
                                receiveTaskIndex = position
                                showActionLoading()
                            }
                            else -> {
                                when (task.type) {
                                    "daili" -> {
                                        // Opens the share dialog when EXTENSION_URL is already
                                        // stored. Otherwise it asks the server for the URL, and
                                        // the GetWechatWebEvent handled by the enclosing page
                                        // stores it and opens the dialog.
                                        val url = MMKV.defaultMMKV().getString("EXTENSION_URL", null)
                                        if (url == null) {
                                            showActionLoading()
                                            Constants.curUserInfo?.let {
                                                Api.getWechatWeb(it.userid)
                                            }
                                        } else ShareDialogFragment(this@ListFragment).show(childFragmentManager,"ShareDialogFragment")
                                    }
                                    "chongzhi" -> {
                                        // Switches MainActivity to tab 2.
                                        mActivity?.let { act ->
                                            (act as? MainActivity)?.goTab(2)
                                        }
                                    }
                                    "meiri" -> {
                                        lifecycleScope.launch {
                                            // dailyTaskClaim is called inside lifecycleScope, so
                                            // it runs only while this fragment's lifecycle is
                                            // active.
                                            task.dailyTaskClaim(this@ListFragment)
                                        }
                                    }
                                    else -> {
                                        // Other task types switch MainActivity to tab 0 first. The
                                        // task's reward action is then handed to App.post instead
                                        // of being called directly.
                                        mActivity?.let { act ->
                                            (act as? MainActivity)?.goTab(0)
                                        }
                                        App.post {
                                            TaskRewardAction(task).invoke()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Row waiting for a receive result, or -1 when none is pending.
             */
            private var receiveTaskIndex = -1

            override fun processMessageEvent(event: BusEvent) {
                when (event) {
                    is ReceiveTaskEvent -> {
                        hideActionLoading()
                        val result = event.result
                        showTips(result)
                        // Sets the stored row to flag 2 and redraws it, so its button then reads
                        // "已领取". The index is then cleared, and a later event with no pending
                        // claim only shows its tip.
                        if (receiveTaskIndex != -1) {
                            (adapter.getItem(receiveTaskIndex) as? TaskBean)?.receiveFlag = 2
                            adapter.notifyItemChanged(receiveTaskIndex)
                            receiveTaskIndex = -1
                        }
                    }
                }
            }

            data class ActivityBannerModel(
                val bannerImg: String?,
                val detailImg: String?
            ) : HolderData

            class ImgHolder(viewGroup: ViewGroup) :
                BaseHolder<ActivityBannerModel>(viewGroup, R.layout.item_activity) {
                override fun convert(data: ActivityBannerModel) {
                    data.bannerImg?.let {
                        GlideUtil.loadImg(itemView.findViewById<RoundedImageView>(R.id.riv), it)
                    }
                }
            }

            class TaskHolder(viewGroup: ViewGroup) :
                BaseHolder<TaskBean>(viewGroup, R.layout.item_task) {
                override fun convert(data: TaskBean) {
                    // Types not listed here get the same icon as "chongzhi".
                    val iconRes = when(data.type) {
                        "zhenren" -> R.mipmap.main_order_platform_sx
                        "qipai" -> R.mipmap.main_order_platform_qp
                        "daili" -> R.mipmap.main_taskicon_dlzq
                        "meiri" -> R.mipmap.main_taskicon_mrrw
                        "tiyu" -> R.mipmap.main_order_platform_ty
                        "buyu" -> R.mipmap.main_order_platform_by
                        "dianzhi" -> R.mipmap.main_order_platform_dz
                        "chongzhi" -> R.mipmap.main_order_platform_cz
                        else -> R.mipmap.main_order_platform_cz
                    }
                    itemView.findViewById<AppCompatImageView>(R.id.ivIcon).setImageResource(iconRes)
                    itemView.findViewById<TextView>(R.id.tvTitle).text = data.taskName
                    itemView.findViewById<TextView>(R.id.tvTips).text = data.remark
                    // When no user is logged in, the bar maximum is 0 and the text shows "0/rule".
                    // Both numbers are converted to Int for the bar, so any fractional part is
                    // dropped.
                    itemView.findViewById<ProgressBar>(R.id.pbRate).max = if (isLogin()) data.ruleAmount.toInt() else 0
                    itemView.findViewById<ProgressBar>(R.id.pbRate).progress = data.amount.toInt()
                    val amount = if (isLogin()) StringUtils.subZeroAndDot(data.amount.toString()) else "0"
                    val ruleAmount = StringUtils.subZeroAndDot(data.ruleAmount.toString())
                    itemView.findViewById<TextView>(R.id.tvRate).text = "$amount/$ruleAmount"
                    itemView.findViewById<TextView>(R.id.tvMoney).text =
                        "+${data.rewardAmount}"
                    // Button label by receiveFlag: 0 means still to do (a share label for
                    // "daili"), 1 means the reward can be claimed, 2 means it has been received.
                    // Any other value leaves the button blank.
                    val rtvText = when (data.receiveFlag) {
                        0 -> {
                            if (data.type == "daili") "去分享"
                            else "去完成"
                        }
                        1 -> "领取"
                        2 -> "已领取"
                        else -> ""
                    }
                    itemView.findViewById<RadiusTextView>(R.id.rtvOperation).text = rtvText
                }

            }

            override fun onUserVisibilityChanged(userVisible: Boolean) {
            }

            /**
             * Enables delivery of ReceiveTaskEvent to processMessageEvent.
             */
            override fun useEventBus(): Boolean {
                return true
            }

        }

        /**
         * Enables delivery of the list, error and share URL events to processMessageEvent.
         */
        override fun useEventBus(): Boolean {
            return true
        }
    }

}
