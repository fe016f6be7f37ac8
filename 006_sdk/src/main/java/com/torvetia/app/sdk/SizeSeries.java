/*
 * Holds one track's viewport snapshot: width, height, play offset, timestamp, duration, and a
 * placeholder value that marks unavailable size fields. The size and timing fields can be changed
 * after construction through setters, but the placeholder is fixed. copy and copy$default build
 * new instances rather than changing the source. toString chooses between two text forms depending
 * on whether the size matches the placeholder. equals and hashCode both cover all six fields.
 */
package com.torvetia.app.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data class to hold viewport info for a single track.
 */
public final class SizeSeries {
    /**
     * Placeholder for invalid or N/A fields
     */
    private final int viewContainerNAVal;

    /**
     * Width value of the viewable area at offset (play time) when track is hidden/visible
     */
    private int width;

    /**
     * Height of the viewable area at offset (play time) when track is hidden/visible
     */
    private int height;

    /**
     * offset (play time) when track is hidden/visible
     */
    private long offset;

    /**
     * current timestamp for track (hiding or showing)
     */
    private long timestamp;

    /**
     * time track is visible
     */
    private int duration;

    /**
     * Stores all six arguments exactly as given, with no range or sign checks, so a negative size
     * or offset is kept as is.
     */
    public SizeSeries(int viewContainerNAVal, int width, int height, long offset, long timestamp, int duration) {
        this.viewContainerNAVal = viewContainerNAVal;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /**
     * Each mask bit that is set replaces the matching argument with the source's current field, in
     * parameter order: 1 placeholder, 2 width, 4 height, 8 offset, 16 timestamp, 32 duration. For
     * example, mask 6 keeps the source's width and height and takes the other four values from the
     * arguments. The marker argument is never read.
     */
    public static SizeSeries copy$default(SizeSeries viewportInfo, int viewContainerNAVal, int width, int height,
            long offset, long timestamp, int duration, int mask, Object marker) {
        if ((mask & 1) != 0) {
            viewContainerNAVal = viewportInfo.viewContainerNAVal;
        }

        if ((mask & 2) != 0) {
            width = viewportInfo.width;
        }

        if ((mask & 4) != 0) {
            height = viewportInfo.height;
        }

        if ((mask & 8) != 0) {
            offset = viewportInfo.offset;
        }

        if ((mask & 16) != 0) {
            timestamp = viewportInfo.timestamp;
        }

        if ((mask & 32) != 0) {
            duration = viewportInfo.duration;
        }

        // Delegates to copy, so the result is always a fresh instance and viewportInfo itself is
        // left unchanged.
        return viewportInfo.copy(viewContainerNAVal, width, height, offset, timestamp, duration);
    }

    public final int getViewContainerNAVal() {
        return this.viewContainerNAVal;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final long getOffset() {
        return this.offset;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    @NotNull
    public String toString() {

        // Builds the sized form first; the literal emits a backslash before each quote. With width
        // 320, height 240, offset 5, timestamp 1000 and duration 3, the result is
        // [\"320x240\",5,1000,3].
        StringBuilder strBldr = new StringBuilder("[\\\"").append(width)
                                                          .append('x')
                                                          .append(height)
                                                          .append("\\\",")
                                                          .append(offset)
                                                          .append(',')
                                                          .append(timestamp)
                                                          .append(',')
                                                          .append(duration)
                                                          .append(']');
        // The sized form is replaced only when both width and height equal the placeholder. With
        // placeholder -1 and the same timing values, the result becomes [-1,5,1000,3]. If only one
        // dimension matches, the sized form is kept and the placeholder appears inside it, for
        // example [\"-1x240\",5,1000,3].
        if (width == viewContainerNAVal && height == viewContainerNAVal) {
            strBldr = new StringBuilder("[").append(viewContainerNAVal)
                                            .append(',')
                                            .append(offset)
                                            .append(',')
                                            .append(timestamp)
                                            .append(',')
                                            .append(duration)
                                            .append(']');
        }

        return strBldr.toString();
    }

    /**
     * Returns the same field as getViewContainerNAVal, and each *Value getter below mirrors its
     * plain getter in the same way.
     */
    public final int getViewContainerNA() {
        return this.viewContainerNAVal;
    }

    public final int getWidthValue() {
        return this.width;
    }

    public final int getHeightValue() {
        return this.height;
    }

    public final long getOffsetValue() {
        return this.offset;
    }

    public final long getTimestampValue() {
        return this.timestamp;
    }

    public final int getDurationValue() {
        return this.duration;
    }

    /**
     * Builds the new instance from the arguments alone and reads none of this object's fields;
     * copy$default is the path that carries existing values over.
     */
    @NotNull
    public final SizeSeries copy(int viewContainerNAVal, int width, int height, long offset, long timestamp,
            int duration) {
        return new SizeSeries(viewContainerNAVal, width, height, offset, timestamp, duration);
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order, using multiplier 31, which matches the fields
        // that equals compares. Because the setters change these fields, the hash of an instance
        // changes after any setter call.
        int result = Integer.hashCode(this.viewContainerNAVal) * 31 + Integer.hashCode(this.width);
        result = result * 31 + Integer.hashCode(this.height);
        result = result * 31 + Long.hashCode(this.offset);
        result = result * 31 + Long.hashCode(this.timestamp);
        result = result * 31 + Integer.hashCode(this.duration);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // The same reference returns true and an instance of another type returns false. Otherwise
        // the fields are compared one at a time and the first difference returns false.
        if (this != other) {
            if (other instanceof SizeSeries) {
                SizeSeries info = (SizeSeries)other;
                if (this.viewContainerNAVal != info.viewContainerNAVal) {
                    return false;
                }

                if (this.width != info.width) {
                    return false;
                }

                if (this.height != info.height) {
                    return false;
                }

                if (this.offset != info.offset) {
                    return false;
                }

                if (this.timestamp != info.timestamp) {
                    return false;
                }

                if (this.duration != info.duration) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }
}
