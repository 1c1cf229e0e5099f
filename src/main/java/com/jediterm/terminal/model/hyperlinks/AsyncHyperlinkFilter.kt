/*
 * Filter that produces a LinkResult for a terminal line asynchronously; apply may return null.
 */
package com.jediterm.terminal.model.hyperlinks

import java.util.concurrent.CompletableFuture

interface AsyncHyperlinkFilter {
    fun apply(lineInfo: LineInfo): CompletableFuture<LinkResult>?

    interface LineInfo {
        fun getLine(): String?
    }
}
