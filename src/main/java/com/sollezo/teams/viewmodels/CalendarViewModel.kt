/*
 * Holds one Calendar, starting at the current moment, and moves it by any field through add or by
 * fixed steps of a day, month or year. Each step changes the held instance in place and then
 * reassigns it so observers are notified.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollezo.core.viewmodels.RxViewModel
import java.util.Calendar

class CalendarViewModel : RxViewModel() {

    private val _calendar: MutableLiveData<Calendar> = MutableLiveData()

    val calendar: LiveData<Calendar>
        get() = _calendar

    init {
        // setValue publishes synchronously and must run on the main thread, as every method here
        // does.
        _calendar.value = Calendar.getInstance()
    }

    fun setCalendar(calendar: Calendar) {
        _calendar.value = calendar
    }

    fun add(unit: Int, unitValue: Int) {
        // The held instance itself is mutated, so anyone keeping a reference to it sees the change
        // too; nothing happens while the value is null.
        _calendar.value = calendar.value?.apply { add(unit, unitValue) }
    }

    fun nextDay() {
        _calendar.value = calendar.value?.apply { add(Calendar.DAY_OF_MONTH, 1) }
    }

    fun previousDay() {
        _calendar.value = calendar.value?.apply { add(Calendar.DAY_OF_MONTH, -1) }
    }

    fun nextMonth() {
        // Calendar.add clamps the day, so adding a month to 31 January gives the last day of
        // February.
        _calendar.value = calendar.value?.apply { add(Calendar.MONTH, 1) }
    }

    fun previousMonth() {
        _calendar.value = calendar.value?.apply { add(Calendar.MONTH, -1) }
    }

    fun nextYear() {
        _calendar.value = calendar.value?.apply { add(Calendar.YEAR, 1) }
    }

    fun previousYear() {
        _calendar.value = calendar.value?.apply { add(Calendar.YEAR, -1) }
    }
}
