/*
 * The three strengths a reminder or parsed result can carry.
 */
package com.prironia.app.core.model

enum class ReminderLevel { WEAK, MEDIUM, STRONG }
