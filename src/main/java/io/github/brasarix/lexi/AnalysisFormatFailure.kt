/*
 * Lookup failure naming the invalid field, with Chinese and English messages.
 */
package io.github.brasarix.lexi

class AnalysisFormatFailure(val field: String) : LookupFailure(
    "AI 返回的 $field 未通过校验。",
    "The model returned an invalid value or structure for $field.",
)
