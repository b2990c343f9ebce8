/*
 * With HIGH alone, queued downloads tie and run in task-id order.
 */
package com.altavel.adsdk.download;

/**
 * The order in which queued downloads start: earlier constants first.
 */
public enum Priority {
    HIGH
}
