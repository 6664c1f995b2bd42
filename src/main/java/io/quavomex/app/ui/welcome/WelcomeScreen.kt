/*
 * Shows a first-run introduction as a horizontal pager over a fixed list of pages, with one
 * tappable dot per page, a primary button that advances or finishes, and a secondary button that
 * finishes at once. Two remembered flags gate every action: advancing is true while a page
 * animation runs, and finished latches once onDone has been called. The dots and both buttons all
 * go through goTo and finish, so at most one scroll runs at a time and onDone fires no more than
 * once while the screen stays composed.
 */
package io.quavomex.app.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import io.quavomex.app.AppClient
import io.quavomex.app.R
import io.quavomex.app.ui.kit.KitButton
import io.quavomex.app.ui.kit.KitSecondaryButton
import io.quavomex.app.ui.settings.uiLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List order is pager order, and the list size sets the page count, the number of dots and which
 * index counts as last, so adding or removing an entry changes all three together.
 */
val WELCOME_PAGES = listOf(
    WelcomePage(
        "Scan anything",
        "Use the guided scanner for automatic document edges, or the in-app camera for manual focus, flash and corner correction.",
    ),
    WelcomePage(
        "Make every page yours",
        "Edit, rotate and sign your scans. Extract the text you need and keep your documents organized.",
    ),
    WelcomePage(
        "Your documents. Your device.",
        "Free scanning, editing and exports. No account, watermark or ads. Documents stay on this device unless you share, back up or sync them.",
    ),
)

@Composable
fun WelcomeScreen(client: AppClient, scope: CoroutineScope, onDone: () -> Unit) {
    // The count is given as a lambda, so the pager reads the list size each time it needs it
    // rather than fixing it at creation.
    val pager = rememberPagerState(pageCount = { WELCOME_PAGES.size })
    // Both flags survive recomposition through remember, and every control's enabled state is
    // derived from them.
    val advancing = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf(false) }
    // The flag is set before onDone runs, so a second call from either button returns without
    // calling onDone again.
    fun finish() {
        if (!finished.value) {
            finished.value = true
            // Recorded in the caller's scope, which outlives this screen, so the next start opens
            // the library.
            scope.launch { client.acceptEula() }
            onDone()
        }
    }
    // Calls are ignored while a scroll is already running or after finishing. The flag is cleared
    // in finally, so a cancelled or throwing animation still re-enables the controls.
    fun goTo(page: Int) {
        if (advancing.value || finished.value) return
        advancing.value = true
        scope.launch {
            try {
                pager.animateScrollToPage(page)
            } finally {
                advancing.value = false
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher),
                contentDescription = "Quavomex",
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.ui_11b40e0dc5), style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the pager all height left over after the header and controls, which
        // keeps the buttons pinned at the bottom.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            WelcomePageContent(WELCOME_PAGES[page])
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            repeat(WELCOME_PAGES.size) { index ->
                val title = uiLabel(WELCOME_PAGES[index].title)
                // Each dot draws only 8dp but sits in a 48dp touch target. Its spoken label is the
                // page title passed through uiLabel, and it is announced as a tab, selected when
                // it matches the current page. It is disabled during animation and after
                // finishing.
                Box(
                    Modifier
                        .size(48.dp)
                        .semantics(mergeDescendants = false) { contentDescription = title }
                        .selectable(
                            selected = pager.currentPage == index,
                            enabled = !advancing.value && !finished.value,
                            role = Role.Tab,
                            onClick = { goTo(index) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (pager.currentPage == index) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.outlineVariant
                                },
                            ),
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        KitButton(
            onClick = {
                if (!advancing.value && !finished.value) {
                    // The outer check repeats the enabled condition. On the last page (index 2
                    // with three pages) the click finishes. Otherwise it scrolls one page on, for
                    // example from 0 to 1.
                    if (pager.currentPage == WELCOME_PAGES.lastIndex) finish() else goTo(pager.currentPage + 1)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !advancing.value && !finished.value,
        ) {
            // The label is recomputed from pager.currentPage on each recomposition, so it changes
            // to the last-page text when the current page becomes the last index.
            Text(
                uiLabel(if (pager.currentPage == WELCOME_PAGES.lastIndex) "Start scanning" else "Continue"),
            )
        }
        // This button checks only finished, so it stays usable while a page animation is running.
        KitSecondaryButton(
            onClick = ::finish,
            modifier = Modifier.fillMaxWidth(),
            enabled = !finished.value,
        ) { Text(stringResource(R.string.ui_cea061279a)) }
        // navigationBarsPadding comes before height, so the system inset is added on top of the
        // 16dp gap rather than being counted inside it.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}
