/*
 * Holds the current main screen as LiveData. It starts at Home so observers get a value as soon as
 * they subscribe. setScreen assigns value directly, so it must run on the main thread.
 */
package com.sollezo.santossanluispotosi.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

    val screen: LiveData<MainScreen>
        get() = _screen

    private val _screen: MutableLiveData<MainScreen> = MutableLiveData()

    init {
        setScreen(MainScreen.Home)
    }

    fun setScreen(screen: MainScreen) {
        this._screen.value = screen
    }
}
