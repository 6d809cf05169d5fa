package com.lorvetro.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Capability flags; any flag missing from the payload defaults to false.
 */
@Serializable
data class UserCapabilitiesDto(
    @SerialName("can_execute_tasks") val canExecuteTasks: Boolean = false,
    @SerialName("can_report_exception") val canReportException: Boolean = false,
    @SerialName("can_view_exceptions") val canViewExceptions: Boolean = false,
    @SerialName("can_resolve_exceptions") val canResolveExceptions: Boolean = false,
    @SerialName("can_view_approvals") val canViewApprovals: Boolean = false,
    @SerialName("can_submit_approvals") val canSubmitApprovals: Boolean = false,
    @SerialName("can_decide_approvals") val canDecideApprovals: Boolean = false,
    @SerialName("can_view_attendance") val canViewAttendance: Boolean = false,
    @SerialName("can_self_clock") val canSelfClock: Boolean = false,
    @SerialName("can_view_announcements") val canViewAnnouncements: Boolean = false,
    @SerialName("can_view_office_tasks") val canViewOfficeTasks: Boolean = false,
    @SerialName("can_inspect_operations") val canInspectOperations: Boolean = false,
    @SerialName("can_inspect_incoming") val canInspectIncoming: Boolean = false,
    @SerialName("can_record_incoming_inspection") val canRecordIncomingInspection: Boolean = false,
    @SerialName("can_view_warehouse") val canViewWarehouse: Boolean = false,
    @SerialName("can_post_receipt") val canPostReceipt: Boolean = false,
    @SerialName("can_post_issue") val canPostIssue: Boolean = false,
    @SerialName("can_request_material_issue") val canRequestMaterialIssue: Boolean = false,
    @SerialName("can_request_material_return") val canRequestMaterialReturn: Boolean = false,
    @SerialName("can_request_production_receipt") val canRequestProductionReceipt: Boolean = false,
    @SerialName("can_stock_count") val canStockCount: Boolean = false,
    @SerialName("can_trace_lot") val canTraceLot: Boolean = false,
    @SerialName("can_view_expenses") val canViewExpenses: Boolean = false,
    @SerialName("can_pay_expenses") val canPayExpenses: Boolean = false,
    @SerialName("can_view_purchasing") val canViewPurchasing: Boolean = false,
    @SerialName("can_view_sales") val canViewSales: Boolean = false,
    @SerialName("can_record_delivery_receipt") val canRecordDeliveryReceipt: Boolean = false,
    @SerialName("can_view_office_collab") val canViewOfficeCollab: Boolean = false,
    @SerialName("can_view_planning") val canViewPlanning: Boolean = false,
    @SerialName("can_view_projects") val canViewProjects: Boolean = false,
    @SerialName("can_view_ehs") val canViewEhs: Boolean = false,
    @SerialName("can_view_energy") val canViewEnergy: Boolean = false,
    @SerialName("can_view_equipment") val canViewEquipment: Boolean = false,
    @SerialName("can_view_executive_briefing") val canViewExecutiveBriefing: Boolean = false,
)
