/*
 * Shows one ApiError in an error-coloured card, with the code as a small title and the message
 * beneath it when there is one.
 */
package com.belvalix.oxide.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalix.oxide.data.model.ApiError

@Composable
fun ApiErrorCard(error: ApiError, modifier: Modifier = Modifier) {
    // The colours come from the theme's error container pair, so the card follows whichever light
    // or dark scheme is active.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(error.code, style = MaterialTheme.typography.titleSmall)
            // A null message leaves only the code line, so the card never shows an empty text row.
            error.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
