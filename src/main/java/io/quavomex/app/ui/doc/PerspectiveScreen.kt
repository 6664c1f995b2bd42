package io.quavomex.app.ui.doc

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Perspective correction reuses the crop screen with its flag set.
 */
@Composable
fun PerspectiveScreen(nav: NavController, docId: Long, pageId: Long) = CropScreen(nav, docId, pageId, true)
