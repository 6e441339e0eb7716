/*
 * Lists three confidence grades for a semantic parse, from HIGH to LOW.
 */
package com.prironia.app.core.time

enum class SemanticParseConfidence {
    HIGH,
    MEDIUM,
    LOW,
}
