/*
 * A closed set of purchase steps: most are singleton objects, while CardInfo, OxxoDetails,
 * OpenpaySpeiDetails and WebPayment are classes that carry data.
 */
package com.sollezo.tickets.models

sealed class PurchaseStep {
    object PromoDialog : PurchaseStep()
    object Promotions : PurchaseStep()
    object Venue : PurchaseStep()
    object VenueZones : PurchaseStep()
    object Section : PurchaseStep()
    object Extras : PurchaseStep()
    object TransactionProviders : PurchaseStep()
    /**
     * addingCard defaults to false; as a plain class, two instances compare equal only by
     * identity.
     */
    class CardInfo(val addingCard: Boolean = false) : PurchaseStep()
    object UserCards : PurchaseStep()
    object Confirmation : PurchaseStep()
    class OxxoDetails(val response: PurchaseResponse) : PurchaseStep()
    class OpenpaySpeiDetails(val response: PurchaseResponse) : PurchaseStep()
    /**
     * Only url is required; paymentID and operationID default to null.
     */
    class WebPayment(val url: String, val paymentID: String? = null, val operationID: Int? = null) : PurchaseStep()
    object PurchaseSummary : PurchaseStep()
}
