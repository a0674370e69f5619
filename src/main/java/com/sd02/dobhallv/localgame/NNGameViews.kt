package com.sd02.dobhallv.localgame

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.app.App
import com.sd02.common.extension.getDp
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.Card

// Views and animations shared by the local card games' tables. Most come in two forms, on the
// view (`layout.showResultView(...)`) and as a call (`showResultView(layout, ...)`).

/** The names of the card types 0..17, as the card-type list shows them. */
val NN_TYPE_NAMES = listOf(
    "没牛", "牛一", "牛二", "牛三", "牛四", "牛五", "牛六", "牛七", "牛八", "牛九",
    "牛牛", "顺子牛", "五花牛", "同花牛", "葫芦牛", "炸弹牛", "五小牛", "同花顺牛"
)

private const val CLICK_SOUND = "click.mp3"

/** Runs [block] on each click, with the click sound. */
fun View.clickWithSound(block: () -> Unit) {
    setOnClickListener {
        MediaPlayerHelper.getInstance().playSoundVoice(CLICK_SOUND)
        block()
    }
}

@JvmName("clickWithSoundOn")
fun clickWithSound(view: View, block: () -> Unit) = view.clickWithSound(block)

/** Like [clickWithSound], ignoring a click that comes within 500 ms of the last handled one. */
fun View.delayClickWithSound(block: () -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= 500) {
            lastClickTime = now
            MediaPlayerHelper.getInstance().playSoundVoice(CLICK_SOUND)
            block()
        }
    }
}

@JvmName("delayClickWithSoundOn")
fun delayClickWithSound(view: View, block: () -> Unit) = view.delayClickWithSound(block)

private fun text(context: Context, value: String, sizeSp: Float, color: Int): TextView =
    TextView(context).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

/** A player's banker bid: "不抢" for 0, else "抢庄×rate". */
fun createQiangZhuangRateTextView(context: Context, rate: Int): LinearLayoutCompat =
    LinearLayoutCompat(context).apply {
        gravity = Gravity.CENTER
        addView(text(context, if (rate == 0) "不抢" else "抢庄×$rate", 13f, Color.parseColor("#FFE27A")))
    }

/** A hand's badge: the card type's name and its multiple. */
fun getCardTypeView(context: Context, cardType: Int, multiple: Int): LinearLayoutCompat =
    LinearLayoutCompat(context).apply {
        gravity = Gravity.CENTER
        setBackgroundResource(R.mipmap.bg_nn_card_type)
        setPadding(getDp(8), getDp(2), getDp(8), getDp(2))
        addView(text(context, NN_TYPE_NAMES.getOrElse(cardType) { "" }, 15f, Color.parseColor("#FFE27A")))
        addView(text(context, "×$multiple", 13f, Color.WHITE).apply { setPadding(getDp(4), 0, 0, 0) })
    }

/** Centres [view] over this layout and returns it. */
private fun ConstraintLayout.addCentered(view: View): View {
    val params = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    addView(view, params)
    return view
}

/** Pops [res] up in the middle for [showMillis], removes it, then runs [onEnd]. */
private fun ConstraintLayout.popImage(@DrawableRes res: Int, showMillis: Long, onEnd: () -> Unit) {
    val image = addCentered(AppCompatImageView(context).apply { setImageResource(res) })
    AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(image, "scaleX", 0.3f, 1f),
            ObjectAnimator.ofFloat(image, "scaleY", 0.3f, 1f),
            ObjectAnimator.ofFloat(image, "alpha", 0f, 1f)
        )
        duration = 250
        start()
    }
    App.post(showMillis) {
        removeView(image)
        onEnd()
    }
}

/** The "game starts" picture; [onEnd] runs once it is gone. */
fun ConstraintLayout.startCommonGameView(onEnd: () -> Unit) = popImage(R.mipmap.ic_nn_game_start, 1000, onEnd)

@JvmName("startCommonGameViewOn")
fun startCommonGameView(layout: ConstraintLayout, onEnd: () -> Unit) = layout.startCommonGameView(onEnd)

/** KPQZNN's "game starts" picture; [onEnd] runs once it is gone. */
fun ConstraintLayout.kpqznnStartGame(onEnd: () -> Unit) = popImage(R.mipmap.ic_kpqznn_game_start, 1000, onEnd)

/** A result picture (win, 通杀, 通赔) for 1.5 s; [onEnd] runs once it is gone. */
fun ConstraintLayout.showResultView(@DrawableRes res: Int, onEnd: () -> Unit) = popImage(res, 1500, onEnd)

@JvmName("showResultViewOn")
fun showResultView(layout: ConstraintLayout, @DrawableRes res: Int, onEnd: () -> Unit) = layout.showResultView(res, onEnd)

/**
 * Deals the cards, already in the layout: each flies from where it is to (endX, endY) and fades
 * in. After [delay] ms the cards go out in rounds of [seats] (one per seat), a round every
 * [duration] ms; [onEnd] runs when the last one has landed.
 */
