/*
 * Records one purchase's SKU, token, purchase time and a status that may be null.
 */
package com.telriro.premiumhelper

data class ActivePurchaseInfo(
    val sku: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val status: PurchaseStatus?,
)
