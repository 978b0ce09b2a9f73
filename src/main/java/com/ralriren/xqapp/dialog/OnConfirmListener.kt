/*
 * A single callback that is run when the user confirms.
 */
package com.ralriren.xqapp.dialog

interface OnConfirmListener{
    fun onConfirm()
}
