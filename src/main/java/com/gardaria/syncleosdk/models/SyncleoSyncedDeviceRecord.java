/*
 * Mutable record that serves as both a SyncleoDevice and a SyncleoSyncRecord, holding device
 * identity fields plus sync metadata filled in through setters. Nothing is set at construction, so
 * the object fields stay null and type stays 0 until their setters run.
 */
package com.gardaria.syncleosdk.models;

import android.support.annotation.NonNull;

import com.gardaria.syncleosdk.interfaces.SyncleoDevice;
import com.gardaria.syncleosdk.interfaces.SyncleoSyncRecord;

import java.util.Date;

//synced device record
public class SyncleoSyncedDeviceRecord implements SyncleoDevice, SyncleoSyncRecord {
    private String macAddress;
    private String vendor;
    private int type;
    private String token;
    private String name;
    /**
     * getLastModified is annotated NonNull, so setLastModified must run before the record reaches
     * code that reads this date.
     */
    private Date lastModified;
    /**
     * Defaults to false until setDeleted is called.
     */
    private boolean deleted;

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(@NonNull String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    public void setVendor(@NonNull String vendor) {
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

    public void setToken(@NonNull String token) {
        this.token = token;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(@NonNull Date lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
