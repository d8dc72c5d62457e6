/*
 * Describes one air purifier schedule entry and converts it between an 8-byte raw layout and a
 * JSON payload sent on "sched/<index>". The raw layout is index (two bytes), type, hour, minute,
 * repeat mask, mode and on flag. The JSON form goes through ScheduleModel, which expands the
 * repeat byte into a seven-entry boolean array, and ScheduleState, which carries mode and on. Only
 * the types matched in getMqttBytes get that state block.
 */
package com.gardaria.gourmia.api.commands.air_purifier;

import android.util.Log;

import com.google.gson.Gson;
import com.gardaria.gourmia.api.commands.air_purifier.model.ScheduleModel;
import com.gardaria.gourmia.api.commands.air_purifier.model.ScheduleState;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

public class CmdScheduleSet implements Command {
    public static final String TOPIC = "sched";
    public static final byte CMD = 0x41;

    public int index;
    public byte repeat;
    public boolean on;
    public byte type;
    public byte hours;
    public byte minutes;
    public byte mode;

    public CmdScheduleSet() {
    }

    public CmdScheduleSet(int index, int type, int startHours, int startMinutes, int startRepeat, int mode, boolean start) {
        this.index = index;
        this.type = (byte) type;
        this.hours = (byte) startHours;
        this.minutes = (byte) startMinutes;
        this.repeat = (byte) startRepeat;
        this.mode = (byte) mode;
        this.on = start;
    }

    public CmdScheduleSet(int index) {
        this.index = index;
    }

    @Override
    public void parseBytes(byte[] data) {
        byte[] indexBytes = new byte[2];
        System.arraycopy(data, 0, indexBytes, 0, 2);
        index = (short) ByteUtils.parseTwoBytesInt(indexBytes);

        type = (byte) ByteUtils.byteToUnsignedInt(data[2]);
        hours = data[3];
        minutes = data[4];
        repeat = data[5];

        // data must hold at least eight bytes; any value other than 1 in the last byte reads as
        // off.
        mode = data[6];
        on = data[7] == 0x01;
    }

    @Override
    public String getTopic() {
        return TOPIC + "/" + String.valueOf(index);
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[8];
        System.arraycopy(ByteUtils.intTo2Byte(index), 0, data, 0, 2);

        data[2] = ByteUtils.unsignedIntToByte(type);
        data[3] = hours;
        data[4] = minutes;
        data[5] = repeat;

        data[6] = mode;
        data[7] = (byte) (on ? 0x01 : 0x00);

        return data;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        Gson gson = new Gson();
        ScheduleModel model = gson.fromJson(new String(payload), ScheduleModel.class);
        // Each true entry of the JSON repeat array sets the bit at its position in the mask
        // through ByteUtils.setBit; a missing array leaves the mask at 0.
        byte repeat = 0;
        for (int i = 0; model.getRepeat() != null && i < model.getRepeat().length; i++) {
            if (model.getRepeat()[i]) {
                repeat = ByteUtils.setBit(repeat, i);
            }
        }

        // getType parses the JSON type string, so a missing or non-numeric type throws
        // NumberFormatException.
        type = (byte) ByteUtils.byteToUnsignedInt((byte) model.getType());
        hours = (byte) model.getHour();
        minutes = (byte) model.getMinutes();
        this.repeat = repeat;

        // Without a state object, mode and on keep whatever values this instance already held.
        if (model.getState() != null) {
            mode = (byte) model.getState().getMode();
            on = model.getState().isOn();
        }
    }

    @Override
    public byte[] getMqttBytes() {
        Gson gson = new Gson();

        ScheduleState state = new ScheduleState();
        ScheduleModel model = new ScheduleModel();
        model.setType(type);
        model.setHour(hours);
        model.setMinutes(minutes);
        model.setRepeat(repeat);

        // type is compared signed against 1 and unsigned against start, so only those two types
        // get a state block; for any other type the JSON carries only type, time and repeat days.
        int start = ByteUtils.byteToUnsignedInt(ByteUtils.setBit(0x01, 7));

        if (type == 1 || ByteUtils.byteToUnsignedInt(type) == start) {
            state.setMode(mode);
            state.setOn(on);
            model.setState(state);
        }

        // For type 1 Gson emits "type":"1", which the following replace rewrites to "type":1;
        // negative bytes match as well, because both sides print the same signed decimal text.
        String data = gson.toJson(model, ScheduleModel.class);

        // the model stores type as a string; send it as a JSON number
        data = data.replace("\"type\":\"" + type + "\"", "\"type\":" + String.valueOf(type));

        Log.d("Schedule JSON", data);

        return data.getBytes();
    }

    @Override
    public String toString() {
        return "CmdScheduleSet{" +
                "index=" + index +
                ", dow=" + repeat +
                ", start=" + on +
                ", type=" + type +
                ", startHours=" + hours +
                ", startMinutes=" + minutes +
                ", mode=" + mode +
                '}';
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
