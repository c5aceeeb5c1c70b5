/*
 * Names the three pages that the main screen can show.
 */
package com.galretix.app.ui.main

enum class MainScreenPage { Communication, Location, Fence }
