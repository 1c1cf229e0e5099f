package com.jediterm.terminal.model.hyperlinks

/**
 * The links found in a line.
 */
data class LinkResult(val items: List<LinkResultItem>)

/**
 * One link: its start offset in the line and the offset right after it.
 */
data class LinkResultItem(val startOffset: Int, val endOffset: Int)
