/*
 * Shows a chat conversation in a RecyclerView with a separate row layout for each message kind.
 * The view type of each row comes from ChatMessage.getViewType(): 0 is a sent text, 1 a received
 * text, 2 a received image, 3 and 4 are the text and image forms of a received message drawn
 * without name and avatar, and any other value gives an ad row. onCreateViewHolder and
 * onBindViewHolder switch on that same value, so each cast in binding matches the holder created
 * for it. Avatars come from drawableCache, keyed by title plus package name. Images are loaded
 * through the Glide RequestManager passed in. The "textColor" preference selects a black or white
 * shadowed text style on every bind.
 */
package com.dorteto.minialimi.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.model.ChatMessage;
import com.dorteto.minialimi.utils.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The caller owns the contents of items and drawableCache and must notify the adapter after
 * changing them.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Keyed by message title concatenated with package name; a missing key yields a null drawable,
     * so the avatar is cleared.
     */
    public HashMap<String, Drawable> drawableCache = new HashMap<>();

    /**
     * Public and mutated directly by the caller; positions here are the positions the RecyclerView
     * asks about.
     */
    public ArrayList<ChatMessage> items = new ArrayList<>();

    private MiniApplication app;

    private SharedPreferences prefs;

    private int avatarWidth;
    private int avatarHeight;

    /**
     * Supplied by the constructor; a Glide RequestManager is normally tied to the lifecycle of the
     * screen that created it.
     */
    public RequestManager imageLoader;

    @Override
    public int getItemViewType(int position) {

        // Taking the type from the message keeps creation and binding on the same switch value for
        // each position.
        return items.get(position)
                .getViewType();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        // Each layout has to contain the view ids that its holder constructor looks up; otherwise
        // binding fails with a NullPointerException.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_item_send, null);
                holder = new TextMessageViewHolder(view);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_item_receive, null);
                holder = new TextMessageViewHolder(view);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_item_receive_img, null);
                holder = new ImageMessageViewHolder(view);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_item_receive_same, null);
                holder = new TextMessageViewHolder(view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.conversation_item_receive_img_same, null);
                holder = new ImageMessageViewHolder(view);
                break;

            // Any view type other than 0 to 4 falls here and gets the ad layout.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ad_layout, null);
                holder = new AdViewHolder(view);
                break;
        }

        return holder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage item = items.get(position);
        TextMessageViewHolder textViewHolder;
        AdViewHolder adViewHolder;
        ImageMessageViewHolder imageMsgViewHolder;

        // Each cast depends on item.getViewType() returning the same value that created this holder. A
        // mismatch throws ClassCastException.
        switch (item.getViewType()) {

            case 0:
            case 1:
                //textMsg
                textViewHolder = (TextMessageViewHolder) holder;

                textViewHolder.message.setText(item.getText());
                textViewHolder.time.setText(item.getTimeText());

                // With the same key rule as drawableCache, title "Kim" from package "a.b" looks up
                // "Kima.b".
                textViewHolder.avatar.setImageDrawable(drawableCache.get(item.getTitle() + item.getPackageName()));
                textViewHolder.name.setText(item.getTitle());

                // The preference defaults to 1, so the white style is used unless "textColor" is
                // exactly 0.
                if (prefs.getInt("textColor", 1) == 0) {
                    // The one-argument setTextAppearance exists only from API 23 (M), so older
                    // devices use the Context overload.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textViewHolder.name.setTextAppearance(context, R.style.ShadowTextBlack);
                        textViewHolder.time.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        textViewHolder.name.setTextAppearance(R.style.ShadowTextBlack);
                        textViewHolder.time.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textViewHolder.name.setTextAppearance(context, R.style.ShadowTextWhite);
                        textViewHolder.time.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        textViewHolder.name.setTextAppearance(R.style.ShadowTextWhite);
                        textViewHolder.time.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }

                break;

            case 2:
                //imageMsg
                imageMsgViewHolder = (ImageMessageViewHolder) holder;
                // into() on a recycled ImageView replaces any Glide load still pending for that
                // view.
                imageLoader.load(item.getImagePath())
                        .placeholder(0)
                        .into(imageMsgViewHolder.image);


                imageMsgViewHolder.time.setText(item.getTimeText());

                imageMsgViewHolder.avatar.setImageDrawable(drawableCache.get(item.getTitle() + item.getPackageName()));
                imageMsgViewHolder.name.setText(item.getTitle());

                if (prefs.getInt("textColor", 1) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imageMsgViewHolder.name.setTextAppearance(context, R.style.ShadowTextBlack);
                        imageMsgViewHolder.time.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        imageMsgViewHolder.name.setTextAppearance(R.style.ShadowTextBlack);
                        imageMsgViewHolder.time.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imageMsgViewHolder.name.setTextAppearance(context, R.style.ShadowTextWhite);
                        imageMsgViewHolder.time.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        imageMsgViewHolder.name.setTextAppearance(R.style.ShadowTextWhite);
                        imageMsgViewHolder.time.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }

                break;

            case 3:
                //textMsg_same
                textViewHolder = (TextMessageViewHolder) holder;

                // RecyclerView reuses holders only within a view type, so hiding these views on
                // type 3 holders never leaks into rows of type 0 or 1.
                textViewHolder.name.setVisibility(View.GONE);
                textViewHolder.avatar.setVisibility(View.GONE);

                textViewHolder.message.setText(item.getText());
                textViewHolder.time.setText(item.getTimeText());

                // Only the time is styled because the name is hidden for this type.
                if (prefs.getInt("textColor", 1) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textViewHolder.time.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        textViewHolder.time.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        textViewHolder.time.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        textViewHolder.time.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }

                break;

            case 4:
                //imageMsg_same
                imageMsgViewHolder = (ImageMessageViewHolder) holder;
                imageLoader.load(item.getImagePath())
                        .placeholder(0)
                        .into(imageMsgViewHolder.image);

                imageMsgViewHolder.time.setText(item.getTimeText());

                imageMsgViewHolder.avatar.setImageDrawable(drawableCache.get(item.getTitle() + item.getPackageName()));
                imageMsgViewHolder.name.setText(item.getTitle());

                if (prefs.getInt("textColor", 1) == 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imageMsgViewHolder.name.setTextAppearance(context, R.style.ShadowTextBlack);
                        imageMsgViewHolder.time.setTextAppearance(context, R.style.ShadowTextBlack);
                    } else {
                        imageMsgViewHolder.name.setTextAppearance(R.style.ShadowTextBlack);
                        imageMsgViewHolder.time.setTextAppearance(R.style.ShadowTextBlack);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        imageMsgViewHolder.name.setTextAppearance(context, R.style.ShadowTextWhite);
                        imageMsgViewHolder.time.setTextAppearance(context, R.style.ShadowTextWhite);
                    } else {
                        imageMsgViewHolder.name.setTextAppearance(R.style.ShadowTextWhite);
                        imageMsgViewHolder.time.setTextAppearance(R.style.ShadowTextWhite);
                    }
                }
                // Name and avatar are filled above but hidden here, so this type shows only the
                // image and time.
                imageMsgViewHolder.name.setVisibility(View.GONE);
                imageMsgViewHolder.avatar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Used for view types 0, 1 and 3, so all three layouts share these view ids.
     */
    protected class TextMessageViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        LinearLayout listLayout;

        public TextMessageViewHolder(View view) {
            super(view);

            this.listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
            this.avatar = (CircleImageView) view.findViewById(R.id.iv_image2);
            this.name = (TextView) view.findViewById(R.id.tv_text1);
            this.message = (TextView) view.findViewById(R.id.tv_text2);
            this.time = (TextView) view.findViewById(R.id.tv_time);
        }
    }

    /**
     * Used for view types 2 and 4.
     */
    protected class ImageMessageViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView time;
        LinearLayout listLayout;
        ImageView image;

        public ImageMessageViewHolder(View view) {
            super(view);

            this.listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
            this.avatar = (CircleImageView) view.findViewById(R.id.iv_image2);
            this.name = (TextView) view.findViewById(R.id.tv_text1);
            this.image = (ImageView) view.findViewById(R.id.ivReceive);
            this.time = (TextView) view.findViewById(R.id.tv_time);
        }
    }

    /**
     * Used for every view type other than 0 to 4.
     */
    protected class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;

        public AdViewHolder(View view) {
            super(view);

            adContainer = (FrameLayout) view.findViewById(R.id.ad_native_banner_layout);
        }
    }

    public ConversationAdapter(Context context, MiniApplication app, RequestManager imageLoader) {
        this.context = context;
        this.app = app;
        // Preferences are read again on each bind, so a changed "textColor" shows on rows bound
        // afterwards.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // 150 dp is converted to pixels through the application's display metrics.
        this.avatarWidth = this.app.dpToPx(150);
        this.avatarHeight = this.app.dpToPx(150);
        this.imageLoader = imageLoader;
    }
}
