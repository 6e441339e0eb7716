/*
 * Abstraction over share-link creation, implemented over HTTP by NativeShareLinkClient.
 */
package com.prironia.app.nativeops

import java.io.IOException

interface NativeShareLinkCreator {
    @Throws(IOException::class)
    fun create(
        token: String,
        channel: String,
        scope: String,
    ): NativeShareLink
}
