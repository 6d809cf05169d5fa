/*
 * Wraps every warehouse endpoint of MesApiService (receipts, issues and stock counts) so that each
 * call runs through ApiClientFactory.safeCall with this repository's onUnauthorized handler and
 * comes back as an ApiResult instead of a raw response. List calls turn a blank search string into
 * null before sending it. Posting calls wrap lot codes in a PostWarehouseDocumentRequest.
 */
package com.lorvetro.mobile.data.repository

import com.lorvetro.mobile.data.model.PostWarehouseDocumentRequest
import com.lorvetro.mobile.data.model.PostWarehouseDocumentResultDto
import com.lorvetro.mobile.data.model.RecordCountedQtyRequest
import com.lorvetro.mobile.data.model.StockCountDto
import com.lorvetro.mobile.data.model.WarehouseDocumentDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.ApiResult
import com.lorvetro.mobile.data.network.MesApiService

class MesRepository(private val api: MesApiService) {

    // ==================== 入庫單 ====================

    suspend fun listWarehouseReceipts(status: String, query: String?): ApiResult<List<WarehouseDocumentDto>> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            // A blank search query is sent as no query at all
            api.listWarehouseReceipts(status, query?.ifBlank { null })
        }

    suspend fun postWarehouseReceipt(
        receiptId: Long,
        lotCodes: Map<String, String> = emptyMap(),
    ): ApiResult<PostWarehouseDocumentResultDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            // lotCodes defaults to an empty map, so a post without lot codes still sends a request
            // object, holding an empty map.
            api.postWarehouseReceipt(receiptId, PostWarehouseDocumentRequest(lotCodes))
        }

    // ==================== 出庫單 ====================

    suspend fun listWarehouseIssues(
        status: String = "pending",
        query: String? = null,
    ): ApiResult<List<WarehouseDocumentDto>> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            // Unlike receipts, the status here defaults to "pending", so callers may omit both
            // arguments.
            api.listWarehouseIssues(status, query?.ifBlank { null })
        }

    suspend fun postWarehouseIssue(
        issueId: Long,
        lotCodes: Map<String, String> = emptyMap(),
    ): ApiResult<PostWarehouseDocumentResultDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            api.postWarehouseIssue(issueId, PostWarehouseDocumentRequest(lotCodes))
        }

    // ==================== 盤點單 ====================

    suspend fun listStockCounts(
        status: String? = null,
        query: String? = null,
    ): ApiResult<List<StockCountDto>> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            // The status is nullable and is passed through unchanged, so a null status goes to the
            // service as null.
            api.listStockCounts(status, query?.ifBlank { null })
        }

    suspend fun getStockCount(countId: Long): ApiResult<StockCountDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            api.getStockCount(countId)
        }

    /**
     * Every stock-count call except listing returns the whole updated StockCountDto, so callers
     * can refresh their state from the reply.
     */
    suspend fun startStockCount(countId: Long): ApiResult<StockCountDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            api.startStockCount(countId)
        }

    /** 逐行回報點數 */
    suspend fun recordStockCountItem(
        countId: Long,
        itemId: Long,
        countedQty: String,
    ): ApiResult<StockCountDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            // countedQty stays a String and is passed unparsed inside RecordCountedQtyRequest, so
            // no numeric check happens here.
            api.recordStockCountItem(countId, itemId, RecordCountedQtyRequest(countedQty))
        }

    suspend fun submitStockCount(countId: Long): ApiResult<StockCountDto> =
        ApiClientFactory.safeCall(this::onUnauthorized) {
            api.submitStockCount(countId)
        }

}
