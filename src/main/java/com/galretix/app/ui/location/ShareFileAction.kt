/*
 * Click handler that passes its fixed export Uri to the share callback.
 */
package com.galretix.app.ui.location

import android.net.Uri

internal class ShareFileAction(
    private val onShareFile: (Uri) -> Unit,
    private val exportUri: Uri,
) : () -> Unit {
    override fun invoke() { onShareFile(exportUri) }
}
