package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The request body for an analysis: the query and an optional user context.
@Serializable
data class AnalysisRequest(
    val query: String,
    @SerialName("user_context") val userContext: String?,
)
