/*
 * Shows a bitmap fitted inside a 16dp inset and lets the user drag crop corners, which are stored
 * as fractions from 0 to 1 of the bitmap width and height. Each drag picks the corner nearest the
 * touch, moves it by the drag delta divided by the displayed image size, clamps it to 0..1 and
 * reports the new list through onCornersChanged. Drawing reads the corners parameter rather than
 * the internal copy, so the outline only moves once the caller passes the updated list back. While
 * a drag is active, a 3x magnifier centred on the dragged corner appears in the top corner on the
 * opposite side.
 */
package io.quavomex.app.ui.doc

import android.graphics.Bitmap
import android.graphics.PointF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.quavomex.app.ui.settings.uiLabel
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/** Draggable bitmap crop editor. */
@Composable
fun CornerCropCanvas(
	bitmap: Bitmap,
	corners: List<PointF>,
	enabled: Boolean,
	onCornersChanged: (List<PointF>) -> Unit,
	modifier: Modifier = Modifier,
) {
	val green = MaterialTheme.colorScheme.primary
	val description = uiLabel("Crop preview")
	// Keyed on bitmap, so the selected corner, drag flag and local corner copy reset when a new
	// bitmap arrives.
	var activeCorner by remember(bitmap) { mutableStateOf(0) }
	var dragActive by remember(bitmap) { mutableStateOf(false) }
	var liveCorners by remember(bitmap) { mutableStateOf(corners) }

	// After each composition the local copy is set to the caller's corners, so the next drag
	// starts from the latest accepted values.
	androidx.compose.runtime.SideEffect { liveCorners = corners }
	// The pointerInput coroutine restarts only when bitmap or enabled changes, so it reads the
	// callback through this state to call the newest one.
	val currentCornersChanged by rememberUpdatedState(onCornersChanged)

	Canvas(
		modifier = modifier
			.semantics { contentDescription = description }
			.pointerInput(bitmap, enabled) {
				// When disabled, no drag detector is installed, so touches have no effect.
				if (!enabled) return@pointerInput
				// Image placement is recomputed per event so it follows the current size.
				fun bounds(): Pair<Offset, Size> {
					// Example at density 1: with a 2000x1000 bitmap on a 1000x800 canvas, the
					// scale is min(968/2000, 768/1000) = 0.484, which gives a 968x484 image at
					// origin (16, 158).
					val insetPx = 16.dp.toPx()
					val scale = min(
						(size.width - 2 * insetPx).coerceAtLeast(1f) / bitmap.width,
						(size.height - 2 * insetPx).coerceAtLeast(1f) / bitmap.height,
					)
					val w = bitmap.width * scale
					val h = bitmap.height * scale
					return Offset((size.width - w) / 2, (size.height - h) / 2) to Size(w, h)
				}
				// Carries the corners across one drag, so each delta builds on the last emitted
				// list even before the caller recomposes.
				var gestureCorners = liveCorners
				detectDragGestures(
					onDragStart = { start ->
						val (origin, area) = bounds()
						activeCorner = liveCorners.indices.minBy { index ->
							val point = liveCorners[index]
							// Measures the screen distance from the touch to each displayed
							// corner, and minBy picks the nearest one. The corner list must be
							// non-empty.
							hypot(
								(origin.x + point.x * area.width - start.x).toDouble(),
								(origin.y + point.y * area.height - start.y).toDouble(),
							)
						}
						gestureCorners = liveCorners
						dragActive = true
					},
					onDragEnd = { dragActive = false },
					onDragCancel = { dragActive = false },
				) { change, amount ->
					change.consume()
					// Dividing the pixel delta by the displayed size turns it into a fraction, so
					// a 48px drag across a 968px-wide image moves x by about 0.05.
					val area = bounds().second
					val current = gestureCorners[activeCorner]
					// Each PointF is copied, so the list and points held by the caller are never
					// changed.
					val nextCorners = gestureCorners.map { PointF(it.x, it.y) }.toMutableList().apply {
						set(
							activeCorner,
							PointF(
								(current.x + amount.x / area.width).coerceIn(0f, 1f),
								(current.y + amount.y / area.height).coerceIn(0f, 1f),
							),
						)
					}
					gestureCorners = nextCorners
					liveCorners = nextCorners
					currentCornersChanged(nextCorners)
				}
			},
	) {
		// Repeats the fit math from bounds(), so touch positions and drawn positions line up.
		val inset = 16.dp.toPx()
		val scale = min(
			(size.width - 2 * inset).coerceAtLeast(1f) / bitmap.width,
			(size.height - 2 * inset).coerceAtLeast(1f) / bitmap.height,
		)
		val w = bitmap.width * scale
		val h = bitmap.height * scale
		val origin = Offset((size.width - w) / 2, (size.height - h) / 2)
		drawImage(
			image = bitmap.asImageBitmap(),
			dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()),
			dstSize = IntSize(
				width = w.roundToInt().coerceAtLeast(1),
				height = h.roundToInt().coerceAtLeast(1),
			),
		)
		// The outline and the modulo 4 below assume exactly four corners in drawing order.
		val points = corners.map { Offset(origin.x + it.x * w, origin.y + it.y * h) }
		val path = Path().apply {
			moveTo(points[0].x, points[0].y)
			points.drop(1).forEach { lineTo(it.x, it.y) }
			close()
		}
		drawPath(path, color = green.copy(alpha = 0.035f))
		points.forEachIndexed { index, point ->
			drawLine(green, point, points[(index + 1) % 4], strokeWidth = 2.dp.toPx())
			drawCircle(Color.White, 11.dp.toPx(), point)
			drawCircle(green, 11.dp.toPx(), point, style = Stroke(3.dp.toPx()))
		}
		if (dragActive) {
			val radius = min(48.dp.toPx(), size.width / 4)
			// The magnifier goes to the side opposite the dragged corner.
			val onLeft = corners[activeCorner].x >= 0.5f
			val center = Offset(
				if (onLeft) 8.dp.toPx() + radius else size.width - radius - 8.dp.toPx(),
				8.dp.toPx() + radius,
			)
			val magnifier = Path().apply {
				addOval(Rect(center - Offset(radius, radius), Size(radius * 2, radius * 2)))
			}
			// Places the active corner's bitmap pixel at the magnifier centre: with x = 0.5, width
			// 2000 and zoom 1.452, the image starts 1452px left of the centre.
			val zoom = scale * 3f
			clipPath(magnifier) {
				drawCircle(Color.White, radius, center)
				drawImage(
					image = bitmap.asImageBitmap(),
					dstOffset = IntOffset(
						(center.x - corners[activeCorner].x * bitmap.width * zoom).roundToInt(),
						(center.y - corners[activeCorner].y * bitmap.height * zoom).roundToInt(),
					),
					dstSize = IntSize(
						(bitmap.width * zoom).roundToInt().coerceAtLeast(1),
						(bitmap.height * zoom).roundToInt().coerceAtLeast(1),
					),
				)
				// The crosshair marks the exact corner position inside the magnified view.
				drawLine(
					green,
					center - Offset(12.dp.toPx(), 0f),
					center + Offset(12.dp.toPx(), 0f),
					strokeWidth = 1.dp.toPx(),
				)
				drawLine(
					green,
					center - Offset(0f, 12.dp.toPx()),
					center + Offset(0f, 12.dp.toPx()),
					strokeWidth = 1.dp.toPx(),
				)
			}
			// A wide white ring under the thin green outline keeps the magnifier edge visible over
			// any image.
			drawCircle(
				Color.White,
				radius + 2.dp.toPx(),
				center,
				style = Stroke(5.dp.toPx()),
			)
			drawCircle(green, radius, center, style = Stroke(2.dp.toPx()))
		}
	}
}
