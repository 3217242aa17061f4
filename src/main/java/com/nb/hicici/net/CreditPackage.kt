/*
 * Describes a purchasable package: its bean count and a price kept as text.
 */
package com.nb.hicici.net

data class CreditPackage(val id: String, val beans: Int, val price: String)
