/*
 * A screen for adding, editing or deleting an AddressBean with a name, phone, area, detail and a
 * two-state switch. If an address argument is present, the form is pre-filled from it and the
 * visibility of the add button and the change group is switched. initData fills three parallel
 * lists for a cascading province/city/area picker in the background from the city.json asset. Each
 * button records the operation in type and sends a request through Api. processMessageEvent then
 * reports the outcome by type and closes the screen.
 */
package com.sd02.dobhallv

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.aries.ui.view.radius.RadiusEditText
import com.aries.ui.view.radius.RadiusTextView
import com.bigkoo.pickerview.OptionsPickerView
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.common.util.FileUtils
import com.sd02.common.util.RegexUtil
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.AddressBean
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.Province
import com.sd02.dobhallv.models.UpdateAddressListEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddAddressActivity : MyBaseActivity() {

    /**
     * Null means a new address. createParams also stores the AddressBean it builds here, so a
     * later tap reuses and mutates that same object.
     */
    @ArgName
    private var address: AddressBean? = null

    /**
     * 操作类型（添加，删除，修改）；0, 1, 2
     */
    private var type: Int = 0

    var pickerView: OptionsPickerView<*>? = null

    /**
     * Kept index-aligned: options2Items[p] holds the city names of province p, and
     * options3Items[p][c] holds the area names of city c in that province.
     */
    private var options1Items = ArrayList<Province>()
    private val options2Items = ArrayList<ArrayList<String>>()
    private val options3Items = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * Mirrors the switch image. It is read from state == 1 and written back as state 1 or 0.
     */
    private var switchOpen = false


    /**
     * The loading indicator is hidden for every bus event. Only an ErrorEvent with a non-null
     * error shows text.
     */
    override fun processMessageEvent(event: BusEvent) {
        hideActionLoading()
        when (event) {
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let { showTips(it) }
            }

            is UpdateAddressListEvent -> {
                // type was set by the last button tapped. Any value other than 0–2 closes the
                // screen without a message.
                when (type) {
                    0 -> {
                        // 添加
                        showTips("添加成功")
                    }

                    1 -> {
                        // 删除
                        showTips("删除成功")
                    }

                    2 -> {
                        // 修改
                        showTips("修改成功")
                    }
                }
                back2Pre()
            }
        }
    }

    override fun useEventBus(): Boolean {
        return true
    }

    override fun initView() {
        // Runs only when an address was passed, copying its fields into the form.
        address?.let {
            findViewById<RadiusTextView>(R.id.rtvAdd).setGone(false)
            findViewById<LinearLayoutCompat>(R.id.llChange).setGone(true)

            address?.let {
                findViewById<RadiusEditText>(R.id.retName).setText(it.name)

                findViewById<RadiusEditText>(R.id.retPhone).setText(it.telephone)

                findViewById<RadiusTextView>(R.id.rtvAddress1).setText(it.area)

                findViewById<RadiusEditText>(R.id.retAddress2).setText(it.address_detail)

                switchOpen = it.state == 1
                findViewById<AppCompatImageView>(R.id.icSwitch).setImageResource(if (switchOpen) R.mipmap.user_switch_on else R.mipmap.user_switch_off)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fm_add_address
    }

    override fun initData() {
        // Reads and parses the asset on the IO dispatcher, then appends one city list and one area
        // list per province, in the same order as options1Items.
        lifecycleScope.launch(Dispatchers.IO) {
            val jsonData = FileUtils.getAssetFileContent(this@AddAddressActivity, "city.json")
            val provinces = SocketHelper.gson.fromJson(jsonData, Array<Province>::class.java).asList()
            options1Items.addAll(provinces)

            provinces.forEach { province ->
                val cities = ArrayList<String>()
                val areas = ArrayList<ArrayList<String>>()
                province.c.forEach { cityBean ->
                    run {
                        val cityAreas = ArrayList<String>()
                        cities.add(cityBean.n)
                        // A city with a null or empty area list gets a single "" entry, so the
                        // third column still has one row per city. For example, cities A (areas x,
                        // y) and B (none) give [[x, y], [""]].
                        if (cityBean.a == null || cityBean.a.size == 0) {
                            cityAreas.add("")
                        } else {
                            cityBean.a.forEach {
                                cityAreas.add(it.s)
                            }
                        }
                        areas.add(cityAreas)
                    }
                }
                options2Items.add(cities)
                options3Items.add(areas)
            }
        }
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }

        findViewById<RadiusTextView>(R.id.rtvAddress1).delayClick {
            // The lists are filled asynchronously by initData, so a tap before loading finishes
            // (a city and area list for every province) does nothing; the picker is built once, on
            // the first tap after all data exists.
            if (options1Items.size == 0 || options2Items.size < options1Items.size || options3Items.size < options1Items.size) {
                return@delayClick
            }
            if (pickerView == null) {
                initPickerView()
            }
            pickerView?.show()
        }

        // Only flips the local flag and image. The value is sent with the next add or change.
        findViewById<AppCompatImageView>(R.id.icSwitch).delayClick {
            switchOpen = !switchOpen
            findViewById<AppCompatImageView>(R.id.icSwitch).setImageResource(if (switchOpen) R.mipmap.user_switch_on else R.mipmap.user_switch_off)
        }

        findViewById<RadiusTextView>(R.id.rtvAdd).delayClick {
            type = 0
            addAddress()
        }

        findViewById<RadiusTextView>(R.id.rtvDel).delayClick {
            type = 1
            delAddress()
        }

        findViewById<RadiusTextView>(R.id.rtvChange).delayClick {
            type = 2
            changeAddress()
        }
    }

    private fun addAddress() {
        // A null result means validation failed and a tip was already shown, so no request is
        // made.
        val addRequest = createParams() ?: return
        showActionLoading().also {
            Api.createGoodsAddress(addRequest)
        }
    }

    private fun delAddress() {
        // Needs an existing address with a non-null aid. On a new-address screen the tap does
        // nothing.
        val aid = address?.aid ?: return
        showActionLoading().also {
            Api.deleteGoodsAddress(aid)
        }
    }

    private fun changeAddress() {
        val addRequest = createParams() ?: return
        showActionLoading().also {
            Api.updateGoodsAddress(addRequest)
        }
    }

    /**
     * Checks run in order and stop at the first failure: name, phone (non-blank and matching
     * RegexUtil.isPhoneNumber), area, then detail.
     */
    private fun createParams(): AddressBean? {
        val name = findViewById<RadiusEditText>(R.id.retName).text.toString().trim()
        val phone = findViewById<RadiusEditText>(R.id.retPhone).text.toString().trim()
        // The area text is whatever the picker last wrote into rtvAddress1, or the pre-filled
        // area.
        val area = findViewById<RadiusTextView>(R.id.rtvAddress1).text.toString()
        val detailArea = findViewById<RadiusEditText>(R.id.retAddress2).text.toString().trim()
        when {
            name.isBlank() -> {
                showTips("请输入名字")
                return null
            }

            phone.isBlank() || !RegexUtil.isPhoneNumber(phone) -> {
                showTips("请输入正确的电话号码")
                return null
            }

            area.isBlank() -> {
                showTips("请选择地区")
                return null
            }

            detailArea.isBlank() -> {
                showTips("请输入详细地址")
                return null
            }

            else -> {
                // When editing, the existing bean keeps its other fields, such as aid, and only
                // these five are overwritten.
                address?.let {
                    it.apply {
                        this.name = name
                        this.telephone = phone
                        this.area = area
                        this.address_detail = detailArea
                        this.state = if (switchOpen) 1 else 0
                    }
                } ?: run {
                    // When adding, a new bean is created and assigned to address. It is then
                    // returned by the shared return statement below.
                    address = AddressBean(
                        name = name,
                        telephone = phone,
                        area = area,
                        address_detail = detailArea,
                        state = if (switchOpen) 1 else 0,
                    )
                }
            }
        }

        return address
    }

    private fun initPickerView() {
        // Maps the selected wheel positions back through the three lists. A missing entry becomes
        // "" rather than failing.
        val picker = OptionsPickerView.Builder(this) { options1, options2, options3, _ ->
            //返回的分别是三个级别的选中位置
            val province = options1Items.safeGet(options1)?.p ?: ""
            val city = options2Items.safeGet(options1)?.safeGet(options2) ?: ""
            val area = options3Items.safeGet(options1)?.safeGet(options2)?.safeGet(options3) ?: ""

            // The parts are joined with no separator. Province P, city C and an empty area give
            // "PC".
            findViewById<RadiusTextView>(R.id.rtvAddress1).text = province + city + area
        }.setLayoutRes(R.layout.dialog_select_province_and_city_and_area) { v ->
            //取消按钮
            v.findViewById<TextView>(com.sd02.ydgjv.R.id.tvCancel).delayClick {
                pickerView?.dismiss()
            }
            //确定按钮
            v.findViewById<TextView>(com.sd02.ydgjv.R.id.tvConfirm).delayClick {
                // returnData passes the current wheel positions to the Builder callback above,
                // which fills rtvAddress1 before the dialog is dismissed.
                pickerView?.returnData()
                pickerView?.dismiss()
            }
        }.build()
        // Stored before setPicker so the cancel and confirm handlers, which read pickerView, reach
        // this instance.
        pickerView = picker

        // Called only after the click guard has confirmed that all three lists are filled.
        picker?.setPicker(options1Items, options2Items, options3Items)
    }
}
