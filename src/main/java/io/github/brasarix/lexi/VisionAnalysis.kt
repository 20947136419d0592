/*
 * Serializable holder for extracted text, a detected type string and an untyped JSON object
 * payload.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * No field has a default, so each key must be present when decoding.
 */
@Serializable
internal data class VisionAnalysis(
    @SerialName("extracted_text") val extractedText: String,
    @SerialName("detected_type") val detectedType: String,
    val payload: JsonObject
)
