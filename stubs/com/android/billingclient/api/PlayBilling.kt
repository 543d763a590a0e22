// Stand-in for the Play Billing library (com.android.billingclient.api): the listeners and data types used here.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)

class AlternativeBillingOnlyReportingDetails(val externalTransactionToken: String)

class BillingConfig(val countryCode: String)

/**
 * Built directly from a token and product ids, unlike Play Billing's Purchase, which is
 * constructed from a JSON purchase string and a signature.
 */
class Purchase(val purchaseToken: String, val products: List<String>)

class UserChoiceDetails(val originalExternalTransactionId: String?, val externalTransactionToken: String, val products: List<Product>) {
    class Product(val id: String, val offerToken: String?, val type: String)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

interface AlternativeBillingOnlyAvailabilityListener {
    fun onAlternativeBillingOnlyAvailabilityResponse(result: BillingResult)
}

interface AlternativeBillingOnlyInformationDialogListener {
    fun onAlternativeBillingOnlyInformationDialogResponse(result: BillingResult)
}

interface AlternativeBillingOnlyReportingDetailsListener {
    fun onAlternativeBillingOnlyTokenResponse(result: BillingResult, details: AlternativeBillingOnlyReportingDetails?)
}

interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

interface UserChoiceBillingListener {
    fun userSelectedAlternativeBilling(details: UserChoiceDetails)
}
