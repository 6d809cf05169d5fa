/*
 * Part of the MES backend stand-in (see MesBackend.kt): attendance overview, days, clock in/out and month confirmation.
 * State: every signed-in employee's schedule (from the calendar: weekdays 白班, weekends and holidays off, the
 * quality inspector on 夜班 on Thursdays), day records with their punches, attendance exceptions, and month
 * confirmations. Clocking checks the plant's location policy (geofence distance or whitelisted Wi-Fi BSSID; a mock
 * location is refused), then writes the punch and the day's record. Times are the machine's local time.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.ApprovalDto
import com.lorvetro.mobile.data.model.AttendanceConfirmationDto
import com.lorvetro.mobile.data.model.AttendanceDayDto
import com.lorvetro.mobile.data.model.AttendanceExceptionDto
import com.lorvetro.mobile.data.model.AttendanceOverviewDto
import com.lorvetro.mobile.data.model.AttendancePunchDto
import com.lorvetro.mobile.data.model.AttendanceRecordDto
import com.lorvetro.mobile.data.model.AttendanceSummaryDto
import com.lorvetro.mobile.data.model.ClockLocationPolicyDto
import com.lorvetro.mobile.data.model.ConfirmAttendanceRequest
import com.lorvetro.mobile.data.model.ConfirmAttendanceResultDto
import com.lorvetro.mobile.data.model.CorrectionPrefillDto
import com.lorvetro.mobile.data.model.EmployeeSummaryDto
import com.lorvetro.mobile.data.model.HomeAttendanceExceptionDto
import com.lorvetro.mobile.data.model.HomeAttendanceSectionDto
import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.model.ScheduleDto
import com.lorvetro.mobile.data.model.SelfClockCurrentRecordDto
import com.lorvetro.mobile.data.model.SelfClockRequest
import com.lorvetro.mobile.data.model.SelfClockResultDto
import com.lorvetro.mobile.data.model.SelfClockStatusDto
import com.lorvetro.mobile.data.model.ShiftDto
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class AttendanceArea(private val backend: MesBackend) {

    /** A plant's clock-in point: geofence centre and radius, and the whitelisted Wi-Fi BSSIDs. */
    class ClockSite(
        val latitude: Double, val longitude: Double, val radiusMeters: Int, val wifiBssids: Set<String>,
        val required: Boolean, val correctionEnabled: Boolean,
    )

    class Record(val id: Long, val userId: Long, val workDate: LocalDate, val shift: ShiftDto?) {
        var clockIn: LocalDateTime? = null
        var clockOut: LocalDateTime? = null
        var status = "present"
        var leaveHours = "0.00"
        var remark: String? = null
        var confirmed = false
    }

    class AttendanceException(val id: Long, val userId: Long, val workDate: LocalDate, val type: String, val detail: String) {
        var status = "open"
        var resolutionNote: String? = null
        var approvalId: Long? = null
        var approvalDocNo: String? = null
    }

    private class Punch(val userId: Long, val workDate: LocalDate, val dto: AttendancePunchDto)

    /** Plant id → clock site. Plant 1 (总装) and plant 2 (机加) both require a location check. */
    val sites = mapOf(
        1L to ClockSite(31.230400, 121.473700, 300, setOf("a4:5e:60:10:00:01", "a4:5e:60:10:00:02"), true, true),
        2L to ClockSite(31.245000, 121.506000, 300, setOf("a4:5e:60:20:00:01"), true, false),
    )
    val dayShift = ShiftDto(1, "D", "白班", "day", "常日班", "08:30", "17:30", false, "白班 08:30-17:30")
    val nightShift = ShiftDto(2, "N", "夜班", "night", "夜班", "20:00", "08:00", true, "夜班 20:00-次日08:00")
    private val holidays = setOf("01-01", "05-01", "05-02", "10-01", "10-02", "10-03")

    private val records = ArrayList<Record>()
    private val exceptions = ArrayList<AttendanceException>()
    private val punches = ArrayList<Punch>()
    private val confirmedAt = HashMap<Pair<Long, YearMonth>, LocalDateTime>()
    private var nextId = 1L

    /** My approvals that cover a day (wired to the approvals area); the day view lists them. */
    var relatedApprovals: (userId: Long, workDate: String) -> List<ApprovalDto> = { _, _ -> emptyList() }

    private val minute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val second = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val missingTypes = setOf("missing_in", "missing_out", "absent")
    private val typeLabels = mapOf("missing_in" to "上班缺卡", "missing_out" to "下班缺卡", "absent" to "旷工", "late" to "迟到", "early_leave" to "早退")
    private val statusLabels = mapOf("open" to "待处理", "appealed" to "申诉中", "resolved" to "已处理")
    private val recordLabels = mapOf("present" to "正常出勤", "leave" to "请假", "absent" to "缺勤", "abnormal" to "异常")

    private fun now(): LocalDateTime = LocalDateTime.now().withNano(0)

    // ---- reads other areas use (home, todos, briefing) ----

    /** The day a clock-in now counts for: yesterday while its cross-day shift still runs, else today. */
    fun activeWorkDate(userId: Long): LocalDate {
        val now = now()
        val yesterday = now.toLocalDate().minusDays(1)
        val shift = schedule(userId, yesterday).shift
        return if (shift != null && shift.isCrossDay && now.toLocalTime() < LocalTime.parse(shift.endTime)) yesterday else now.toLocalDate()
    }

    fun schedule(userId: Long, date: LocalDate): ScheduleDto {
        val holiday = date.toString().substring(5) in holidays
        val rest = date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY
        val shift = if (userId == 2L && date.dayOfWeek == DayOfWeek.THURSDAY) nightShift else dayShift
        return ScheduleDto(userId * 1_000_000 + date.toEpochDay(), date.toString(), rest, holiday,
            if (holiday) "法定节假日" else null, shift.takeUnless { rest || holiday })
    }

    /** The employee's exceptions not yet resolved (open or under a correction request), newest first. */
    fun openExceptions(userId: Long): List<AttendanceExceptionDto> = backend.locked {
        exceptions.filter { it.userId == userId && it.status != "resolved" }.sortedByDescending { it.workDate }.map { it.dto() }
    }

    // ---- the approvals area calls these for attendance-correction requests ----

    /** A correction request was submitted for [exceptionId]: the exception is under appeal. */
    fun linkCorrection(exceptionId: Long, approvalId: Long, docNo: String) = backend.locked {
        exceptions.firstOrNull { it.id == exceptionId }?.apply { status = "appealed"; this.approvalId = approvalId; approvalDocNo = docNo }
    }

    /** The correction request was rejected or withdrawn: the exception is open again. */
    fun releaseCorrection(exceptionId: Long) = backend.locked {
        exceptions.firstOrNull { it.id == exceptionId && it.status == "appealed" }?.apply { status = "open"; approvalId = null; approvalDocNo = null }
    }

    /**
     * An approved correction mends the day's record with the requested times ("yyyy-MM-dd HH:mm") and
     * resolves its exception (or, with no exception id, the day's missing-punch exceptions).
     */
    fun applyApprovedCorrection(userId: Long, exceptionId: Long?, workDate: String, clockIn: String?, clockOut: String?) = backend.locked {
        val date = LocalDate.parse(workDate)
        val record = record(userId, date) ?: newRecord(userId, date)
        clockIn?.let { record.clockIn = LocalDateTime.parse(it.trim().replace(' ', 'T')) }
        clockOut?.let { record.clockOut = LocalDateTime.parse(it.trim().replace(' ', 'T')) }
        if (record.status == "absent" || record.status == "abnormal") record.status = "present"
        record.remark = "已按补卡审批更正打卡时间"
        exceptions.filter { it.userId == userId && it.status != "resolved" &&
            (it.id == exceptionId || exceptionId == null && it.workDate == date && it.type in missingTypes) }
            .forEach { it.status = "resolved"; it.resolutionNote = "补卡审批通过，打卡记录已更正" }
    }

    // ---- routes ----

    fun register() {
        seed()
        // Correction requests: submitting one puts its exception under appeal, approval mends the day, rejection or withdrawal reopens it.
        backend.approvals.listeners += { event, r ->
            val q = r.request
            if (q.kind == "office.attendance_correction") when (event) {
                "submitted" -> q.attendanceExceptionId?.let { linkCorrection(it, r.id, r.docNo) }
                "approved" -> applyApprovedCorrection(r.requesterId, q.attendanceExceptionId, q.workDate!!, q.clockIn, q.clockOut)
                "rejected", "withdrawn" -> q.attendanceExceptionId?.let { releaseCorrection(it) }
            }
        }
        relatedApprovals = { userId, workDate ->
            backend.locked { backend.approvals.submitted(userId).filter { it.request.workDate == workDate }.map { backend.approvals.dto(it, userId) } }
        }
        backend.home.attendance = { user ->
            val date = activeWorkDate(user.id)
            val open = openExceptions(user.id)
            HomeAttendanceSectionDto(true, true, date.toString(), schedule(user.id, date).shift?.displayName, open.size, open.map {
                HomeAttendanceExceptionDto(it.id, it.workDate, it.exceptionType, it.exceptionTypeLabel, it.status, it.detail,
                    it.approvalRequestId, it.approvalDocNo, it.correctionPrefill)
            })
        }
        backend.get("oa/attendance/overview") { req ->
            val user = viewer(req)
            val period = req.q("period")?.let { runCatching { YearMonth.parse(it) }.getOrNull() ?: fieldError("period", "考勤周期格式应为 yyyy-MM。") }
            backend.locked { backend.ok(overview(user, period ?: YearMonth.now())) }
        }
        backend.get("oa/attendance/days/{workDate}") { req ->
            val user = viewer(req)
            val date = runCatching { LocalDate.parse(req.param("workDate")) }.getOrNull() ?: fieldError("work_date", "工作日格式应为 yyyy-MM-dd。")
            val related = relatedApprovals(user.id, date.toString())
            backend.locked {
                val schedule = schedule(user.id, date)
                backend.ok(AttendanceDayDto(
                    hasEmployeeProfile = true, workDate = date.toString(), plantId = plantId(user),
                    canSubmitCorrection = canCorrect(user), schedule = schedule, record = record(user.id, date)?.dto(),
                    exceptions = exceptions.filter { it.userId == user.id && it.workDate == date }.map { it.dto() },
                    punches = punches.filter { it.userId == user.id && it.workDate == date }.map { it.dto },
                    relatedApprovals = related,
                    correctionPrefill = prefill(user.id, date).takeIf { !date.isAfter(LocalDate.now()) && (schedule.shift != null || record(user.id, date) != null) },
                ))
            }
        }
        backend.post("oa/attendance/clock-in") { req -> clock(req, clockIn = true) }
        backend.post("oa/attendance/clock-out") { req -> clock(req, clockIn = false) }
        backend.post("oa/attendance/confirm") { req ->
            val user = viewer(req)
            val period = runCatching { YearMonth.parse(req.body<ConfirmAttendanceRequest>().period) }.getOrNull()
                ?: fieldError("period", "考勤周期格式应为 yyyy-MM。")
            backend.locked {
                if (period > YearMonth.now()) fieldError("period", "不能确认未来月份的考勤。")
                if (locked(period)) throw ApiFail(409, "$period 已月结锁定，无法再确认。")
                val monthRecords = monthRecords(user.id, period)
                if (monthRecords.isEmpty()) fieldError("period", "$period 暂无出勤记录，无需确认。")
                val pending = monthRecords.filter { !it.confirmed }
                if (pending.isEmpty()) throw ApiFail(409, "$period 考勤已确认。")
                pending.forEach { it.confirmed = true }
                confirmedAt[user.id to period] = now()
                backend.ok(ConfirmAttendanceResultDto(pending.size, overview(user, period)), "已确认 $period 考勤，共 ${pending.size} 条记录。")
            }
        }
    }

    private fun viewer(req: Req): MobileUserDto = req.me().also {
        if (!it.capabilities.canViewAttendance) throw ApiFail(403, "您没有查看考勤的权限。")
    }

    private fun plantId(user: MobileUserDto): Long = user.plants.firstOrNull()?.id ?: 1L
    private fun site(user: MobileUserDto): ClockSite = sites.getValue(plantId(user))
    private fun canCorrect(user: MobileUserDto) = user.capabilities.canSubmitApprovals && site(user).correctionEnabled
    private fun locked(period: YearMonth) = period < YearMonth.now().minusMonths(1)

    private fun clock(req: Req, clockIn: Boolean): Reply {
        val user = viewer(req)
        if (!user.capabilities.canSelfClock) throw ApiFail(403, "当前账号未开通移动端打卡，请使用厂区考勤机。")
        val body = req.body<SelfClockRequest>()
        val site = site(user)
        if (body.is_mocked_location == true) fieldError("location", "检测到模拟定位，已拒绝打卡。")
        val wifiOk = body.wifi_bssid?.lowercase() in site.wifiBssids
        val distance = if (body.latitude != null && body.longitude != null) {
            distanceMeters(body.latitude, body.longitude, site.latitude, site.longitude).roundToInt()
        } else null
        val geoOk = distance != null && distance <= site.radiusMeters
        if (site.required && !wifiOk && !geoOk) fieldError("location", if (distance != null) {
            "当前位置距打卡点 ${distance}m，超出 ${site.radiusMeters}m 打卡范围，且未连接厂区 Wi-Fi。"
        } else "未获取到定位坐标或厂区 Wi-Fi，无法完成位置校验。")
        val method = when {
            wifiOk && geoOk -> "wifi_and_geofence"
            wifiOk -> "wifi"
            geoOk -> "geofence"
            else -> null
        }
        return backend.locked {
            val date = activeWorkDate(user.id)
            val existing = record(user.id, date)
            if (clockIn && existing?.clockIn != null) throw ApiFail(409, "今日已于 ${existing.clockIn!!.toLocalTime()} 完成上班打卡。")
            if (!clockIn && existing?.clockIn == null) throw ApiFail(409, "尚未上班打卡，无法下班打卡。")
            if (!clockIn && existing?.clockOut != null) throw ApiFail(409, "今日已完成下班打卡。")
            val record = existing ?: newRecord(user.id, date)
            val now = now()
            if (clockIn) record.clockIn = now else record.clockOut = now
            punches += Punch(user.id, date, AttendancePunchDto(nextId++, now.format(second), if (clockIn) "in" else "out", "mobile",
                null, method, distance, body.wifi_ssid, body.wifi_bssid, body.remark))
            backend.ok(SelfClockResultDto(overview(user, YearMonth.from(date)), method, distance),
                if (clockIn) "上班打卡成功。" else "下班打卡成功。")
        }
    }

    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    private fun record(userId: Long, date: LocalDate) = records.firstOrNull { it.userId == userId && it.workDate == date }
    private fun newRecord(userId: Long, date: LocalDate) = Record(nextId++, userId, date, schedule(userId, date).shift).also { records += it }
    private fun monthRecords(userId: Long, period: YearMonth) =
        records.filter { it.userId == userId && YearMonth.from(it.workDate) == period }.sortedByDescending { it.workDate }

    private fun hours(minutes: Int): String = BigDecimal(minutes).divide(BigDecimal(60), 2, RoundingMode.HALF_UP).toPlainString()
    private fun sumHours(values: List<String>): String = values.fold(BigDecimal.ZERO) { acc, v -> acc + BigDecimal(v) }.setScale(2).toPlainString()

    private fun shiftTimes(shift: ShiftDto, date: LocalDate): Pair<LocalDateTime, LocalDateTime> =
        date.atTime(LocalTime.parse(shift.startTime)) to (if (shift.isCrossDay) date.plusDays(1) else date).atTime(LocalTime.parse(shift.endTime))

    private fun prefill(userId: Long, date: LocalDate): CorrectionPrefillDto {
        val record = record(userId, date)
        val shift = record?.shift ?: schedule(userId, date).shift ?: dayShift
        val (start, end) = shiftTimes(shift, date)
        return CorrectionPrefillDto(date.toString(), (record?.clockIn ?: start).format(minute), (record?.clockOut ?: end).format(minute),
            shift.isCrossDay, shift.displayName)
    }

    private fun Record.actualMinutes(): Int {
        val start = clockIn ?: return 0
        return Duration.between(start, clockOut ?: return 0).toMinutes().toInt()
    }

    private fun Record.dto(): AttendanceRecordDto {
        val pending = exceptions.filter { it.userId == userId && it.workDate == workDate && it.status != "resolved" }
        val times = shift?.let { shiftTimes(it, workDate) }
        return AttendanceRecordDto(
            id = id, workDate = workDate.toString(), status = status, statusLabel = recordLabels.getValue(status), shift = shift,
            clockInLocal = clockIn?.toLocalTime()?.toString(), clockOutLocal = clockOut?.toLocalTime()?.toString(),
            clockOutIsNextDay = clockOut?.toLocalDate()?.isAfter(workDate) == true,
            scheduledMinutes = times?.let { Duration.between(it.first, it.second).toMinutes().toInt() } ?: 0,
            actualMinutes = actualMinutes(),
            lateMinutes = if (times != null && clockIn != null && clockIn!! > times.first) Duration.between(times.first, clockIn).toMinutes().toInt() else 0,
            earlyLeaveMinutes = if (times != null && clockOut != null && clockOut!! < times.second) Duration.between(clockOut, times.second).toMinutes().toInt() else 0,
            leaveHours = leaveHours, isMissingPunch = pending.any { it.type in missingTypes }, hasException = pending.isNotEmpty(),
            remark = remark, exceptions = pending.map { it.dto() },
            correctionPrefill = if (pending.any { it.type in missingTypes }) prefill(userId, workDate) else null,
        )
    }

    private fun AttendanceException.dto(): AttendanceExceptionDto {
        val record = record(userId, workDate)
        // The linked correction as the approvals area has it now.
        val linked = approvalId?.let { id -> backend.approvals.records.firstOrNull { it.id == id } }?.let { backend.approvals.dto(it, userId) }
        return AttendanceExceptionDto(
            id = id, workDate = workDate.toString(), officeAttendanceId = record?.id, exceptionType = type,
            exceptionTypeLabel = typeLabels.getValue(type), status = status, statusLabel = statusLabels.getValue(status),
            detail = detail, resolutionNote = resolutionNote, approvalRequestId = approvalId, approvalDocNo = approvalDocNo,
            approvalStatus = linked?.status, approvalStatusLabel = linked?.statusLabel,
            shift = record?.shift ?: schedule(userId, workDate).shift,
            clockInLocal = record?.clockIn?.toLocalTime()?.toString(), clockOutLocal = record?.clockOut?.toLocalTime()?.toString(),
            correctionPrefill = if (type in missingTypes) prefill(userId, workDate) else null,
        )
    }

    private fun overview(user: MobileUserDto, period: YearMonth): AttendanceOverviewDto {
        val plant = user.plants.firstOrNull { it.id == plantId(user) }
        val today = LocalDate.now()
        val active = activeWorkDate(user.id)
        val current = record(user.id, active)
        val site = site(user)
        val monthRecords = monthRecords(user.id, period)
        val monthExceptions = exceptions.filter { it.userId == user.id && YearMonth.from(it.workDate) == period }
        val open = monthExceptions.filter { it.status != "resolved" }
        val worked = hours(monthRecords.sumOf { it.actualMinutes() })
        val leave = sumHours(monthRecords.map { it.leaveHours })
        val confirmedCount = monthRecords.count { it.confirmed }
        val lastDay = if (period == YearMonth.from(today)) today else period.atEndOfMonth()
        return AttendanceOverviewDto(
            hasEmployeeProfile = true,
            employee = EmployeeSummaryDto(user.id, user.employeeNo.orEmpty(), user.name, departmentName = user.departmentName,
                plantId = plantId(user), plantName = plant?.name.orEmpty()),
            period = period.toString(), calendarToday = today.toString(), activeWorkDate = active.toString(),
            canSubmitCorrection = canCorrect(user),
            selfClock = SelfClockStatusDto(
                mobileClockEnabled = user.capabilities.canSelfClock,
                mobileClockDisabledReason = if (user.capabilities.canSelfClock) null else "当前账号未开通移动端打卡，请使用厂区考勤机。",
                canClockIn = current?.clockIn == null, canClockOut = current?.clockIn != null && current.clockOut == null,
                locationPolicy = ClockLocationPolicyDto(site.required, true, site.radiusMeters, site.wifiBssids.isNotEmpty(), true),
                currentRecord = current?.let {
                    SelfClockCurrentRecordDto(it.id, it.workDate.toString(), it.status, it.clockIn?.toLocalTime()?.toString(),
                        it.clockOut?.toLocalTime()?.toString(), it.shift?.isCrossDay == true)
                },
            ),
            confirmation = AttendanceConfirmationDto(
                period = period.toString(), totalRecords = monthRecords.size, confirmedRecords = confirmedCount,
                isConfirmed = confirmedAt[user.id to period] != null && confirmedCount == monthRecords.size && monthRecords.isNotEmpty(),
                confirmedAt = confirmedAt[user.id to period]?.toString(), periodLocked = locked(period),
                canConfirm = !locked(period) && !period.isAfter(YearMonth.from(today)) && confirmedCount < monthRecords.size,
                statementPeriod = "${period.atDay(1)} 至 ${if (lastDay.isBefore(period.atDay(1))) period.atDay(1) else lastDay}",
                abnormalCount = monthExceptions.size, openExceptionCount = open.count { it.status == "open" },
                correctionSubmittedCount = open.count { it.status == "appealed" }, leaveHours = leave, workedHours = worked,
            ),
            currentShift = schedule(user.id, active),
            summary = AttendanceSummaryDto(
                presentDays = monthRecords.count { it.status != "leave" && it.status != "absent" && it.clockIn != null },
                leaveDays = monthRecords.count { it.status == "leave" }, absentDays = monthRecords.count { it.status == "absent" },
                workedHours = worked, leaveHours = leave,
            ),
            schedules = (1..period.lengthOfMonth()).map { schedule(user.id, period.atDay(it)) },
            records = monthRecords.map { it.dto() },
            openExceptions = open.sortedByDescending { it.workDate }.map { it.dto() },
        )
    }

    /**
     * Seeds device punches for every workday from the first of the month before last up to yesterday, for
     * each employee; months before last are confirmed and locked. In the previous month the operator has
     * a day without clock-out, a late arrival and a leave day.
     */
    private fun seed() {
        val today = LocalDate.now()
        val first = YearMonth.from(today).minusMonths(2).atDay(1)
        backend.auth.accounts.map { it.user }.filter { it.capabilities.canViewAttendance }.forEach { user ->
            var date = first
            while (date.isBefore(today)) {
                val shift = schedule(user.id, date).shift
                if (shift != null) {
                    val record = newRecord(user.id, date)
                    val (start, end) = shiftTimes(shift, date)
                    record.clockIn = start.minusMinutes(5L + date.dayOfMonth % 10)
                    record.clockOut = end.plusMinutes((date.dayOfMonth * 7 % 25).toLong())
                    record.confirmed = locked(YearMonth.from(date))
                    listOf("in" to record.clockIn!!, "out" to record.clockOut!!).forEach { (direction, at) ->
                        punches += Punch(user.id, date, AttendancePunchDto(nextId++, at.format(second), direction, "device", "ZK-0${plantId(user)}01"))
                    }
                }
                date = date.plusDays(1)
            }
            (2L..3L).forEach { back -> confirmedAt[user.id to YearMonth.from(today).minusMonths(back)] = YearMonth.from(today).minusMonths(back - 1).atDay(3).atTime(9, 0) }
        }
        val previous = YearMonth.from(today).minusMonths(1)
        val workdays = records.filter { it.userId == 1L && YearMonth.from(it.workDate) == previous }.sortedBy { it.workDate }
        workdays[workdays.size - 3].let { day ->
            day.clockOut = null
            day.status = "abnormal"
            punches.removeIf { it.userId == 1L && it.workDate == day.workDate && it.dto.direction == "out" }
            exceptions += AttendanceException(nextId++, 1L, day.workDate, "missing_out", "当日下班未打卡，考勤机无下班记录。")
        }
        workdays[workdays.size - 5].let { day ->
            day.clockIn = day.workDate.atTime(8, 52)
            punches.removeIf { it.userId == 1L && it.workDate == day.workDate && it.dto.direction == "in" }
            punches += Punch(1L, day.workDate, AttendancePunchDto(nextId++, day.clockIn!!.format(second), "in", "device", "ZK-0101"))
            exceptions += AttendanceException(nextId++, 1L, day.workDate, "late", "上班打卡 08:52，迟到 22 分钟。")
        }
        workdays[workdays.size - 7].let { day ->
            day.clockIn = null
            day.clockOut = null
            day.status = "leave"
            day.leaveHours = "8.00"
            day.remark = "年假（已审批）"
            punches.removeIf { it.userId == 1L && it.workDate == day.workDate }
        }
    }
}
