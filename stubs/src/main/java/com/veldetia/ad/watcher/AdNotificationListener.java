package com.veldetia.ad.watcher;

import com.veldetia.cc.event.client.vo.ClearEvent;

/**
 * Stand-in for the alarm server's listener: every event it is handed becomes one line on standard
 * output, led by the application id.
 */
public class AdNotificationListener {

    private final String applicationId;

    public AdNotificationListener(String applicationId) {
        this.applicationId = applicationId;
    }

    public void handleEvent(ClearEvent event) {
        System.out.println(applicationId + " " + event);
    }
}
