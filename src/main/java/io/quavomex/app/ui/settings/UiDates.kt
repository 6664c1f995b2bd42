/*
 * Formats epoch-millisecond times as medium dates, or as medium dates with short times, in the
 * first locale of the context's configuration. It builds a new DateFormat on every call, so no
 * formatter is shared between threads.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import java.text.DateFormat
import java.util.Date

internal object UiDates {
    fun date(context: Context, time: Long): String =
        DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            context.resources.configuration.locales[0]
        ).format(Date(time))

    fun dateTime(context: Context, time: Long): String =
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            context.resources.configuration.locales[0]
        ).format(Date(time))
}
