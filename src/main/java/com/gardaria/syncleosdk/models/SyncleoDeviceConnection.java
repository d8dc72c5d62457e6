package com.gardaria.syncleosdk.models;

import com.gardaria.syncleosdk.interfaces.SyncleoConnection;
import com.gardaria.syncleosdk.interfaces.SyncleoDevice;

//device with its connection details, sent with feedback
public class SyncleoDeviceConnection implements SyncleoDevice, SyncleoConnection {
    private String macAddress;
    private String vendor;
    private int type;
    private String token;
    private String name;
    private String firmwareVersion;
    //-1 = unknown, not sent
    private int transportVersion = -1;
    private String transport;
    private String connectionMode;

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public int getTransportVersion() {
        return transportVersion;
    }

    public void setTransportVersion(int transportVersion) {
        this.transportVersion = transportVersion;
    }

    @Override
    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }
}
