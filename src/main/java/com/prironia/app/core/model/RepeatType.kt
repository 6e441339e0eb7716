/*
 * Repeat patterns a reminder can follow; reminders default to NONE.
 */
package com.prironia.app.core.model

enum class RepeatType { NONE, DAILY, WEEKLY, YEARLY }
