/*
 * Lists the fields that semantic parsing can report as missing.
 */
package com.prironia.app.core.time

enum class SemanticMissingField {
    START_TIME,
    DATE,
    TIME,
    CONTENT,
}
