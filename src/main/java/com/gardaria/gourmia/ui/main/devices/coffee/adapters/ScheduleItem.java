/*
 * Fixed-layout schedule entry with a 64-byte name and one byte each for time, days and brew
 * settings, which can be passed between Android components as a Parcelable. Identity rests on
 * index alone: equals and hashCode ignore every other field, so list lookups can find an entry
 * from a bare index. Ordering instead follows hour, then minute, which is what sorting the
 * displayed schedule uses.
 */
package com.gardaria.gourmia.ui.main.devices.coffee.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleItem implements Parcelable, Comparable {
    public static final String SCHEDULE_ITEM = "schedule_item";
    public short index;
    public byte[] name;
    public byte days;
    public byte hours;
    public byte minutes;
    public byte coffee_source;
    public byte coffee_strength;
    public byte cups;

    public ScheduleItem() {
        this.index = 0;
        // The name always starts as a zero-filled 64-byte buffer.
        this.name = new byte[64];
        this.days = 0;
        this.hours = 0;
        this.minutes = 0;
        this.coffee_source = 0;
        this.coffee_strength = 0;
        this.cups = 0;
    }

    public ScheduleItem(int index, String name, int hours, int minutes, int days, int coffee_source, int coffee_strength, int cups) {
        this.index = (short) index;

        this.name = new byte[64];
        // Copies the name's bytes, at most 64, into the zero-filled buffer.
        byte[] bytes = name.getBytes();
        System.arraycopy(bytes, 0, this.name, 0, Math.min(bytes.length, 64));

        // Narrowing casts keep the low 8 bits; for example, days 0x9F becomes the byte -97.
        this.hours = (byte) hours;
        this.minutes = (byte) minutes;
        this.days = (byte) days;
        this.coffee_source = (byte) coffee_source;
        this.coffee_strength = (byte) coffee_strength;
        this.cups = (byte) cups;
    }

    protected ScheduleItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. The index travels as an
        // int and is narrowed back to a short.
        index = (short) in.readInt();
        name = in.createByteArray();
        days = in.readByte();
        hours = in.readByte();
        minutes = in.readByte();
        coffee_source = in.readByte();
        coffee_strength = in.readByte();
        cups = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeInt(index);
        dest.writeByteArray(name);
        dest.writeByte(days);
        dest.writeByte(hours);
        dest.writeByte(minutes);
        dest.writeByte(coffee_source);
        dest.writeByte(coffee_strength);
        dest.writeByte(cups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleItem that = (ScheduleItem) o;

        return index == that.index;

    }

    @Override
    public int hashCode() {
        // Uses only the index, matching equals.
        return index;
    }

    @Override
    public int compareTo(Object obj) {

        ScheduleItem that = (ScheduleItem) obj;
        // Bytes compare as signed values, so hours 7 sorts before 23; minutes decide only between
        // equal hours.
        int result = ((Byte) this.hours).compareTo(that.hours);

        return result != 0 ? result : ((Byte) this.minutes).compareTo(that.minutes);
    }

    /**
     * Lets the Parcel framework rebuild items through the Parcel constructor.
     */
    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
