/*
 * Video profile levels reported through onVideoProfileChanged.
 */
package com.qiniu.droid.rtc;

public enum QNTrackProfile {
    LOW, MEDIUM, HIGH
}
