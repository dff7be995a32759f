// Stand-in for the Play Billing library, whose client answers only through the Play Store's billing
// service, which is not here. It answers unpaid: every purchase-history query succeeds at once with
// no records.
package com.android.billingclient.api

open class BillingClient {
    open fun queryPurchaseHistoryAsync(productType: String, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(BillingResult(BillingResult.OK), emptyList())

    open fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) =
        queryPurchaseHistoryAsync(params.productType, listener)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(result: BillingResult, records: List<PurchaseHistoryRecord>?)
}

class BillingResult(val responseCode: Int) {
    companion object {
        const val OK = 0
    }
}

class PurchaseHistoryRecord(val originalJson: String)

class QueryPurchaseHistoryParams(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(type: String) = apply { productType = type }
        fun build() = QueryPurchaseHistoryParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
