package io.quavomex.app.ui.kit

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import io.quavomex.app.R

/** The kit's icons, drawables of the app. */
object KitIcons {
    @DrawableRes val Edit: Int = R.drawable.kit_edit
}

/** Draws one of the kit's icons ([KitIcons] or an R.drawable.kit_* id) in [tint]. */
@Composable
fun KitIcon(
    @DrawableRes icon: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(painterResource(icon), contentDescription, modifier, tint)
