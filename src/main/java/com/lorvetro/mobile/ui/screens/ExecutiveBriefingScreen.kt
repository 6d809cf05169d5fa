/*
 * Shows a briefing of executive metrics for a repository-backed account: it fetches once on first
 * composition and again on every top-bar refresh, then lists the result's cards and cockpit
 * metrics. Three remembered states (loading, errorMessage, briefing) are written only by the load
 * coroutine and read by the UI, so each write triggers recomposition. A failed reload leaves the
 * last good briefing visible beneath an error banner. Cards navigate through onOpenRoute only
 * when authorized and given a non-blank route.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.ExecutiveBriefingDto
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.ui.components.FeedbackBanner
import com.lorvetro.mobile.ui.components.LoadingView
import com.lorvetro.mobile.ui.components.MesTopBar
import com.lorvetro.mobile.ui.components.SectionCard
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

import kotlinx.coroutines.launch

/**
 * The repository supplies the briefing, onBack closes the screen, and onOpenRoute receives a
 * card's drill-down route string unchanged.
 */
@Composable
fun ExecutiveBriefingScreen(
    repository: MesRepository,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the loader instead of an empty list before the first
    // fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Only a Success result replaces this value and nothing resets it to null, so an older
    // briefing outlives later errors.
    var briefing by remember { mutableStateOf<ExecutiveBriefingDto?>(null) }

    // Recreated on each recomposition but captures the remembered scope and states, so calls from
    // LaunchedEffect and onRefresh update the same state. Each call launches its own coroutine
    // with no cancellation; if refreshes overlap, the last to finish sets the final state.
    fun load() {
        scope.launch {
            loading = true
            // Cleared before fetching so a successful retry removes an earlier banner.
            errorMessage = null
            // Success swaps in the new data; Error stores the message and keeps whatever briefing
            // was already shown.
            when (val result = repository.fetchExecutiveBriefing()) {
                is ApiResult.Success -> briefing = result.data
                is ApiResult.Error -> errorMessage = result.message
            }
            // Reset after either branch, which lets the full-screen loader give way to the list or
            // the banner.
            loading = false
        }
    }

    // The Unit key runs this once when the screen enters composition, not on later recompositions.
    LaunchedEffect(Unit) { load() }

    // The subtitle switches to the briefing's date range once data arrives, otherwise it shows the
    // fixed scope text.
    Scaffold(
        topBar = {
            MesTopBar(
                title = "主管经营简报",
                subtitle = briefing?.let { "${it.fromDate} ~ ${it.toDate}" } ?: "按授权工厂与岗位聚合",
                onBack = onBack,
                onRefresh = { load() }
            )
        },
        containerColor = MesColors.background
    ) { padding ->
        if (loading && briefing == null) {
            // The full-screen loader appears only while nothing has loaded yet; during a refresh
            // with existing data the list stays visible.
            LoadingView("正在聚合简报指标...")
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The banner is the first list item; after a failed first load it is the only
                // item.
                errorMessage?.let {
                    item { FeedbackBanner(message = it, isError = true) }
                }
                // Card keys must be unique because LazyColumn rejects duplicate keys. Any status
                // other than the three named values maps to the success color, so "warning" gets
                // the warning color and "ok" gets success.
                briefing?.let { data ->
                    items(data.cards, key = { it.key }) { card ->
                        val statusColor = when (card.status) {
                            "danger" -> MesColors.danger
                            "warning" -> MesColors.warning
                            "unauthorized" -> MesColors.textMuted
                            else -> MesColors.success
                        }
                        // Tapping is enabled only when the card is authorized and its
                        // drillDownRoute is non-blank, so the lambda never sends an empty route.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = card.authorized && !card.drillDownRoute.isNullOrBlank()) {
                                    card.drillDownRoute?.let(onOpenRoute)
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = MesColors.surface,
                            border = BorderStroke(1.dp, MesColors.border)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Weight 1f gives the label the leftover width, which keeps
                                    // the pill pinned to the right edge.
                                    Text(card.label, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                    // The pill shows the uppercased domain, or the no-permission
                                    // text when the card is unauthorized, on the status color at
                                    // 14% alpha.
                                    StatusPill(
                                        text = if (!card.authorized) "无权限" else card.domain.uppercase(),
                                        color = statusColor,
                                        background = statusColor.copy(alpha = 0.14f)
                                    )
                                }
                                Spacer(modifier = Modifier.height(6.dp))
                                // Unauthorized cards hide both the value and the drill-down rows.
                                if (!card.authorized) {
                                    Text(
                                        text = "当前账号无此敏感指标查看权限",
                                        color = MesColors.textMuted,
                                        fontSize = 13.sp
                                    )
                                } else {
                                    // Trim drops the trailing space when there is no unit: value
                                    // "98.5" with unit "%" gives "98.5 %", and null with null
                                    // gives "-".
                                    Text(
                                        text = "${card.value ?: "-"} ${card.unit.orEmpty()}".trim(),
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 20.sp,
                                        color = statusColor
                                    )
                                    if (card.drillDownItems.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // Only the first three drill-down items are shown, in list
                                        // order.
                                        card.drillDownItems.take(3).forEach { item ->
                                            Text(
                                                text = "${item.docNo} · ${item.subtitle}",
                                                color = MesColors.textSecondary,
                                                fontSize = 12.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The whole cockpit section is left out when the list is empty; otherwise it
                    // is one item placed after all cards.
                    if (data.cockpitMetrics.isNotEmpty()) {
                        item {
                            SectionCard(title = "企业驾驶舱同口径指标") {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // This is a plain Column rather than lazy items, so every
                                    // metric is composed at once.
                                    data.cockpitMetrics.forEach { metric ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            Text(metric.label, modifier = Modifier.weight(1f), fontSize = 14.sp)
                                            // A metric with status "unauthorized" shows the
                                            // permission-controlled label in the muted color; any
                                            // other metric shows its value, or "-", in the primary
                                            // color.
                                            Text(
                                                text = if (metric.status == "unauthorized") "受权限控制" else (metric.value ?: "-"),
                                                color = if (metric.status == "unauthorized") MesColors.textMuted else MesColors.primary,
                                                fontWeight = FontWeight.SemiBold,
                                                fontSize = 14.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
