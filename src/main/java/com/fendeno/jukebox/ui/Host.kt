package com.fendeno.jukebox.ui

/** Ponte com a Activity: modo quiosque, acesso de arquivos e saida do app. */
interface Host {
    /**
     * Called with true to enter kiosk mode, false to leave it.
     */
    fun applyKiosk(on: Boolean)
    fun openAllFilesAccess()
    fun exitApp()
}
