/*
 * Binds one conversation row per ConversationItem: the new-message badge, the last message and its
 * time, the avatar and app icon from two caches, the number of distinct titles in the
 * conversation's group, and the blocked state. pendingAnimation is a one-shot flag set by the
 * caller. The next bind of position 0 consumes it by animating the badge and refreshing the item's
 * title count from MessageStore, which must already be initialized. formatTime shows an hour and
 * minute for today's timestamps and a month and day otherwise.
 */
package com.dorteto.minialimi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.ConversationItem;
import com.dorteto.minialimi.utils.CircleImageView;
import com.easyandroidanimations.library.g;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Backs the conversation list. drawableCache is keyed by sender key plus app key, and appIconCache
 * by app key alone.
 */
public class MainListAdapter extends RecyclerView.Adapter {

    private Context context;

    public HashMap<String, Drawable> drawableCache = new HashMap<>();
    public HashMap<String, Drawable> appIconCache = new HashMap<>();
    public ArrayList<ConversationItem> items = new ArrayList<>();

    /**
     * Cleared by the first bind of position 0, so at most one animation and count refresh happens
     * per setting of the flag.
     */
    public boolean pendingAnimation = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder creates every holder of this adapter.
        bindItem((MainItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class MainItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        CircleImageView appIcon;
        TextView name;
        TextView message;
        TextView time;
        TextView newBadge;
        TextView receiveStatus;
        TextView countText;
        LinearLayout countLayout;
        View alarmButton;
        LinearLayout listLayout;

        public MainItemViewHolder(View view) {
            super(view);

            this.listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
            this.avatar = (CircleImageView) view.findViewById(R.id.iv_image2);
            this.appIcon = (CircleImageView) view.findViewById(R.id.iv_image1);
            this.name = (TextView) view.findViewById(R.id.tv_text1);
            this.message = (TextView) view.findViewById(R.id.tv_text2);
            this.time = (TextView) view.findViewById(R.id.tv_time);
            this.newBadge = (TextView) view.findViewById(R.id.tv_new);
            this.receiveStatus = (TextView) view.findViewById(R.id.tv_receive);
            this.countText = (TextView) view.findViewById(R.id.tv_count);
            this.countLayout = (LinearLayout) view.findViewById(R.id.layout_count);
            this.alarmButton = view.findViewById(R.id.bt_alarm);
        }
    }

    public MainListAdapter(Context context) {
        this.context = context;
    }

    public MainItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.main_activity_list_item, null);
        return new MainItemViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindItem(final MainItemViewHolder holder, final int position) {
        // An out-of-range position leaves the row unchanged.
        if (position >= 0 && items.size() > position) {

            final ConversationItem item = items.get(position);

            // The visibility set here is overwritten below by the getNewCount() check, which ends
            // as VISIBLE or INVISIBLE.
            if (item.hasNew()) {
                holder.newBadge.setVisibility(View.VISIBLE);
                holder.newBadge.setText("" + item.getNewCount());
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }

            holder.message.setText(item.getMessage());
            holder.time.setText(formatTime(item.getTime()));


            // drawableCache uses sender key plus app key, for example "kim" + "chat" gives
            // "kimchat"; a missing entry clears the image.
            Drawable drawable = drawableCache.get(item.getSenderKey() + item.getAppKey());
            Drawable appIcon = appIconCache.get(item.getAppKey());

            holder.avatar.setImageDrawable(drawable);
            holder.appIcon.setImageDrawable(appIcon);

            if (item.getNewCount() > 0) {
                holder.newBadge.setVisibility(View.VISIBLE);
                holder.newBadge.setText("" + item.getNewCount());

                // Only the top row reacts, and the flag is cleared at once so that later binds of
                // position 0 do not repeat the animation or the database query.
                if (position == 0 && pendingAnimation) {
                    new g(holder.newBadge).a();
                    pendingAnimation = false;
                    // formatCount returns "" when the count is zero or less, which is parsed as 0;
                    // a count of 3 gives "3" and then 3.
                    String countStr = formatCount(item.getGroupId());
                    item.setTitleCount(Integer.parseInt(countStr
                            .equals("") ? "0" : countStr));
                }

                int count = item.getTitleCount();
                // A count of 1 or less hides the count box, so it appears only when the group has
                // two or more distinct titles.
                if (count > 1) {
                    holder.countText.setText(count + "");
                    holder.countLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.countLayout.setVisibility(View.GONE);
                }

            } else {
                if (position == 0 && pendingAnimation) {
                    new g(holder.newBadge).a();
                    pendingAnimation = false;

                    String countStr = formatCount(item.getGroupId());
                    item.setTitleCount(Integer.parseInt(countStr.equals("") ? "0" : countStr));
                }
                // INVISIBLE keeps the badge's space in the layout, unlike the GONE used at the top
                // of bindItem.
                holder.newBadge.setVisibility(View.INVISIBLE);

                int count = item.getTitleCount();
                if (count > 1) {
                    holder.countText.setText(count + "");
                    holder.countLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.countLayout.setVisibility(View.GONE);
                }
            }

            // Both branches set the icon, status text and message colour, so a recycled row never
            // keeps the red text of a blocked item.
            if (item.isBlocked()) {
                holder.alarmButton
                        .setBackgroundResource(R.drawable.icon2);
                holder.receiveStatus.setText(R.string.receive_off);
                // A blocked item's message is shown with a notice line before it.
                holder.message.setText("[수신거부중]오른쪽 아이콘 클릭 시 수신됩니다\n" +
                        item.getMessage());
                holder.message.setTextColor(Color.parseColor("#FF1111"));

            } else {
                holder.alarmButton
                        .setBackgroundResource(R.drawable.icon3);
                holder.receiveStatus.setText(R.string.receive_on);
                holder.message.setTextColor(Color.parseColor("#6c6c6c"));
            }


            holder.name.setText(item.getTitle());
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
        // This checks for the same day, month and year in the device time zone; the +1 on both
        // sides does not change the result.
        if (day == todayCalendar.get(Calendar.DAY_OF_MONTH) &&
                month + 1 == todayCalendar.get(Calendar.MONTH) + 1 &&
                year == todayCalendar.get(Calendar.YEAR)) {
            isToday = true;
        }

        Date date = new Date(timestamp);
        SimpleDateFormat format;

        // For example, 09:30 today gives "AM 09:30" with the US locale, and a date on another day
        // such as 25 December gives "12/25".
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

    private String formatCount(int groupId) {
        String countStr;
        // Requires MessageStore.init to have run, which MiniApplication.onCreate does; the query
        // is made each time a pending animation is consumed.
        int count = MessageStore.getInstance().countDistinctTitles(groupId);
        if (count <= 0) {
            countStr = "";
        } else {
            countStr = count + "";
        }
        return countStr;
    }

}
