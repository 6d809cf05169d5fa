/*
 * Turns each MES API request into an ApiResult by running it through ApiClientFactory.safeCall,
 * pairing every endpoint with its own fallback text for failureMessage. The class holds no state
 * beyond the injected service, so its methods can be called in any order. Optional search text is
 * normalised before it is sent, and the lot code is trimmed.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.ExpenseClaimDto
import com.lorvetro.mobile.data.model.LotTraceResponseDto
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.data.model.OfficeKnowledgeItemDto
import com.lorvetro.mobile.data.model.OfficeVisitorItemDto
import com.lorvetro.mobile.data.model.PurchaseOrderSummaryDto
import com.lorvetro.mobile.data.model.SalesOrderSummaryDto
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

/**
 * Suspend calls that approve stock counts, trace lots, list and approve expense
 * claims, list orders, search the office directory, knowledge base and visitors,
 * each wrapped in a safe API call.
 */
class MesRepository(private val api: MesApiService) {
    suspend fun approveStockCount(countId: Long): ApiResult<StockCountDto> {
        return ApiClientFactory.safeCall({ failureMessage(it, "크로스체크 승인에 실패했습니다.") }) { api.approveStockCount(countId) }
    }

    suspend fun traceLot(code: String): ApiResult<LotTraceResponseDto> {
        // The code is trimmed before the request, so " L-01 " is sent as "L-01"; a code made only
        // of spaces is not turned away here.
        return ApiClientFactory.safeCall({ failureMessage(it, "LOT 추적 결과를 불러오지 못했습니다.") }) { api.traceLot(code.trim()) }
    }

    /**
     * Callers that omit scope send "mine"; the value is forwarded unchanged.
     */
    suspend fun listExpenseClaims(scope: String = "mine"): ApiResult<List<ExpenseClaimDto>> {
        return ApiClientFactory.safeCall({ failureMessage(it, "경비 결재 목록을 불러오지 못했습니다.") }) { api.listExpenseClaims(scope) }
    }

    suspend fun approveExpenseClaim(claimId: Long): ApiResult<ExpenseClaimDto> {
        return ApiClientFactory.safeCall({ failureMessage(it, "경비 결재 처리에 실패했습니다.") }) { api.approveExpenseClaim(claimId) }
    }

    /**
     * filter defaults to "all" and is forwarded exactly as given; only query is normalised.
     */
    suspend fun listPurchaseOrders(filter: String = "all", query: String? = null): ApiResult<List<PurchaseOrderSummaryDto>> {
        // A null, empty or whitespace-only query becomes null, so no search term is sent; "abc "
        // passes through untrimmed, unlike the code in traceLot.
        return ApiClientFactory.safeCall({ failureMessage(it, "발주서 목록을 불러오지 못했습니다.") }) { api.listPurchaseOrders(filter, query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun listSalesOrders(query: String? = null): ApiResult<List<SalesOrderSummaryDto>> {
        // Same blank-to-null rule as listPurchaseOrders, also used by searchDirectory and
        // listKnowledge.
        return ApiClientFactory.safeCall({ failureMessage(it, "수주서 목록을 불러오지 못했습니다.") }) { api.listSalesOrders(query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun searchDirectory(query: String? = null): ApiResult<List<OfficeDirectoryItemDto>> {
        return ApiClientFactory.safeCall({ failureMessage(it, "주소록을 불러오지 못했습니다.") }) { api.searchDirectory(query.takeUnless { it.isNullOrBlank() }) }
    }

    suspend fun listKnowledge(query: String? = null): ApiResult<List<OfficeKnowledgeItemDto>> {
        return ApiClientFactory.safeCall({ failureMessage(it, "지식 DB를 불러오지 못했습니다.") }) { api.listKnowledge(query.takeUnless { it.isNullOrBlank() }) }
    }

    /**
     * Takes no arguments, so every call makes the identical request.
     */
    suspend fun listVisitors(): ApiResult<List<OfficeVisitorItemDto>> {
        return ApiClientFactory.safeCall({ failureMessage(it, "방문 기록을 불러오지 못했습니다.") }) { api.listVisitors() }
    }
}
