package com.veldetia.cc.event.client.vo;

/**
 * Stand-in for the alarm-event client's alarm event: the ids of a ClearEvent with a severity and a
 * message.
 */
public class AlarmEvent extends ClearEvent {

    private AlarmSeverity alarmSeverity;
    private String alarmMessage;

    public void setAlarmSeverity(AlarmSeverity alarmSeverity) {
        this.alarmSeverity = alarmSeverity;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    @Override
    public String toString() {
        return "ALARM " + getAlarmId() + " " + alarmSeverity + " " + ids() + " message=" + alarmMessage;
    }
}
