/*
 * Shows a label in the MmError colour whose text depends on the deleting state.
 */
package com.nb.hicici

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nb.hicici.ui.theme.MmError

class DeleteLabel(private val deleting: MutableState<Boolean>) {
    @Composable
    fun invoke(textButtonScope: RowScope) {
        // Reading deleting.value during composition makes this text recompose whenever the flag
        // changes.
        Text(
            text = if (this.deleting.value) "正在删除…" else "删除账号",
            color = MmError
        )
    }
}
