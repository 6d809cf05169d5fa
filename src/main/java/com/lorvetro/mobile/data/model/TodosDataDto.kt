/*
 * The to-do list: its counts and the entries themselves.
 */
package com.lorvetro.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TodosDataDto(
    val summary: TodosSummaryDto = TodosSummaryDto(),
    val items: List<TodoItemDto> = emptyList(),
)
