/*
 * Recycler adapter that lists coffee-maker schedule entries sorted by time, with one empty footer
 * row after them. Entries come in as CmdScheduleSet commands and become ScheduleItem objects keyed
 * by index, so a new command replaces any entry with the same index. Entries leave through
 * CmdScheduleRemove or removeItem. Each row shows either its name or, when the name is blank, a
 * summary of days and time, along with an enable switch tied to bit 7 of the days byte. Switch
 * toggles, row taps and delete taps all go to the ItemListener with the row's current
 * ScheduleItem.
 */
package com.gardaria.gourmia.ui.main.devices.coffee.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleRemove;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet;
import com.gardaria.gourmia.utils.SwipeRevealLayout;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {

    /**
     * View type of the trailing footer row. It only needs to differ from ITEM.
     */
    private static final int FOOTER = 100;
    private static final int ITEM = 0;

    /**
     * May be null. Every callback checks it, so with no listener the rows ignore input.
     */
    private final ItemListener mListener;
    private List<ScheduleItem> mValues = new ArrayList<>();
    /**
     * Captured in onCreateViewHolder. Binding and convertDaysToString need it for string
     * resources, so binding relies on a holder having been created first.
     */
    private Context mContext;

    public ScheduleAdapter(ItemListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        if (viewType == FOOTER) {
            // The footer is a zero-height FrameLayout. Its ViewHolder lookups find none of the
            // schedule views, so all its view fields are null.
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return new FooterViewHolder(frameLayout);
        }

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_schedule, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The footer position has nothing to bind.
        if (position >= mValues.size())
            return;

        final ScheduleItem item = mValues.get(position);
        holder.mItem = item;

        // Hours above 24 and minutes above 60 are shown after one wrap: hours 25 displays as 1.
        // The values 24 and 60 themselves pass through unchanged.
        int hours = item.hours > 24 ? item.hours - 24 : item.hours;
        int minutes = item.minutes > 60 ? item.minutes - 60 : item.minutes;
        // The name is a 64-byte buffer padded with zero bytes. trim() removes every character at
        // or below a space, so the padding goes and an unnamed entry becomes "".
        String name = new String(item.name).trim();

        if (name.length() == 0) {
            // For example, days 0x1F, hours 7 and minutes 30 give the weekdays string, then " at
            // ", then time_format filled with 7 and 30.
            name = this.convertDaysToString(item.days) + " at " + mContext.getString(R.string.time_format, hours, minutes);
        }

        holder.mName.setText(name);
        // The old listener is removed before setChecked so that showing a recycled row's state
        // does not fire a callback for the previously bound item.
        holder.mEnabled.setOnCheckedChangeListener(null);
        // bit 7 of days is the enabled flag
        holder.mEnabled.setChecked((item.days & 0x80) != 0);
        holder.mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    // The days byte of the bound item is edited in place, setting or clearing bit
                    // 7 while keeping the day bits, before the listener is told.
                    if (isChecked)
                        item.days = (byte) ByteUtils.byteToUnsignedInt(ByteUtils.setBit(item.days, 7));
                    else
                        item.days = ByteUtils.clearBit(item.days, 7);
                    mListener.onEnableSchedule(holder.mItem);
                }
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOpenSchedule(holder.mItem);
                }
            }
        });
        // Returning false leaves the long press unconsumed.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe panel is shut without animation before the delete is reported.
                holder.mSwipeRevealLayout.close(false);
                if (mListener != null) {
                    mListener.onRemoveSchedule(holder.mItem);
                    // The item is not taken out of mValues here. It stays listed until
                    // removeSchedule or removeItem removes it, and this call only redraws.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so even an empty schedule has one row.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= mValues.size() ? FOOTER : ITEM;
    }

    public void clearSchedule() {
        mValues.clear();
        this.notifyDataSetChanged();
    }

    public void setSchedule(CmdScheduleSet schedule) {

        // Equality looks only at index, so contains and remove find an older entry with the same
        // index and replace it. The list is then re-sorted by hour and minute.
        ScheduleItem scheduleItem = new ScheduleItem(schedule.index, new String(schedule.name), schedule.hours, schedule.minutes, schedule.days, schedule.coffee_source, schedule.coffee_strength, schedule.cups);
        if (mValues.contains(scheduleItem))
            mValues.remove(scheduleItem);
        mValues.add(scheduleItem);
        Collections.sort(mValues);

        this.notifyDataSetChanged();
    }

    public void removeSchedule(CmdScheduleRemove scheduleRemove) {
        // A blank item carrying just the index is enough for contains and indexOf, since equals
        // compares nothing else.
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.index = scheduleRemove.index;
        if (mValues.contains(scheduleItem))
            removeItem(mValues.indexOf(scheduleItem));
    }

    private String convertDaysToString(int days) {
        StringBuilder daysBuilder;

        // days arrives sign-extended from a byte, so each preset is checked with bit 7 both clear
        // and set. 0x7F and -1 (0xFF) mean all days, 0 and -128 mean once, 0x1F and -97 (0x9F)
        // mean Monday to Friday, and 0x60 and -32 (0xE0) mean Saturday and Sunday.
        if (days == -1 || days == 0x7F) {
            return mContext.getString(R.string.all_days);
        } else if (days == 0x0 || days == -128) {
            return mContext.getString(R.string.once);
        } else if (days == 0x1F || days == -97) {
            return mContext.getString(R.string.weekdays);
        } else if (days == -32 || days == 0x60) {
            return mContext.getString(R.string.weekend);
        } else {
            daysBuilder = new StringBuilder();
            // Bit i is the day i places after Monday. Stopping at 7 skips the enabled flag in bit
            // 7.
            for (int i = 0; i < 7; i++) {
                if (ByteUtils.getBit((byte) days, i)) {
                    switch (i) {
                        case 0:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_mon));
                            daysBuilder.append(", ");
                            break;
                        case 1:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_tue));
                            daysBuilder.append(", ");
                            break;
                        case 2:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_wed));
                            daysBuilder.append(", ");
                            break;
                        case 3:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_thu));
                            daysBuilder.append(", ");
                            break;
                        case 4:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_fri));
                            daysBuilder.append(", ");
                            break;
                        case 5:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_sat));
                            daysBuilder.append(", ");
                            break;
                        case 6:
                            daysBuilder.append(mContext.getString(R.string.schedule_day_sun));
                            break;
                    }
                }
            }
            // Only Sunday has no separator after it, so a trailing ", " remains whenever Sunday is
            // unset. For example, bits 0 and 2 build "Mon, Wed, " before this trim.
            if (daysBuilder.toString().endsWith(", ")) {
                daysBuilder = new StringBuilder(daysBuilder.substring(0, daysBuilder.lastIndexOf(", ")));
            }
            return daysBuilder.toString();
        }
    }

    /**
     * Callbacks receive the item bound to the row at the time of the event.
     */
    public interface ItemListener {
        void onEnableSchedule(ScheduleItem item);

        void onOpenSchedule(ScheduleItem item);

        void onRemoveSchedule(ScheduleItem item);
    }

    public List<ScheduleItem> getItems() {
        // Returns the live backing list, so edits by the caller change what the adapter shows.
        return mValues;
    }

    /**
     * Removes one entry by list position and animates only that row. The position must point at an
     * entry, not at the footer.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Wrapper type for the footer row. It adds nothing beyond ViewHolder.
     */
    public class FooterViewHolder extends ScheduleAdapter.ViewHolder {

        public FooterViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Looks up the row's views once by id. A layout without those ids leaves the fields null, as
     * in the footer.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final SwitchCompat mEnabled;
        protected SwipeRevealLayout mSwipeRevealLayout;
        protected Button mDeleteButton;
        /**
         * Set on every bind. The click handlers read it at event time, so they act on the item
         * currently shown.
         */
        public ScheduleItem mItem;

        public ViewHolder(View v) {
            super(v);
            mView = v.findViewById(R.id.action_open_schedule);
            mName = v.findViewById(R.id.tv_schedule_name);
            mEnabled = v.findViewById(R.id.sc_schedule_enable);

            mSwipeRevealLayout = v.findViewById(R.id.container);

            mDeleteButton = v.findViewById(R.id.action_delete);
        }
    }
}
