/*
 * Exposes an event's pre-sale tickets as read-only LiveData and passes the private mutable holder
 * to the repository so it can write results there.
 */
package com.sollezo.tickets.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.tickets.models.PreSaleTicket
import com.sollezo.tickets.repositories.BMTicketRepository

class PreSaleViewModel(private val ticketRepository: BMTicketRepository) : RxViewModel() {

    private val _preSaleTickets = MutableLiveData<List<PreSaleTicket>>()
    val preSaleTickets: LiveData<List<PreSaleTicket>> get() = _preSaleTickets

    fun getPreSaleTickets(eventID: String) {
        launch {
            ticketRepository.getPreSaleTickets(_preSaleTickets, eventID)
        }
    }

    /**
     * The options map and callback go to the repository unchanged. The outcome comes back only
     * through onResponse, not through preSaleTickets, so callers must refresh the list themselves.
     */
    fun addPreSaleTicket(options: Map<String, String>, onResponse: (ResponseHandler<String>) -> Unit) {
        launch {
            ticketRepository.addPreSaleTickets(options, onResponse)
        }
    }
}
