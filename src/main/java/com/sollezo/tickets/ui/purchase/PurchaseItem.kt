package com.sollezo.tickets.ui.purchase

import com.sollezo.tickets.models.BMSeat

/**
 * One row of the purchase detail list: a reserved seat, the applied wallet balance or a named
 * amount.
 */
sealed class PurchaseItem {
    class SeatDetail(val seat: BMSeat) : PurchaseItem()
    class Balance(val amount: Float) : PurchaseItem()
    class AmountDetail(val amount: PurchaseAmount) : PurchaseItem()
}
