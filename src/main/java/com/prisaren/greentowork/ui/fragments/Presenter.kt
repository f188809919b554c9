package com.prisaren.greentowork.ui.fragments

/**
 * Presenter lifecycle contract: start, stop, and handle user refresh.
 */
interface Presenter {

    fun startPresenting()

    fun stopPresenting()

    fun userPressedRefresh()
}
