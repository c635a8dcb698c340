/*
 * Lists stored messages with a checkbox on each row so that the user can mark them for deletion.
 * There is a single view type: onCreateViewHolder always builds a DeleteItemViewHolder, and
 * onBindViewHolder casts to it and fills in content, title, formatted time and checked state. A
 * click on the checkbox writes its state back into the DeleteItem, so the caller finds the
 * selection by scanning items for isSelected(). formatTime shows an hour and minute for today's
 * timestamps and a month and day otherwise.
 */
package com.dorteto.minialimi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.model.DeleteItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeleteListAdapter extends RecyclerView.Adapter {
    private Context context;

    public HashMap<String, BitmapDrawable> drawableCache = new HashMap<>();
    public HashMap<String, BitmapDrawable> bitmapCache = new HashMap<>();
    public ArrayList<DeleteItem> items = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only source of holders for this adapter.
        bindDeleteItem((DeleteItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class DeleteItemViewHolder extends RecyclerView.ViewHolder {
        AppCompatCheckBox checkBox;
        TextView name;
        TextView message;
        TextView time;
        LinearLayout listLayout;

        public DeleteItemViewHolder(View view) {
            super(view);

            this.listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
            this.name = (TextView) view.findViewById(R.id.tv_text1);
            this.message = (TextView) view.findViewById(R.id.tv_text2);
            this.time = (TextView) view.findViewById(R.id.tv_time);
            this.checkBox = (AppCompatCheckBox) view.findViewById(R.id.chk_delete);
        }
    }

    public DeleteListAdapter(Context context) {
        this.context = context;
    }

    public DeleteItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.delete_activity_list_item, null);
        return new DeleteItemViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindDeleteItem(final DeleteItemViewHolder holder, final int position) {
        // An out-of-range position leaves the row's old contents in place instead of throwing.
        if (position >= 0 && items.size() > position) {

            final DeleteItem item = items.get(position);

            holder.message.setText(item.getContent());
            holder.time.setText(formatTime(item.getTime()));

            holder.name.setText(item.getTitle());

            // The checkbox is set from the model on each bind, so a recycled row shows this item's
            // state, not the previous one's.
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the new checkbox state in the item at the position captured when the
                    // row was bound.
                    items.get(position).setSelected(holder.checkBox.isChecked());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private String formatTime(long timestamp) {
        // A zero timestamp shows as an empty string.
        if (timestamp == 0L) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        Calendar todayCalendar = Calendar.getInstance();

        boolean isToday = false;
        // Adding 1 to both months does not change the comparison, so this checks for the same day,
        // month and year in the device time zone.
        if (day == todayCalendar.get(Calendar.DAY_OF_MONTH) &&
                month + 1 == todayCalendar.get(Calendar.MONTH) + 1 &&
                year == todayCalendar.get(Calendar.YEAR)) {
            isToday = true;
        }

        Date date = new Date(timestamp);
        SimpleDateFormat format;

        // For example, 14:05 today formats as "PM 02:05" with the US locale and uses the Korean
        // AM/PM marker when the device language is "ko"; 3 March of another day gives "03/03".
        if (isToday) {
            if (Locale.getDefault()
                    .getLanguage()
                    .equals("ko"))
                format = new SimpleDateFormat("a hh:mm", Locale.KOREA);
            else
                format = new SimpleDateFormat("a hh:mm", Locale.US);
        } else {
            format = new SimpleDateFormat("MM/dd", Locale.US);
        }

        return format.format(date);
    }

}
