/*
 * Describes one aroma schedule entry and converts it between a 12-byte raw layout and a JSON
 * payload on "sched/<index>". The raw layout is index (two bytes), type, hour, minute, repeat
 * mask, on flag, wakeup, hue (two bytes), dim and ambiance. The JSON form goes through this
 * package's ScheduleModel and ScheduleState. The state block with on, wakeup, hue, dim and
 * ambiance is attached only for the two types matched in getMqttBytes.
 */
package com.gardaria.gourmia.api.commands.aroma;

import android.util.Log;

import com.google.gson.Gson;
import com.gardaria.gourmia.api.commands.aroma.model.ScheduleModel;
import com.gardaria.gourmia.api.commands.aroma.model.ScheduleState;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

public class CmdScheduleSet implements Command {
    public static final String TOPIC = "sched";
    public static final byte CMD = 0x41;

    public int index;
    public byte repeat;
    public boolean on;
    public byte wakeup;
    public short hue;
    public byte dim;
    public byte ambiance;
    public byte type;
    public byte hours;
    public byte minutes;

    public CmdScheduleSet() {
    }

    public CmdScheduleSet(int index, int type, int startHours, int startMinutes, int startRepeat, boolean start, int wakeup, int hue, int dim, int ambiance) {
        this.index = index;
        this.type = (byte) type;
        this.hours = (byte) startHours;
        this.minutes = (byte) startMinutes;
        this.repeat = (byte) startRepeat;
        this.on = start;
        this.wakeup = (byte) wakeup;
        this.hue = (short) hue;
        this.dim = (byte) dim;
        this.ambiance = (byte) ambiance;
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

        // Here byte 6 is the on flag rather than a mode, and any value other than 1 reads as off;
        // data must hold at least 12 bytes.
        on = data[6] == 0x01;
        wakeup = data[7];

        byte[] bytes = new byte[2];
        System.arraycopy(data, 8, bytes, 0, 2);

        // The short cast keeps 16 bits, so a parsed hue above 32767 is stored as a negative value.
        hue = (short) ByteUtils.parseTwoBytesInt(bytes);
        dim = data[10];
        ambiance = data[11];
    }

    @Override
    public String getTopic() {
        return TOPIC + "/" + String.valueOf(index);
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[12];
        System.arraycopy(ByteUtils.intTo2Byte(index), 0, data, 0, 2);

        data[2] = ByteUtils.unsignedIntToByte(type);
        data[3] = hours;
        data[4] = minutes;
        data[5] = repeat;
        data[6] = (byte) (on ? 0x01 : 0x00);
        data[7] = wakeup;

        // hue is written low byte first, so hue 300 (0x012C) gives data[8] = 0x2C and data[9] =
        // 0x01.
        data[8] = (byte) (hue & 0xFF);
        data[9] = (byte) ((hue >> 8) & 0xFF);
        data[10] = dim;
        data[11] = ambiance;

        return data;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        Gson gson = new Gson();
        ScheduleModel model = gson.fromJson(new String(payload), ScheduleModel.class);
        byte repeat = 0;
        // Each true entry of the JSON repeat array sets the bit at its position in the mask
        // through ByteUtils.setBit; a missing array leaves the mask at 0.
        for (int i = 0; model.getRepeat() != null && i < model.getRepeat().length; i++) {
            if (model.getRepeat()[i]) {
                repeat = ByteUtils.setBit(repeat, i);
            }
        }

        type = (byte) ByteUtils.byteToUnsignedInt((byte) model.getType());
        this.hours = (byte) model.getHour();
        this.minutes = (byte) model.getMinutes();
        this.repeat = repeat;

        // Without a state object, on, wakeup, hue, dim and ambiance keep their previous values;
        // the boolean wakeup and ambiance flags are stored as 1 or 0.
        if (model.getState() != null) {
            on = model.getState().isOn();
            wakeup = model.getState().isWakeup() ? (byte) 0x01 : 0x00;
            hue = model.getState().getHue();
            dim = (byte) model.getState().getDim();
            ambiance = model.getState().getAmbiance() ? (byte)0x01 : 0x00;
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

        int start = ByteUtils.byteToUnsignedInt(ByteUtils.setBit(0x01, 7));

        // type is compared signed against 1 and unsigned against start, so only those two types
        // get a state block; any other type sends only type, time and repeat days.
        if (type == 1 || ByteUtils.byteToUnsignedInt(type) == start) {
            state.setOn(on);
            state.setWakeup(wakeup);
            state.setHue(hue);
            state.setDim(dim);
            state.setAmbiance(ambiance);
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
                ", wakeup=" + wakeup +
                ", hue=" + hue +
                ", dim=" + dim +
                ", ambiance=" + ambiance +
                '}';
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
