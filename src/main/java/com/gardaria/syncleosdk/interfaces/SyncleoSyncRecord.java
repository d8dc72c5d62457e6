/*
 * Gives a synced record a deleted flag and a last-modified date that is declared non-null.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.NonNull;

import java.util.Date;

//interface for synced record
public interface SyncleoSyncRecord {
    boolean isDeleted();

    @NonNull
    Date getLastModified();
}
