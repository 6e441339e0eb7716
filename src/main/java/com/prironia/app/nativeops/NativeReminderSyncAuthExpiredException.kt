/*
 * Defines the exception that signals an expired session during reminder sync.
 */
package com.prironia.app.nativeops

class NativeReminderSyncAuthExpiredException : IllegalStateException("reminder sync auth expired")
