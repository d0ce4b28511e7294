/*
 * Moves an indicator to a page position plus a fractional offset toward the next.
 */
package com.gy.widget.indicator;

public interface IIndicator {

    void scrollToPosition(int position, float positionOffset);
}
