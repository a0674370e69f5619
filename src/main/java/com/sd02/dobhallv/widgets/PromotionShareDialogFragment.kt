/*
 * Shows a full-screen promotion dialog in one of three modes set by the type argument: 0 copies
 * the link, 1 shows a QR code for it, and 2 copies the link and then opens the app named
 * com.tencent.mm. The type, invitation code and link are read again from the fragment arguments on
 * each access. initView sets the texts and image for the mode, initData puts the link on the
 * clipboard for modes 0 and 2, and initListener wires the taps. In mode 1, the QR bitmap made in
 * initView is reused by createQrcode, which draws a separate poster layout off the main thread and
 * saves it as a JPEG; showTips shows a message for two seconds.
 */
package com.sd02.dobhallv.widgets

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.aries.ui.view.radius.RadiusTextView
import com.hjq.permissions.XXPermissions
import com.sd02.common.app.App
import com.sd02.common.base.BaseDialogFragment
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.getSp
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.util.BitmapCompressorUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.CmsInfoBean
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.utils.QRCodeUtil
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromotionShareDialogFragment() : BaseDialogFragment() {

    // The values travel in the arguments, so the fragment manager can re-create the dialog (after a
    // rotation or a process restore) through the no-arg constructor; ac is the current host.
    constructor(ac: MyBaseActivity, type: Int, invitationCode: String, link: String) : this() {
        arguments = bundleOf("type" to type, "invitationCode" to invitationCode, "link" to link)
    }

    private val ac get() = requireActivity() as MyBaseActivity
    /**
     * requireArguments throws when no arguments were set; a missing key reads as type 0, and
     * missing strings read as empty.
     */
    private val type get() = requireArguments().getInt("type")
    private val invitationCode get() = requireArguments().getString("invitationCode").orEmpty()
    private val link get() = requireArguments().getString("link").orEmpty()

    /**
     * Only mode 1 sets this, in initView; it stays null in the other modes, and the save path
     * checks it before drawing the poster.
     */
    private var qrBitmap: Bitmap? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val params = window.attributes
            // Both sides MATCH_PARENT make the dialog window fill the screen; onStart runs each
            // time the dialog becomes visible, so this is applied again after a restart.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = params
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_promotion_share

    override fun initView() {
        val sb = SpannableStringBuilder("我的邀请码：$invitationCode")
        // The label before the code is six characters long, so indices 0 to 6 grey only the label:
        // for code "AB12" the text has ten characters, 0–5 are grey and "AB12" keeps the view's
        // own color.
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvInvitationCode).text = sb
        when (type) {
            0 -> { //复制链接
                requireView().findViewById<TextView>(R.id.tvTitle).text = "链接复制成功"
                requireView().findViewById<TextView>(R.id.tvTips1).text = "可以粘贴分享\n开启财富大门"
                requireView().findViewById<AppCompatImageView>(R.id.ivImg).setImageResource(R.mipmap.user_share_success)
                requireView().findViewById<RadiusTextView>(R.id.tvSave).text = "确定"
                requireView().findViewById<TextView>(R.id.tvTips2).setGone(false)
            }
            1 -> { //二维码
                requireView().findViewById<TextView>(R.id.tvTitle).text = "我的专属二维码"
                requireView().findViewById<TextView>(R.id.tvTips1).text = "直接面对面扫码\n或保存二维码分享"
                requireView().findViewById<RadiusTextView>(R.id.tvSave).text = "保存二维码"
                requireView().findViewById<TextView>(R.id.tvTips2).setGone(true)
                // The QR code encodes the link at 127dp square; createQrcode later draws this same
                // bitmap into the saved poster.
                qrBitmap = QRCodeUtil.createQRCode(link, getDp(127))
                requireView().findViewById<AppCompatImageView>(R.id.ivImg).setImageBitmap(qrBitmap)
            }
            2 -> { //微信
                requireView().findViewById<TextView>(R.id.tvTitle).text = "微信分享"
                requireView().findViewById<TextView>(R.id.tvTips1).text = "专属链接已复制成功\n可直接粘贴至对话框"
                requireView().findViewById<AppCompatImageView>(R.id.ivImg).setImageResource(R.mipmap.user_share_success)
                requireView().findViewById<RadiusTextView>(R.id.tvSave).text = "确定"
                requireView().findViewById<TextView>(R.id.tvTips2).setGone(false)
            }
        }
    }

    override fun initData() {
        // The texts for modes 0 and 2 say the link is already copied, so the copy happens when the
        // dialog opens, not on a button tap.
        if (type == 0 || type == 2) {
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(null, link)
            clipboard.setPrimaryClip(clipData)
        }
    }

    override fun initListener() {
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).delayClick {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<FrameLayout>(R.id.flParent).delayClick {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<RadiusTextView>(R.id.tvSave).delayClick {
            if (type == 1) {
                // Saving needs write permission. With every permission granted and a QR bitmap
                // present, the poster is drawn and the tip appears once a file comes back; a
                // denial does nothing.
                XXPermissions.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request { _, all ->
                    if (all && qrBitmap != null) {
                        createQrcode { showTips("二维码已保存") }
                    }
                }
            } else if (type == 2) {
                try {
                    // getPackageInfo throws when the package is not installed, so the catch block
                    // below handles the usual not-installed case, and the null check covers a null
                    // result.
                    val wechat = ac.packageManager.getPackageInfo("com.tencent.mm", 0)
                    if (wechat != null) {
                        val intent = ac.packageManager.getLaunchIntentForPackage("com.tencent.mm")
                        showTips("邀请内容已复制，快去发给好友吧")
                        requireView().findViewById<RadiusTextView>(R.id.tvTips).setGone(true)
                        // The tip shows at once, the app launches after 1 s and the dialog closes
                        // after 2 s; the posts run by delay, not by the order they are written in.
                        // A null launch intent starts nothing.
                        App.post(2000L) { dismissAllowingStateLoss() }
                        App.post(1000L) { intent?.let { ac.startActivity(it) } }
                    } else showTips("您的手机没有安装微信")
                } catch (_: Exception) {
                    showTips("您的手机没有安装微信")
                }
            } else dismissAllowingStateLoss()
        }
        // A tap copies only the code itself, without the grey label.
        requireView().findViewById<TextView>(R.id.tvInvitationCode).delayClick {
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(null, invitationCode)
            clipboard.setPrimaryClip(clipData)
            showTips("已复制到剪切板")
        }
    }

    fun showTips(msg: String) {
        requireView().findViewById<RadiusTextView>(R.id.tvTips).text = msg
        requireView().findViewById<RadiusTextView>(R.id.tvTips).setGone(true)
        // Each call posts its own reset after 2000 ms; isAdded skips the reset when the dialog was
        // dismissed in the meantime.
        App.post(2000) {
            if (isAdded) requireView().findViewById<RadiusTextView>(R.id.tvTips).setGone(false)
        }
    }

    private fun createQrcode(callback: ((File) -> Unit)? = null) {
        lifecycleScope.launch(Dispatchers.IO) {
            // With no current user, the coroutine ends without saving and without calling the
            // callback.
            val user = Constants.curUserInfo ?: return@launch
            // Inflated with no parent, the poster is never attached to a window, so the measure
            // and layout calls below are what give it a size.
            val layoutView = layoutInflater.inflate(R.layout.view_extension_qrcode, null, false)
            layoutView.findViewById<ImageView>(R.id.ivQrcode).setImageBitmap(qrBitmap)
            layoutView.findViewById<TextView>(R.id.tvID).text = user.userid.toString()
            val cmsInfoJson = MMKV.defaultMMKV().getString("cms_info", null)
            // cms_info is a JSON string cached in MMKV and parsed with gson; when the key is
            // missing, tvUrl gets a null text.
            val cmsInfo = if (cmsInfoJson != null) SocketHelper.gson.fromJson(cmsInfoJson, CmsInfoBean::class.java) else null
            layoutView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvUrl).run {
                text = cmsInfo?.cms_official_url
            }
            // The size is worked out for the line "会员ID：" plus the user id, starting from 24sp and
            // fitting screen width minus 72dp. It is applied in pixels to both the title and the
            // ID, so the two match.
            val textSize = ac.getSingleLineTextSize("会员ID：" + user.userid, getSp(24).toFloat(), screenWidth() - getDp(72))
            layoutView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvIDTitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            layoutView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvID).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // Taking min and max gives portrait bounds in either orientation: a 2340×1080
            // landscape screen still gives width 1080 and height 2340, used as AT_MOST limits.
            val width = screenWidth().coerceAtMost(screenHeight())
            val height = screenWidth().coerceAtLeast(screenHeight())
            layoutView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
            layoutView.layout(0, 0, layoutView.measuredWidth, layoutView.measuredHeight) //将View布局到默认大小
            val viewBitmap = Bitmap.createBitmap(layoutView.width, layoutView.height, Bitmap.Config.ARGB_8888)
            // JPEG has no alpha channel, so the white fill keeps transparent parts of the layout
            // from coming out black.
            val canvas = Canvas(viewBitmap).apply { drawColor(Color.WHITE) }
            layoutView.draw(canvas)
            // The poster is written to the app's own DCIM directory under the fixed name
            // qr_code.jpg at quality 100.
            val file = BitmapCompressorUtils.saveBitmap(
                App.instance.getExternalFilesDir(Environment.DIRECTORY_DCIM),
                viewBitmap, "qr_code.jpg", 100
            )
            withContext(Dispatchers.Main) {
                // The callback runs on the main thread, and only when saveBitmap returned a file;
                // a null result shows no tip.
                file?.let { callback?.invoke(it) }
            }
        }
    }
}
