package com.ixtato.player.data

import java.util.Locale

/** Обрезанная строка; null, если она пустая, «0» или «null». */
private fun String?.clean(): String? {
    val s = this?.trim() ?: return null
    return s.takeIf { it.isNotEmpty() && it != "0" && !it.equals("null", true) }
}

/** Рейтинг с одной цифрой после точки. Значение больше 10 считается стобалльным и делится на 10;
 *  ноль и меньше — рейтинга нет. */
internal fun String?.cleanRating(): String? {
    val s = clean() ?: return null
    // A comma decimal is accepted: "7,25" becomes 7.25 and prints as "7.3".
    val n = s.replace(',', '.').toDoubleOrNull() ?: return s  // не число — как пришло
    if (n <= 0.0) return null
    // A hundred-point value is scaled down: 85 becomes "8.5"; exactly 10 stays "10.0".
    return "%.1f".format(Locale.US, if (n > 10.0) n / 10.0 else n)
}
