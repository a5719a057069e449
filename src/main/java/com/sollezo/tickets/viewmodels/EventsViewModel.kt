/*
 * Exposes events to observers as read-only LiveData and hands the private mutable holder to the
 * repository, which fills it. Searching and fetching share that one holder.
 */
package com.sollezo.tickets.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.tickets.models.BMEvent
import com.sollezo.tickets.repositories.BMTicketRepository

class EventsViewModel(private val eventsRepository: BMTicketRepository) : RxViewModel() {

    private val _events = MutableLiveData<List<BMEvent>>()
    val events: LiveData<List<BMEvent>> get() = _events
    var selectedEvent: BMEvent? = null

    fun fetchEvents() {
        launch {
            eventsRepository.getEvents(_events)
        }
    }

    fun searchEvents(query: String) {
        // Only queries of four or more characters reach the repository. For example, "abc" sets an
        // empty list with no request, which clears earlier results.
        if (query.length > 3) {
            launch {
                eventsRepository.getEvents(_events, query)
            }
        } else {
            _events.value = emptyList()
        }
    }
}
