/*
 * Decodes the device's Wi-Fi scan reply, type -0x7F, into mAccessPoints. The payload starts with a
 * two-byte record count, followed by variable-length records.
 */
package com.gardaria.syncleolib.commands;

import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmdListWifiResponse implements Command {
    public static final byte CMD = -0x7F;
    public List<AccessPoint> mAccessPoints;

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {
        // Each record is a 6-byte BSSID, an unsigned SSID length, the SSID bytes, then single
        // signed bytes for channel, rssi and auth. For SSID length 4 starting at offset 2, the
        // record runs from 2 to 15 and the next record starts at 16.
        int count = ByteUtils.parseTwoBytesInt(Arrays.copyOfRange(data, 0, 2));
        int pos = 2;
        List<AccessPoint> items = new ArrayList<>();

        for(int i = 0; i < count; ++i) {
            // This checks that the BSSID and the length byte are present. The check below covers
            // the SSID plus the three trailing bytes. A truncated record ends the loop, and the
            // records already parsed are kept.
            if (pos + 7 > data.length) {
                break;
            }
            byte[] bssid = Arrays.copyOfRange(data, pos, pos + 6);
            pos += 6;
            int ssidLen = data[pos++] & 0xFF;
            if (pos + ssidLen + 3 > data.length) {
                break;
            }
            String ssid = new String(Arrays.copyOfRange(data, pos, pos += ssidLen), Charset.defaultCharset());
            int channel = data[pos++];
            // Read as a signed byte, so 0xC4 gives -60.
            int rssi = data[pos++];
            int auth = data[pos++];

            // A record with an empty SSID is consumed but not added, so the list can be shorter
            // than count.
            if (!ssid.isEmpty()) {
                AccessPoint item = new AccessPoint(bssid, ssid, channel, rssi, auth);
                items.add(item);
            }
        }

        mAccessPoints = items;
    }

    @Override
    public void parseMqttBytes(byte[] data) {
    }

    @Override
    public String toString() {
        String result = "CmdListWifiResponse{\n";
        for(AccessPoint ap : mAccessPoints) {
            result += ap.toString() + "\n";
        }
        return result + "}";
    }

    @Override
    public String getTopic() {
        return "";
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
