/*
 * A MaterialDialog callback whose invoke does nothing when the dialog fires it.
 */
package zenvilor.com.skymdm

import com.afollestad.materialdialogs.MaterialDialog

internal object ErrorDialogCallback : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
    }
}
