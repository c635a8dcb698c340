// Stand-in for the TedBottomPicker image picker library (not served): a dialog listing the device's images.
package gun0912.tedbottompicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the newest images of the device's MediaStore in a grid, optionally after a tile that opens
 * the system gallery; the picked image's Uri goes to the {@link OnImageSelectedListener} and the
 * dialog closes. No camera tile is offered.
 */
public class TedBottomPicker extends DialogFragment {
    private static final int MAX_IMAGES = 100;
    private static final int REQUEST_GALLERY = 1;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public static class Builder {
        private final Context context;
        private boolean showCamera;
        private boolean showGallery;
        private OnImageSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Whether to offer a camera tile (the stand-in has none). */
        public Builder b(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        /** Whether to offer a tile that opens the system gallery. */
        public Builder a(boolean showGallery) {
            this.showGallery = showGallery;
            return this;
        }

        public Builder a(OnImageSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Makes the picker. */
        public TedBottomPicker a() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.showGallery = showGallery;
            picker.listener = listener;
            return picker;
        }
    }

    private boolean showGallery;
    private OnImageSelectedListener listener;

    /** Shows the picker. */
    public void a(FragmentManager fragmentManager) {
        show(fragmentManager, "TedBottomPicker");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is a plain dialog from DialogFragment, not the bottom sheet that TedBottomPicker
        // slides up from the screen's edge.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (listener == null) {
            // Rebuilt by the system without its listener: nothing to hand a pick to.
            dismissAllowingStateLoss();
            return dialog;
        }
        final Context context = getActivity();
        final List<Uri> images = queryImages(context);
        final float density = context.getResources().getDisplayMetrics().density;
        final int first = showGallery ? 1 : 0;

        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setBackgroundColor(Color.WHITE);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return first + images.size();
            }

            @Override
            public Object getItem(int position) {
                return position < first ? null : images.get(position - first);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int size = (int) (110 * density);
                if (position < first) {
                    TextView tile = new TextView(context);
                    tile.setText("갤러리");
                    tile.setGravity(Gravity.CENTER);
                    tile.setTextColor(Color.WHITE);
                    tile.setBackgroundColor(Color.DKGRAY);
                    tile.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                    return tile;
                }
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(TedBottomPicker.this).load(images.get(position - first)).centerCrop().into(image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < first) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            REQUEST_GALLERY);
                } else {
                    pick(images.get(position - first));
                }
            }
        });
        dialog.setContentView(grid);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            pick(data.getData());
        }
    }

    private void pick(Uri uri) {
        dismissAllowingStateLoss();
        listener.onImageSelected(uri);
    }

    /** The newest images first; none when the store cannot be read (e.g. no permission). */
    private static List<Uri> queryImages(Context context) {
        List<Uri> images = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID }, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext() && images.size() < MAX_IMAGES) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        } catch (SecurityException e) {
            // Without read permission the grid shows only the gallery tile.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }
}
