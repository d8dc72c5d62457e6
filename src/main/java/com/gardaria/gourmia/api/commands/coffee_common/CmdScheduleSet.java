/*
 * Command that creates or replaces a coffee maker's schedule slot, carried either as a 72-byte
 * little-endian record or as JSON on topic "sched/<index>". The record holds the index (2 bytes),
 * a zero-padded 64-byte name, then one byte each for days, hours, minutes, source, strength and
 * cups. The days byte keeps the repeat weekdays in bits 0 to 6 and the enable flag in bit 7, and
 * the MQTT methods split or merge it against the mqttModel ScheduleModel.
 */
package com.gardaria.gourmia.api.commands.coffee_common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.gardaria.gourmia.api.commands.coffee_common.mqttModel.ScheduleModel;
import com.gardaria.gourmia.api.commands.coffee_common.mqttModel.ScheduleState;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CmdScheduleSet implements Command {
    final static public byte CMD = 0x40;
    public static final String TOPIC = "sched";
    public short index;
    public byte[] name;
    public byte days;
    public byte hours;
    public byte minutes;
    public byte coffee_source;
    public byte coffee_strength;
    public byte cups;

    public CmdScheduleSet() {
    }

    /**
     * Each int is cast to byte and keeps only its low 8 bits, so 300 becomes 44; the name is
     * encoded with the platform charset, cut at 64 bytes and zero-padded.
     */
    public CmdScheduleSet(
            int index, String name, int hours, int minutes, int days, int coffee_source, int coffee_strength, int cups) {
        this.index = (short) index;
        this.name = new byte[64];
        byte[] bytes = name.getBytes();
        System.arraycopy(bytes, 0, this.name, 0, Math.min(bytes.length, 64));
        this.hours = (byte) hours;
        this.minutes = (byte) minutes;
        this.days = (byte) days;
        this.coffee_source = (byte) coffee_source;
        this.coffee_strength = (byte) coffee_strength;
        this.cups = (byte) cups;
    }

    /**
     * Leaves name null, so getBytes needs parseBytes or parseMqttBytes to fill it first.
     */
    public CmdScheduleSet(int index) {
        this.index = (short) index;
    }

    /**
     * Expects at least 72 bytes in the layout getBytes writes; shorter data throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void parseBytes(byte[] data) {
        byte[] tmp = new byte[2];
        System.arraycopy(data, 0, tmp, 0, 2);
        index = (short) ByteUtils.parseTwoBytesInt(tmp);
        this.name = new byte[64];
        System.arraycopy(data, 2, this.name, 0, 64);
        this.days = data[66];
        this.hours = data[67];
        this.minutes = data[68];
        this.coffee_source = data[69];
        this.coffee_strength = data[70];
        this.cups = data[71];
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        Gson gson = new Gson();
        String json = new String(bytes);
        Log.i("CmdScheduleSet", json);
        ScheduleModel model;
        try {
            model = gson.fromJson(json, ScheduleModel.class);
            if (model == null) throw new JsonParseException("empty schedule");
        } catch (Exception e) {
            name = new byte[64];
            hours = 0x00;
            days = 0x00;
            minutes = 0x00;
            coffee_source = 0x00;
            coffee_strength = 0x00;
            cups = 0x00;
            return;
        }

        // Repeat entry i sets bit i of days through ByteUtils.setBit; a null array leaves all
        // weekday bits clear.
        byte rep = 0x00;
        for (int i = 0; model.getRepeat() != null && i < model.getRepeat().length; i++)
            if (model.getRepeat()[i])
                rep = ByteUtils.setBit(rep, i);

        name = new byte[64];
        // The encoded name must fit in 64 bytes or arraycopy throws; an absent or empty name stays
        // all zeros.
        if (model.getName() != null && !model.getName().isEmpty()) {
            byte[] tmp = ByteUtils.stringToBytes(model.getName());
            System.arraycopy(tmp, 0, name, 0, tmp.length);
        }

        hours = (byte) model.getHour();
        minutes = (byte) model.getMinutes();
        days = rep;

        // Bit 7 of days carries the enable flag, the same bit getMqttBytes tests with 1 << 7.
        if (model.getEnable()) {
            int t = ByteUtils.byteToUnsignedInt(ByteUtils.setBit(this.days, 7));
            this.days = (byte) t;
        } else
            this.days = ByteUtils.clearBit(this.days, 7);

        // Without a "state" object, source, strength and cups keep the values they held before.
        if (model.getState() != null) {
            this.coffee_source = (byte) model.getState().getSource();
            this.coffee_strength = (byte) model.getState().getStrength();
            this.cups = (byte) model.getState().getCups();
        }
    }

    @Override
    public String getTopic() {
        return TOPIC + "/" + String.valueOf(index);
    }

    /**
     * name must be non-null and 64 bytes long: null throws, and a longer array overflows the
     * 72-byte buffer.
     */
    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(index).put(name).put(days).put(hours).put(minutes)
                .put(coffee_source).put(coffee_strength).put(cups).array();
    }

    @Override
    public byte[] getMqttBytes() {
        Gson gson = new Gson();
        ScheduleState state = new ScheduleState();
        ScheduleModel model = new ScheduleModel();
        model.setHour(hours);
        model.setMinutes(minutes);
        model.setRepeat(days);
        model.setName(ByteUtils.bytesToString(name));
        // setRepeat reads only bits 0 to 6, so the enable flag is taken here from bit 7 (mask
        // 0x80).
        model.setEnable((days & (1 << 7)) != 0);
        state.setSource(coffee_source);
        state.setStrength(coffee_strength);
        state.setCups(cups);
        model.setState(state);

        String result = gson.toJson(model, ScheduleModel.class);
        return result.getBytes();
    }

    /**
     * Equality and hashCode use only index, so two commands for the same slot are equal whatever
     * they contain, and a hash set keeps one per slot.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CmdScheduleSet that = (CmdScheduleSet) o;

        return index == that.index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public String toString() {
        return "CmdScheduleSet{" +
                "index=" + index +
                ", name=" + Arrays.toString(name) +
                ", days=" + days +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", coffee_source=" + coffee_source +
                ", coffee_strength=" + coffee_strength +
                ", cups=" + cups +
                '}';
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
