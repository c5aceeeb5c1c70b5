/*
 * Returns a DailyStat's dateLabel, so each day is identified by its date.
 */
package com.galretix.app.ui.location

import com.galretix.app.domain.model.DailyStat

private object DayLabelSelector : (DailyStat) -> String {
    override fun invoke(item: DailyStat) = item.dateLabel
}
