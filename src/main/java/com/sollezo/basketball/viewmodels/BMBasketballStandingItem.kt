/*
 * Row types for the standings list: titled headers, plus Points, OD and LV rows, each wrapping one
 * standing from its table.
 */
package com.sollezo.basketball.viewmodels

import com.sollezo.basketball.models.BMBasketballStanding

sealed class BMBasketballStandingItem {

    class Header(val title: String) : BMBasketballStandingItem()
    class Points(val item: BMBasketballStanding) : BMBasketballStandingItem()
    class OD(val item: BMBasketballStanding) : BMBasketballStandingItem()
    class LV(val item: BMBasketballStanding) : BMBasketballStandingItem()

}
