/*
 * Kinds of schedule a parsed reminder can report, including UNKNOWN.
 */
package com.prironia.app.core.model

enum class ScheduleType { RELATIVE, ABSOLUTE, REPEATING, UNKNOWN }
