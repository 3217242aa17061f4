/*
 * Holds one credit ledger entry parsed from JSON.
 */
package com.nb.hicici.net

import org.json.JSONObject

/** 一条积分流水 */
data class CreditEntry(val id: String, val delta: Int, val balance: Int, val reason: String, val at: String) {
    companion object {
        /**
         * A missing id or delta makes getString or getInt throw; a missing balance becomes 0, and
         * a missing reason or at becomes an empty string.
         */
        fun from(o: JSONObject): CreditEntry =
            CreditEntry(
                id = o.getString("id"),
                delta = o.getInt("delta"),
                balance = o.optInt("balance"),
                reason = o.optString("reason"),
                at = o.optString("at"),
            )
    }
}
