/*
 * Schedules or cancels a daily document sync job under one unique work name, and turns a sync
 * report into a one-line summary.
 */
package io.quavomex.app.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.quavomex.app.ui.settings.UiLabels
import java.util.concurrent.TimeUnit

object AutomaticSync {
    fun configure(context: Context, enabled: Boolean, unmetered: Boolean) {
        val work = WorkManager.getInstance(context)
        if (!enabled) {
            work.cancelUniqueWork("quavomex-document-sync")
            return
        }
        // A battery that is not low is always required; the network must be unmetered only when
        // requested, otherwise no network condition is set.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(
                if (unmetered) NetworkType.UNMETERED else NetworkType.NOT_REQUIRED
            )
            .build()
        // UPDATE changes an already scheduled job's request in place, so repeated calls keep a
        // single job.
        work.enqueueUniquePeriodicWork(
            "quavomex-document-sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AutomaticSyncWorker>(24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
        )
    }

    /**
     * Conflicts are counted by list size; the four numbers fill %1 to %4 in order.
     */
    fun summary(context: Context, report: DocumentSync.Report): String = UiLabels.format(
        context,
        "Provider sync checked: %1\$d uploaded, %2\$d received, %3\$d conflicts. %4\$d local deletions kept local. Cloud upload timing is controlled by the provider.",
        report.uploaded, report.received, report.conflicts.size, report.localDeletions
    )
}
