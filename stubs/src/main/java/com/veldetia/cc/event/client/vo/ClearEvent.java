package com.veldetia.cc.event.client.vo;

/**
 * Stand-in for the alarm-event client's clear event: the ids that name the alarm to clear. An
 * AlarmEvent carries the same ids.
 */
public class ClearEvent {

    private String clientId;
    private String moduleName;
    private String componentName;
    private String alarmId;
    private String additionalId;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setAdditionalId(String additionalId) {
        this.additionalId = additionalId;
    }

    /** The ids after the alarm id, as the listener prints them. */
    String ids() {
        return "client=" + clientId + " module=" + moduleName + " component=" + componentName + " additionalId=" + additionalId;
    }

    @Override
    public String toString() {
        return "CLEAR " + alarmId + " " + ids();
    }

    String getAlarmId() {
        return alarmId;
    }
}
