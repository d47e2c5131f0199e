package com.ixtato.player.data

/**
 * 家长锁核心（纯函数）。
 *
 * 关键语义：**只有「解锁 / 放宽」要验 PIN，「上锁 / 收紧」直接做**。
 */
object ParentalGuard {

    /** 每一种会改变「被限制内容可见范围」的动作。[weakens]=true 即放宽，须验 PIN。 */
    enum class Action(val weakens: Boolean) {
        /** 改 / 录 PIN 本身：换了 PIN 等于放宽访问。 */
        SAVE_PIN(true),
        /** 清 PIN：放宽到无需口令。 */
        CLEAR_PIN(true),

        /** 「打开时上锁」由开→关：直接放宽。 */
        LOCK_ON_OPEN_OFF(true),
        /** 「打开时上锁」由关→开：只是上锁，立即生效。 */
        LOCK_ON_OPEN_ON(false),

        /** 全局「隐藏成人分组」由开→关：直接放宽。 */
        HIDE_ADULT_OFF(true),
        /** 全局「隐藏成人分组」由关→开：只是收紧，立即生效。 */
        HIDE_ADULT_ON(false),

        /** 从隐藏列表把某分组放出来（取消隐藏）：放宽。 */
        UNLOCK_CATEGORY(true),
        /** 把某分组加入隐藏：收紧，立即生效。 */
        LOCK_CATEGORY(false),

        /** 取消单频道隐藏（放出来）：放宽。 */
        UNLOCK_CHANNEL(true),
        /** 单频道加入隐藏：收紧。 */
        LOCK_CHANNEL(false),
    }

    /** 该动作是否需要先验 PIN。 */
    fun needsPin(pinCheck: String, unlockedThisSession: Boolean, action: Action): Boolean =
        pinCheck.isNotBlank() && !unlockedThisSession && action.weakens

    /** 家长锁入口是否显示：儿童观众不显示。 */
    fun showsParental(isKidsViewer: Boolean): Boolean = !isKidsViewer
}
