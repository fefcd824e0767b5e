package com.orange.labs.mobilecarbonalyser.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

/**
 * Indents the first [lines] lines of a paragraph by [margin] pixels, so that text wraps beside
 * an icon; the following lines start at the left edge.
 */
class LeadingSpan(private val lines: Int, private val margin: Int) : LeadingMarginSpan.LeadingMarginSpan2 {

    /**
     * first is true for every line within getLeadingMarginLineCount, not only line one; e.g. lines
     * = 2 indents two lines.
     */
    override fun getLeadingMargin(first: Boolean): Int = if (first) margin else 0

    override fun getLeadingMarginLineCount(): Int = lines

    /**
     * Draws nothing; the span only reserves space.
     */
    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
    }
}
