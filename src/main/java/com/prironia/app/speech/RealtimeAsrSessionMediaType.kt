/*
 * Shared OkHttp media type for JSON request bodies encoded as UTF-8.
 */
package com.prironia.app.speech

import okhttp3.MediaType.Companion.toMediaType

internal val REALTIME_SESSION_JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
