/*
 * Chooses where the smooth scroller aligns its target item within the visible area.
 */
package com.tordevik.watermark.snappysmoothscroller;

public enum SnapGravity {
    START,
    END,
    CENTER,
    VISIBLE
}
