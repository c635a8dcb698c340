/*
 * Shows notification items in a RecyclerView as one of two row kinds: text rows with a message
 * bubble, and image rows with a picture. The kind is picked from each item's view type.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it with the badge,
 * app icon, title, text or image, time and large icon. App icons come from the PackageManager and
 * are cached in appIcons across binds. Received images are loaded through the Glide RequestManager
 * passed in. Background and text-shadow styles are read from default SharedPreferences on every
 * bind, so a changed preference shows on the next bind of each row.
 */
package com.dorteto.minialimi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.notiservice.NotificationItem;
import com.dorteto.minialimi.utils.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only for the pre-M two-argument setTextAppearance calls.
     */
    private Context context;
    private MiniApplication app;
    /**
     * Read in every bind for the keys "transparent", "color" and "textColor"; nothing is cached
     * from them.
     */
    private SharedPreferences prefs;
    private int iconSize;
    
    /**
     * Public and read directly by getItemCount and binding, so the index of an item here is its
     * row position.
     */
    public ArrayList<NotificationItem> items = new ArrayList<>();
    // App icons cached by package name
    public HashMap<String, Drawable> appIcons = new HashMap<>();

    /**
     * Supplied by the caller and used only for image rows.
     */
    private RequestManager requestManager;

    public NotificationAdapter(Context context, MiniApplication app, RequestManager requestManagerForImage) {
        this.context = context;
        this.app = app;
        // The default preferences file of the application context, the same file any other
        // component's default preferences resolve to.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.iconSize = app.dpToPx(100);
        this.requestManager = requestManagerForImage;    }

    // 0: text notification, anything else: image notification
    @Override
    public int getItemViewType(int position) {
        // This must agree with the getViewType()==0 test in onBindViewHolder. If they differ, the
        // holder cast there throws ClassCastException.
        return items.get(position).getViewType();
    }

    /**
     * A viewType of 0 gets the text layout. Every other value gets the image layout, which matches
     * the getViewType()==0 test in onBindViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, null);
            holder = new TextViewHolder(itemView);
        }else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_img_item, null);
            holder = new ImageViewHolder(itemView);
        }
        return holder;
    }

    /**
     * The TargetApi annotation only silences lint. The SDK_INT checks inside are what keep older
     * devices off newer APIs.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        NotificationItem item = items.get(position);
        if(item.getViewType()==0) {
            TextViewHolder holder = (TextViewHolder) vh;

            // Visibility is set in both branches because holders are recycled. Setting it only
            // when unread would leave a badge from an earlier row showing.
            if (true == item.isUnread()) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }

            // The cache key is the item's package name, and the same string is looked up as a
            // package. A failed lookup is only logged and nothing is cached, so the lookup is tried
            // again on every bind of that item; until then a recycled row shows no app icon.
            if (appIcons.get(item.getPackageName()) == null) {
                holder.appIconView.setImageDrawable(null);
                // getApplicationIcon throws NameNotFoundException when no package has that name,
                // and the broad catch below absorbs it.
                PackageManager pm = app.getPackageManager();
                try {
                    Drawable icon = pm.getApplicationIcon(item.getPackageName());
                    if (icon != null) {
                        appIcons.put(item.getPackageName(), icon);
                        holder.appIconView.setImageDrawable(icon);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.appIconView.setImageDrawable(appIcons.get(item.getPackageName()));
            }

            // On N and above, a group name that is null, the literal "null", or equal to the title
            // is dropped, and only the title is shown. Otherwise the title is
            // "title-group", for example "Kim-Team". In that branch getTitle() must not be
            // null, or equals throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && (items.get(position).getGroupName() == null || "null".equals(item.getGroupName()) || items.get(position).getTitle().equals(item.getGroupName()))) {
                // Below N this branch is never taken, so a null group is joined as text. A title
                // "Kim" with no group shows "Kim-null".
                holder.titleView.setText(item.getTitle());
            } else {
                holder.titleView.setText(item.getTitle() + "-" + item.getGroupName());
            }

            // The message is set without a null check; TextView shows an empty line for null.
            holder.messageView.setText(item.getMessage());
            holder.timeView.setText(item.getTimeText());

            // The tag holds the position as it was at this bind. If the list changes without a
            // rebind, the tag is stale.
            holder.largeIconView.setTag(position);

            // Falls back to the item's app icon. If that is null too, the view is cleared, which
            // also wipes the previous row's icon.
            if (item.getLargeIcon() != null) {
                holder.largeIconView.setImageDrawable(item.getLargeIcon());
            } else {
                holder.largeIconView.setImageDrawable(item.getAppIcon());
            }
            // When "transparent" is false or unset, the row uses the stored "color" int, or the
            // colour parsed from the hex default. The message gets the bubble drawable.
            if (!prefs.getBoolean("transparent", false)) {
                holder.listLayout.setBackgroundColor(prefs.getInt("color", Color.parseColor("#656D78")));
                holder.messageView.setBackgroundResource(R.drawable.bubble_1);
            } else {
                holder.listLayout.setBackgroundColor(Color.TRANSPARENT);
                holder.messageView.setBackgroundResource(R.drawable.background_transparent);
            }
            // Only a stored 0 selects the black shadow style. The default 1, and any other value
            // such as 2, selects the white one.
            if (prefs.getInt("textColor", 1) == 0) {
                // setTextAppearance(int) exists only from API 23, so older devices use the
                // deprecated form that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.titleView.setTextAppearance(context, R.style.ShadowTextBlack);
                    holder.timeView.setTextAppearance(context, R.style.ShadowTextBlack);
                } else {
                    holder.titleView.setTextAppearance(R.style.ShadowTextBlack);
                    holder.timeView.setTextAppearance(R.style.ShadowTextBlack);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.titleView.setTextAppearance(context, R.style.ShadowTextWhite);
                    holder.timeView.setTextAppearance(context, R.style.ShadowTextWhite);
                } else {
                    holder.titleView.setTextAppearance(R.style.ShadowTextWhite);
                    holder.timeView.setTextAppearance(R.style.ShadowTextWhite);
                }
            }
        }else{
            // The image-row path repeats the badge, icon, title, time and style steps of the text
            // branch against ImageViewHolder's views. There is no message view, so there is no
            // bubble step.
            ImageViewHolder holder = (ImageViewHolder) vh;

            if(true == item.isUnread())
            {
                holder.newBadge.setVisibility(View.VISIBLE);
            }else{
                holder.newBadge.setVisibility(View.GONE);
            }

            // Shares the appIcons cache with text rows, so an icon fetched for either row kind
            // serves both.
            if (appIcons.get(item.getPackageName()) == null)
            {
                holder.appIconView.setImageDrawable(null);
                PackageManager pm = app.getPackageManager();
                try {
                    Drawable icon = pm.getApplicationIcon(item.getPackageName());
                    if (icon != null) {
                        appIcons.put(item.getPackageName(), icon);
                        holder.appIconView.setImageDrawable(icon);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }else{
                holder.appIconView.setImageDrawable(appIcons.get(item.getPackageName()));
            }

            // Same title rule as text rows: from N on, a missing, "null" or title-equal group
            // shows the title alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && (items.get(position).getGroupName() == null || "null".equals(item.getGroupName()) || items.get(position).getTitle().equals(item.getGroupName()))) {
                holder.titleView.setText(item.getTitle());
            } else {
                holder.titleView.setText(item.getTitle() + "-" + item.getGroupName());
            }


            // The image source is item.getImagePath(). No drawable held by the item is used for this
            // view.
            requestManager.load(item.getImagePath()).thumbnail(0.1f).placeholder(0).into(holder.receivedImageView);

            // Image rows have no message view, so the item's message text is not shown.
            holder.timeView.setText(item.getTimeText());

            holder.largeIconView.setTag(position);

            if(item.getLargeIcon() != null)
            {
                holder.largeIconView.setImageDrawable(item.getLargeIcon());
            }else{
                holder.largeIconView.setImageDrawable(item.getAppIcon());
            }

            // Only the row background follows the "transparent" preference here; there is no
            // bubble to swap.
            if (!prefs.getBoolean("transparent", false)) {
                holder.listLayout.setBackgroundColor(prefs.getInt("color", Color.parseColor("#656D78")));
            } else {
                holder.listLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Same textColor rule as the text branch, applied to title and time only.
            if(prefs.getInt("textColor", 1) == 0)
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    holder.titleView.setTextAppearance(context, R.style.ShadowTextBlack);
                    holder.timeView.setTextAppearance(context, R.style.ShadowTextBlack);
                }else{
                    holder.titleView.setTextAppearance(R.style.ShadowTextBlack);
                    holder.timeView.setTextAppearance(R.style.ShadowTextBlack);
                }
            }else{
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    holder.titleView.setTextAppearance(context, R.style.ShadowTextWhite);
                    holder.timeView.setTextAppearance(context, R.style.ShadowTextWhite);
                }else{
                    holder.titleView.setTextAppearance(R.style.ShadowTextWhite);
                    holder.timeView.setTextAppearance(R.style.ShadowTextWhite);
                }
            }
        }
    }

    /**
     * Reads the live list size, so adding or removing items changes the count at once, before any
     * notify call.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up every child view once per inflated text row, so binding does no findViewById work.
     * The ids match those in ImageViewHolder except the message view.
     */
    protected class TextViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout listLayout;
        public CircleImageView largeIconView;
        public ImageView appIconView;
        public TextView titleView;
        public TextView messageView;
        public TextView timeView;
        public TextView newBadge;
        public LinearLayout rowBackground;

        public TextViewHolder(View itemView) {
            super(itemView);

            // findViewById returns null if notification_list_item lacks an id, and the first bind
            // that uses that field would then throw.
            listLayout = itemView.findViewById(R.id.list_layout);
            rowBackground = itemView.findViewById(R.id.rowBG);
            largeIconView = itemView.findViewById(R.id.iv_image2);
            appIconView = itemView.findViewById(R.id.tv_app);
            titleView = itemView.findViewById(R.id.tv_text1);
            messageView = itemView.findViewById(R.id.tv_text2);
            timeView = itemView.findViewById(R.id.tv_time);
            newBadge = itemView.findViewById(R.id.tv_new);
        }

    }

    /**
     * Holder for image rows. It uses the same ids as TextViewHolder, except iv_receive takes the
     * place of the tv_text2 message view.
     */
    protected class ImageViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout listLayout;
        public CircleImageView largeIconView;
        public ImageView appIconView;
        public TextView titleView;
        public ImageView receivedImageView;
        public TextView timeView;
        public TextView newBadge;
        public LinearLayout rowBackground;

        public ImageViewHolder(View itemView) {
            super(itemView);

            listLayout = itemView.findViewById(R.id.list_layout);
            rowBackground = itemView.findViewById(R.id.rowBG);
            largeIconView = itemView.findViewById(R.id.iv_image2);
            appIconView = itemView.findViewById(R.id.tv_app);
            titleView = itemView.findViewById(R.id.tv_text1);
            // The target of the Glide load in onBindViewHolder. into() on the same view replaces
            // that view's earlier request when the row is rebound.
            receivedImageView = itemView.findViewById(R.id.iv_receive);
            timeView = itemView.findViewById(R.id.tv_time);
            newBadge = itemView.findViewById(R.id.tv_new);
        }
    }

}
