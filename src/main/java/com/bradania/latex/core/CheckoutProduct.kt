package com.bradania.latex.core

/**
 * What a checkout is for; [wire] is the value that names the product outside
 * the engine.
 */
enum class CheckoutProduct(val wire: String) {
    /**
     * Wire strings name products outside the engine; keep them stable when renaming.
     */
    PRO("pro"),
    PLUS_MONTHLY("plus_monthly"),
    PLUS_YEARLY("plus_yearly"),
}
