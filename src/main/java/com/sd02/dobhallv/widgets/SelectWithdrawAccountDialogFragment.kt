/*
 * Builds the list by inflating one row layout per account into llAccounts; mode decides each row's
 * name, number text and icon. A row tap and the add button both dismiss the dialog before running
 * the caller's lambda. The lambda can therefore open another screen or dialog without this one
 * still showing. The inputs come only from the constructor fields.
 */
package com.sd02.dobhallv.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.aries.ui.view.radius.RadiusTextView
import androidx.fragment.app.DialogFragment
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.util.StringUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.findBankIcon
import com.sd02.dobhallv.base.loadUrl
import com.sd02.dobhallv.models.AccountBean

/**
 * Lists the bound accounts of one withdraw channel ([mode] 0 card, 1 Alipay, 2 crypto, 4 WeChat),
 * the one in use ticked. A tap passes the account to [onSelect]; the add row calls [onAdd].
 * [backgroundUrl] is the base of the crypto icons (type id + ".png").
 */
class SelectWithdrawAccountDialogFragment(
    private val mode: Int,
    private val backgroundUrl: String?,
    private val accountList: List<AccountBean>,
    private val onSelect: (AccountBean) -> Unit,
    private val onAdd: () -> Unit
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_withdraw_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val llAccounts = view.findViewById<LinearLayoutCompat>(R.id.llAccounts)
        // An empty accountList leaves only the add button.
        accountList.forEach { account ->
            val row = layoutInflater.inflate(R.layout.item_select_withdraw_account, llAccounts, false)
            val icon = row.findViewById<AppCompatImageView>(R.id.ivAccountIcon)
            val number = account.bind_account.orEmpty()
            // Modes other than 0 and 2, such as 1 and 4, show the holder's name passed through
            // StringUtils.hidePartName.
            row.findViewById<TextView>(R.id.tvAccountName).text = when (mode) {
                0 -> account.bank_name
                2 -> account.remark
                else -> StringUtils.hidePartName(account.owner_name)
            }
            row.findViewById<TextView>(R.id.tvAccountId).text = when (mode) {
                // Card and crypto rows show only the last four characters: "6222021234" (length
                // 10) gives substring(6) = "1234". A number of four or fewer characters shows
                // whole, and a null bind_account shows empty.
                0, 2 -> number.substring(if (number.length > 4) number.length - 4 else 0)
                else -> StringUtils.hideCardId(account.bind_account)
            }
            when (mode) {
                0 -> icon.setImageResource(findBankIcon(account.bank_name))
                1 -> icon.setImageResource(R.mipmap.ic_zfb)
                // The icon address is backgroundUrl followed by the type id and ".png"; a base
                // ending in "coin/" with bind_type 3 gives "coin/3.png".
                2 -> loadUrl(icon, backgroundUrl + account.bind_type + ".png", 0, 0)
                // Other modes set no icon here, so the layout's own image stays.
                4 -> icon.setImageResource(R.mipmap.ic_wechat2)
            }
            row.findViewById<AppCompatImageView>(R.id.ivAccountSelect).setGone(account.select)
            row.delayClick {
                // The dialog closes first, so whatever onSelect opens is not covered by it.
                dismiss()
                onSelect(account)
            }
            llAccounts.addView(row)
        }
        view.findViewById<RadiusTextView>(R.id.rtvAddAccount).delayClick {
            dismiss()
            onAdd()
        }
    }
}
