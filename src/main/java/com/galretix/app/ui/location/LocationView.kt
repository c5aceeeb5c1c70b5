/*
 * Closed set of location screens: main, history, or dated detail.
 */
package com.galretix.app.ui.location

internal sealed class LocationView {
    object Main : LocationView()
    object History : LocationView()
    data class Detail(val dateLabel: String) : LocationView()
}