fun List<Card>.qznnSendCards(seats: Int, delay: Long, duration: Long, onEnd: () -> Unit) {
    if (isEmpty()) {
        App.post(delay) { onEnd() }
        return
    }
    forEachIndexed { index, card ->
        card.cardView.animate()
            .x(card.endX)
            .y(card.endY)
            .alpha(1f)
            .setStartDelay(delay + index / seats.coerceAtLeast(1) * duration)
            .setDuration(duration)
            .withEndAction(if (index == size - 1) Runnable { onEnd() } else null)
            .start()
    }
}

@JvmName("qznnSendCardsOf")
fun qznnSendCards(cards: List<Card>, seats: Int, delay: Long, duration: Long, onEnd: () -> Unit) =
    cards.qznnSendCards(seats, delay, duration, onEnd)

/**
 * Turns a hand face up, a card every 120 ms ([reverse]: from the last), then adds the badge of
 * [cardType] with multiples[cardType] under the cards and passes it to [onEnd].
 */
fun ConstraintLayout.qznnLeadCards(
    cardType: Int,
    cards: List<Card>,
    multiples: List<Int>,
    reverse: Boolean,
    onEnd: (View) -> Unit
) {
    val order = if (reverse) cards.reversed() else cards
    order.forEachIndexed { index, card ->
        App.post(index * 120L) { flip(card) }
    }
    App.post(order.size * 120L + 150) {
        val badge = getCardTypeView(context, cardType, multiples.getOrElse(cardType) { 1 })
        val left = cards.minOfOrNull { it.endX } ?: 0f
        val right = cards.maxOfOrNull { it.endX + it.cardView.width } ?: 0f
        val top = cards.minOfOrNull { it.endY } ?: 0f
        addView(badge, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        badge.x = (left + right - badge.measuredWidth) / 2
        badge.y = top + getDp(49) - badge.measuredHeight / 2f
        onEnd(badge)
    }
}

@JvmName("qznnLeadCardsOn")
fun qznnLeadCards(
    layout: ConstraintLayout,
    cardType: Int,
    cards: List<Card>,
    multiples: List<Int>,
    reverse: Boolean,
    onEnd: (View) -> Unit
) = layout.qznnLeadCards(cardType, cards, multiples, reverse, onEnd)

/** KPQZNN's reveal: the hand left to right, then the badge, as [qznnLeadCards]. */
fun ConstraintLayout.kpqznnLeadCards(cardType: Int, cards: List<Card>, multiples: List<Int>, onEnd: (View) -> Unit) =
    qznnLeadCards(cardType, cards, multiples, false, onEnd)

/** Turns a card over: it narrows to nothing on its back and widens again on its face. */
private fun flip(card: Card) {
    val view = card.cardView
    ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f).apply {
        duration = 60
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.setImageResource(card.imgId)
                ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f).setDuration(60).start()
            }
        })
        start()
    }
}

/**
 * Flies a stack of coins from (startX, startY) to (endX, endY) in the layout within [delayMillis]
 * ms, the coins a little apart; once all have landed they are removed and [animationEndCallBackListener]
 * gets them.
 */
fun ConstraintLayout.settlementCoin(
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    delayMillis: Long = 500L,
    animationEndCallBackListener: (List<AppCompatImageView>) -> Unit
) {
    val coins = List(COIN_COUNT) {
        AppCompatImageView(context).apply {
            setImageResource(R.mipmap.ic_nn_coin)
            x = startX
            y = startY
        }
    }
    val step = delayMillis / (COIN_COUNT * 2)
    coins.forEachIndexed { index, coin ->
        addView(coin, ConstraintLayout.LayoutParams(getDp(32), getDp(34)))
        coin.animate()
            .x(endX)
            .y(endY)
            .setStartDelay(index * step)
            .setDuration(delayMillis - (COIN_COUNT - 1) * step)
            .withEndAction(if (index == COIN_COUNT - 1) Runnable {
                coins.forEach { removeView(it) }
                animationEndCallBackListener(coins)
            } else null)
            .start()
    }
}

private const val COIN_COUNT = 8

@JvmName("settlementCoinOn")
fun settlementCoin(
    targetLayout: ConstraintLayout,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    delayMillis: Long = 500L,
    animationEndCallBackListener: (List<AppCompatImageView>) -> Unit
) = targetLayout.settlementCoin(startX, startY, endX, endY, delayMillis, animationEndCallBackListener)

/**
 * 对战牛牛's deal: the cards, already in the layout, fly one after another (every 80 ms) to
 * (endX, endY), fading in; [onEnd] runs when the last one has landed.
 */
fun dznnSendAllCard(cards: List<Card>, onEnd: () -> Unit) = cards.qznnSendCards(1, 0, 80, onEnd)
