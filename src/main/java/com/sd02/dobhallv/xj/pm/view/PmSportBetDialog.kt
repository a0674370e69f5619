/*
 * Shows a bet slip anchored to the bottom of the screen, built from the given rows and listed
 * through SportSeriesPopItemAdapter. On confirm it hands [onBet] only the stake rows whose amount
 * is above zero. A tap on a row's delete icon passes that row's adapter position to [onDelete];
 * the dialog neither removes the row nor closes itself.
 */
package com.sd02.dobhallv.xj.pm.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.pm.adapter.SportSeriesPopItemAdapter
import com.sd02.dobhallv.xj.pm.data.SportBetMaxMinBean
import com.sd02.dobhallv.xj.pm.data.SportSeriesMutiPopBean

/**
 * The PM bet slip: the picked options (rows of type 1) and a stake for each kind of bet (rows of type 2).
 * [onBet] gets the kinds with a stake; [onDelete] the index of a pick whose delete icon was tapped.
 */
class PmSportBetDialog(
    context: Context,
    private val owner: LifecycleOwner,
    private val title: String,
    private val rows: List<SportSeriesMutiPopBean>,
    private val showDelete: Boolean,
    private val onBet: (List<SportBetMaxMinBean>) -> Unit,
    private val onDelete: (Int) -> Unit = {}
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pm_bet)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        findViewById<TextView>(R.id.tvBetTitle).text = title
        // Only the first stake row is marked as focused. With no type-2 rows, nothing is marked.
        rows.firstOrNull { it.itemType == 2 }?.sportBetMaxMinBean?.focus = true
        // The adapter gets its own list, but the row objects in it are the same ones as in [rows].
        // So any change made to a row's bean is seen by the confirm handler, which reads [rows].
        val adapter = SportSeriesPopItemAdapter(ArrayList(rows), showDelete, owner)
        // Position is the index in the copied list, which has the same order as [rows], so pick
        // rows and stake rows are counted alike.
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.ivDelete) onDelete(position)
        }
        findViewById<RecyclerView>(R.id.rvBet).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        findViewById<TextView>(R.id.tvBetCancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tvBetConfirm).setOnClickListener {
            // For rows [pick, 2串1 with amount 10, 3串1 with amount 0], stakes is just the 2串1 bean.
            val stakes = rows.filter { it.itemType == 2 && it.sportBetMaxMinBean.amount > 0 }.map { it.sportBetMaxMinBean }
            // With no positive stake, a toast asks for an amount, [onBet] is not called and the
            // dialog stays open.
            if (stakes.isEmpty()) {
                Toast.makeText(context, "请输入投注金额", Toast.LENGTH_SHORT).show()
            } else {
                onBet(stakes)
            }
        }
    }
}
