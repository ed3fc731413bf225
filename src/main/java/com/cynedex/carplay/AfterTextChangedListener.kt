/*
 * Wraps a string callback as a TextWatcher that reports only the text after each edit.
 */
package com.cynedex.carplay

import android.text.Editable
import android.text.TextWatcher

internal class AfterTextChangedListener(
    private val onChanged: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(text: Editable?) {
        // A null Editable is passed on as an empty string, so the callback never sees null.
        onChanged(text?.toString().orEmpty())
    }
}
