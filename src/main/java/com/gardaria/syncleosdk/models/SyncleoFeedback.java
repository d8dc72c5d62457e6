/*
 * Holds feedback text, a contact email and the devices passed at construction, and exposes them
 * only through getters.
 */
package com.gardaria.syncleosdk.models;

import java.util.List;

//class to send feedback to support
public class SyncleoFeedback {
    private String text;
    private String email;
    private SyncleoDeviceConnection selectedDevice;
    private List<SyncleoDeviceConnection> devices;

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list show
     * through getDevices; selectedDevice is not set here.
     */
    public SyncleoFeedback(String text, String email, List<SyncleoDeviceConnection> devices) {
        this.text = text;
        this.email = email;
        this.devices = devices;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public SyncleoDeviceConnection getSelectedDevice() {
        return selectedDevice;
    }

    public List<SyncleoDeviceConnection> getDevices() {
        return devices;
    }
}
