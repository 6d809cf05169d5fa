/*
 * Drives the attendance month screen, the attendance day screen and the correction-approval flow
 * against a started MesBackend under Robolectric. placePhone fakes the granted location
 * permission, the last GPS location and the Wi-Fi connection that clock-in reads. show composes a
 * screen while the backend holds its replies, and showMonth and scrollTo then wait for text to
 * appear. Screen callbacks land in openedDay and prefill, which tests compare with the backend's
 * open missing-out exception. signedIn is also called without keeping its result, which switches
 * the session that an existing repository's calls use.
 */
package com.lorvetro.mobile.attendance

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.lorvetro.mobile.data.model.DecideApprovalRequest
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.repository.MesRepository
import com.lorvetro.mobile.stubs.backend.MesBackend
import com.lorvetro.mobile.testing.appComposeRule
import com.lorvetro.mobile.testing.Users
import com.lorvetro.mobile.testing.app
import com.lorvetro.mobile.testing.awaitNoText
import com.lorvetro.mobile.testing.awaitText
import com.lorvetro.mobile.testing.signedIn
import com.lorvetro.mobile.ui.screens.ApprovalCreateScreen
import com.lorvetro.mobile.ui.screens.ApprovalPrefillArgs
import com.lorvetro.mobile.ui.screens.AttendanceDayScreen
import com.lorvetro.mobile.ui.screens.AttendanceScreen
import com.lorvetro.mobile.ui.theme.MesMobileTheme
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class AttendanceScreenTest {
    @get:Rule val rule = appComposeRule()
    /**
     * JUnit makes a new test instance per test, so each test gets a new backend, and stop closes
     * it afterwards.
     */
    private val backend = MesBackend().start()
    @After fun stop() = backend.close()

    /**
     * Plant 1's site, whose coordinates and Wi-Fi BSSID list feed placePhone and the factory Wi-Fi
     * case.
     */
    private val site = backend.attendance.sites.getValue(1L)
    private val previous = YearMonth.now().minusMonths(1)
    /**
     * This is a getter, so each read queries the backend's current open exceptions for 1L. Tests
     * copy it into a local before acting, because once the correction is approved the exception is
     * no longer open and first would throw.
     */
    private val missingOut get() = backend.attendance.openExceptions(1L).first { it.exceptionType == "missing_out" }
    /**
     * openedDay is set by the month screen's day-opening callback and prefill by the correction
     * callback; both stay null until a click fires them.
     */
    private var openedDay: String? = null
    private var prefill: ApprovalPrefillArgs? = null

    /** Grants location and puts the phone [northMeters] north of plant 1's clock point, on [bssid]'s Wi-Fi. */
    private fun placePhone(northMeters: Double, mock: Boolean = false, bssid: String? = null) {
        // Both location permissions are granted so the screen can read the location without a
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app().getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing metres by 111,195 turns them into degrees of latitude, so 120 m adds about
            // 0.00108°, placing the phone due north at that distance.
            latitude = site.latitude + northMeters / 111_195.0
            longitude = site.longitude
            // The location is fresh and 8 m accurate, and isMock lets a test present it as mocked.
            accuracy = 8f
            time = System.currentTimeMillis()
            isMock = mock
        })
        // Without a bssid the phone is on Guest with a fixed BSSID; with one, it reports the
        // factory SSID and that BSSID.
        shadowOf(app().getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID(if (bssid == null) "Guest" else "LV-FACTORY")
            shadowOf(it).setBSSID(bssid ?: "0e:00:00:00:00:09")
        })
    }

    /**
     * Composes [content] while the backend holds its replies: the test dispatcher resumes the screen's
     * coroutines on OkHttp threads, and a first load landing mid-frame could otherwise go unseen.
     */
    private fun show(content: @Composable () -> Unit) = backend.locked {
        rule.setContent { MesMobileTheme(content) }
        // Waiting for idle inside the lock lets the first composition finish before any reply is
        // released.
        rule.waitForIdle()
    }

    private fun showMonth(repo: MesRepository = signedIn(backend)) {
        show { AttendanceScreen(repo, onOpenAttendanceDay = { openedDay = it }, onOpenRepairApproval = { prefill = it }) }
        // The current month's header shows the first load has been composed after the replies were
        // let through.
        rule.awaitText("${YearMonth.now().year}年 ${YearMonth.now().monthValue}月")
    }

    /** Waits until the list can scroll [text] into view (the screen's calls return meanwhile), then finds it. */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // performScrollToNode throws until a matching node exists, so runCatching turns it into a
        // poll that retries for up to 10 s.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        return rule.awaitText(text)
    }

    @Test fun monthShowsSummaryAndRecordsAndSwitchingMonthsReloads() {
        // These are the days of the previous month on which the backend schedules a shift. The
        // summary is expected to count one fewer, so 22 shift days should show 21 天.
        val workdays = (1..previous.lengthOfMonth()).map(previous::atDay).filter { backend.attendance.schedule(1L, it).shift != null }
        showMonth()
        rule.onNodeWithContentDescription("上个月").performClick()
        rule.awaitText("${previous.year}年 ${previous.monthValue}月")
        // The open missing-out exception is listed under its work date.
        scrollTo("${missingOut.workDate} · 下班缺卡")
        scrollTo("${workdays.size - 1} 天")
        // The records are expected to start with the first scheduled day, labelled with its shift.
        scrollTo("${workdays.first()} · 白班")
    }

    @Test fun clockInInsideGeofenceThenClockOutWritesTheDay() {
        // At 120 m north the phone is inside the 300 m range that the refusal text in the next
        // test quotes.
        placePhone(northMeters = 120.0)
        val repo = signedIn(backend)
        showMonth(repo)
        // The Guest SSID shows that the screen has read the Wi-Fi state placePhone set.
        scrollTo("Wi-Fi：Guest")
        rule.onNodeWithText("上班打卡").performScrollTo().performClick()
        scrollTo("上班打卡成功。（定位校验通过，距打卡点 120m）")
        // Today's clock-out slot reads as not yet punched until the second click.
        scrollTo("· 下班 未打")
        rule.onNodeWithText("下班打卡").performScrollTo().performClick()
        scrollTo("下班打卡成功。")
        rule.awaitNoText("未打")
        // Reads today back through the repository to check what the backend stored, not just what
        // the screen shows.
        val day = runBlocking { repo.fetchAttendanceDay(LocalDate.now().toString()) } as ApiResult.Success
        assertEquals(listOf("in", "out"), day.data.punches.map { it.direction })
        // Both punches must have passed by geofence at the 120 m distance placePhone set.
        assertTrue(day.data.punches.all { it.verificationMethod == "geofence" && it.distanceMeters == 120 })
        assertTrue(day.data.record!!.clockInLocal != null && day.data.record!!.clockOutLocal != null)
    }

    @Test fun locationPolicyRefusesOutsideAndMockedButAcceptsFactoryWifi() {
        // At 2,000 m the phone is outside the 300 m range, so clock-in is refused with the
        // measured distance.
        placePhone(northMeters = 2_000.0)
        showMonth()
        rule.onNodeWithText("上班打卡").performScrollTo().performClick()
        scrollTo("当前位置距打卡点 2000m，超出 300m 打卡范围")
        // placePhone can be called again mid-test because it overwrites the last location and
        // Wi-Fi info that the next click reads. A mocked location is refused even 10 m from the
        // clock point.
        placePhone(northMeters = 10.0, mock = true)
        rule.onNodeWithText("上班打卡").performScrollTo().performClick()
        scrollTo("检测到模拟定位，已拒绝打卡。")
        // Connected to one of the site's BSSIDs, clock-in passes by Wi-Fi despite the 2,000 m
        // distance.
        placePhone(northMeters = 2_000.0, bssid = site.wifiBssids.first())
        rule.onNodeWithText("上班打卡").performScrollTo().performClick()
        scrollTo("上班打卡成功。（厂区 Wi-Fi 校验通过）")
    }

    @Test fun confirmMonthOnceAndNeverALockedMonth() {
        val repo = signedIn(backend)
        showMonth(repo)
        rule.onNodeWithContentDescription("上个月").performClick()
        rule.awaitText("${previous.year}年 ${previous.monthValue}月")
        scrollTo("确认 $previous 本人考勤无误")
        rule.onNodeWithText("确认 $previous 本人考勤无误").performClick()
        scrollTo("已确认 $previous 考勤")
        // After confirming, the record count line carries the confirmation note.
        scrollTo("条出勤记录（最近确认")
        runBlocking {
            // Confirming the same month a second time is a conflict, and the month before it is
            // refused with the month-lock message.
            assertTrue((repo.attendanceConfirm(previous.toString()) as ApiResult.Error).isConflict)
            assertTrue((repo.attendanceConfirm(previous.minusMonths(1).toString()) as ApiResult.Error).message.contains("月结锁定"))
        }
    }

    @Test fun exceptionOpensItsDayAndStartsACorrection() {
        val exception = missingOut
        showMonth()
        rule.onNodeWithContentDescription("上个月").performClick()
        // scrollTo returns the node, so the exception's correction button is clicked directly.
        scrollTo("打开并带入 ${exception.workDate} 发起补卡").performClick()
        rule.runOnIdle {
            // The expected prefill carries the exception's work date, its correction prefill's
            // clock-in, 17:30 on that date, its id and a title. This title ends differently from
            // the one the day screen builds.
            assertEquals(ApprovalPrefillArgs(1L, "office.attendance_correction", exception.workDate,
                exception.correctionPrefill!!.clockIn, "${exception.workDate} 17:30", false, exception.id,
                "${exception.workDate} 下班缺卡补卡"), prefill)
        }
        // Clicking the exception row itself goes through onOpenAttendanceDay instead.
        rule.onNodeWithText("${exception.workDate} · 下班缺卡").performClick()
        rule.runOnIdle { assertEquals(exception.workDate, openedDay) }
    }

    @Test fun dayShowsRecordPunchesAndStartsACorrection() {
        val exception = missingOut
        val repo = signedIn(backend)
        // The day screen is shown directly for the exception's date, and its unnamed callbacks do
        // nothing.
        show { AttendanceDayScreen(repo, exception.workDate, {}, onOpenRepairApproval = { prefill = it }, {}) }
        rule.awaitText("缺卡异常")
        scrollTo("当日下班未打卡")
        rule.onNodeWithText("带入 ${exception.workDate} 发起补卡申请").performScrollTo().performClick()
        rule.runOnIdle {
            assertEquals(ApprovalPrefillArgs(1L, "office.attendance_correction", exception.workDate,
                exception.correctionPrefill!!.clockIn, "${exception.workDate} 17:30", false, exception.id,
                "${exception.workDate} 下班缺卡申请"), prefill)
        }
        scrollTo("in · ZK-0101")
    }

    @Test fun approvedCorrectionMendsTheDayAndClosesItsException() {
        val exception = missingOut
        val repo = signedIn(backend)
        // Compose state decides what show renders: setting args or day recomposes the content into
        // the next screen.
        var args by mutableStateOf<ApprovalPrefillArgs?>(null)
        var day by mutableStateOf<String?>(null)
        var approvalId = 0L
        // The prefill handed over as MesNavApp's openApprovalCreate does; the day screen last.
        show {
            // Order matters here. day wins over args and args over the month, so clearing args in
            // onSubmitted returns to the month screen.
            when {
                day != null -> AttendanceDayScreen(repo, day!!, {}, {}, {})
                args != null -> ApprovalCreateScreen(repo, args!!, {}, onSubmitted = { approvalId = it; args = null })
                else -> AttendanceScreen(repo, {}, onOpenRepairApproval = { args = it })
            }
        }
        rule.awaitText("${YearMonth.now().year}年 ${YearMonth.now().monthValue}月")
        rule.onNodeWithContentDescription("上个月").performClick()
        scrollTo("打开并带入 ${exception.workDate} 发起补卡").performClick()
        // The create screen says the work date was filled from the missing-out record, and it
        // shows 17:30.
        rule.awaitText("已从考勤缺卡记录自动带入工作日")
        rule.awaitText("${exception.workDate} 17:30")
        rule.onNodeWithText("提交申请").performScrollTo().performClick()
        rule.awaitText("${YearMonth.now().year}年 ${YearMonth.now().monthValue}月")
        // approvalId came from onSubmitted, and its doc number is looked up among the pending
        // submissions.
        val submitted = runBlocking { repo.listApprovalSubmitted("pending") } as ApiResult.Success
        val docNo = submitted.data.first { it.id == approvalId }.docNo
        rule.onNodeWithContentDescription("上个月").performClick()
        // Back on the previous month, the exception now names the linked correction still under
        // approval.
        scrollTo("已关联补卡单：$docNo（审批中）")
        // Signing in as the office user to decide also switches the session that repo uses.
        val decided = runBlocking { signedIn(backend, Users.OFFICE).decideApproval(approvalId, "approve-1", DecideApprovalRequest("approve")) }
        assertEquals("approved", (decided as ApiResult.Success).data.approval.status)
        // Signs the default user back in so the day screen's calls run under that user again.
        signedIn(backend)
        // Setting day swaps in the day screen for the exception's date.
        day = exception.workDate
        rule.awaitText("正常出勤")
        // An exact 17:30 shows that the approved time was written to the day's record.
        rule.awaitText("17:30", substring = false)
        scrollTo("处理结果：补卡审批通过，打卡记录已更正")
        scrollTo("补卡 · $docNo")
        // The backend no longer lists the exception as open.
        assertTrue(backend.attendance.openExceptions(1L).none { it.id == exception.id })
    }
}
