package com.veldetia.cc.event.client.vo;

/**
 * Stand-in for the alarm-event client's severities.
 */
public enum AlarmSeverity {
    WARNING,
    ERROR
}
