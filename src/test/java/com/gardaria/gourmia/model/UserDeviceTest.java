package com.gardaria.gourmia.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDeviceTest {

    @Test
    public void aDevicePassedThroughAParcelKeepsItsVendorWifiCustomDataAndWhereItIs() {
        UserDevice device = new UserDevice("a1b2c3d4e5f6", new byte[]{1, 2, 3}, 21);
        device.setTitle("Kitchen cooker");
        device.setDeviceVendor("Gourmia");
        device.setDeviceWifi("Home");
        device.setCustomData("cooker-target");
        device.setLastWifi("Office");
        device.setLocal(true);

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserDevice back = UserDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Kitchen cooker", back.getTitle());
        assertEquals("Gourmia", back.getDeviceVendor());
        assertEquals("Home", back.getDeviceWifi());
        assertEquals("cooker-target", back.getCustomData());
        assertEquals("Office", back.getLastWifi());
        assertTrue(back.isLocal());
    }
}
