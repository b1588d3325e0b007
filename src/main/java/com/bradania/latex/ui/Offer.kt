package com.bradania.latex.ui

import com.bradania.latex.core.CheckoutProduct

/**
 * Every offer a slot can carry. [checkout] is the [CheckoutProduct] that
 * buys it, `null` for Pro + Family.
 */
enum class Offer(val checkout: CheckoutProduct?) {
    PRO(CheckoutProduct.PRO),
    /**
     * No checkout product, so buying code must handle null.
     */
    PRO_FAMILY(null),
    PLUS_YEARLY(CheckoutProduct.PLUS_YEARLY),
    PLUS_MONTHLY(CheckoutProduct.PLUS_MONTHLY);

    /**
     * Only the two Plus terms count; PRO and PRO_FAMILY do not.
     */
    val isPlus: Boolean get() = this == PLUS_YEARLY || this == PLUS_MONTHLY
}
