package com.belvalix.oxide.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvalix.oxide.R

/**
 * The app's name as the logo text.
 */
@Composable
fun appLogo(): String = stringResource(R.string.app_name)
