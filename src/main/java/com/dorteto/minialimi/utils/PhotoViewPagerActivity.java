/*
 * Pages through images whose paths come from the "filepath" string-array extra, opening at the
 * "position" extra, which defaults to 0. The adapter builds each page on demand as a PhotoView
 * that Glide fills from the path. It removes the page when the pager destroys it. The page view
 * itself is the adapter's key object, which ties instantiateItem, destroyItem and isViewFromObject
 * together.
 */
package com.dorteto.minialimi.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dorteto.minialimi.R;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewPagerActivity extends Activity {

    private String[] imagePaths;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_pager);

        imagePaths = getIntent().getStringArrayExtra("filepath");
        int position = getIntent().getIntExtra("position", 0);

        HackyViewPager viewPager = (HackyViewPager) this.findViewById(R.id.view_pager);
        setContentView(viewPager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(position);
    }

    class PhotoPagerAdapter extends PagerAdapter {

        // Creates the page at the given position.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        // Number of pages.
        @Override
        public int getCount() {
            // Page count follows the length of the array, so the positions range from 0 to length
            // minus 1.
            return imagePaths.length;
        }

        public View createPage(ViewGroup parent, int position) {

            PhotoView photoView = new PhotoView(parent.getContext());

            Glide.with(PhotoViewPagerActivity.this)
                    .load(imagePaths[position]).placeholder(0).into(photoView);

            // Now just add PhotoView to ViewPager and return it
            parent.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Returning the view itself is what lets isViewFromObject match by identity and lets
            // destroyItem cast the key back to a View.
            return photoView;
        }

        // Removes the page view from the container.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the PhotoView returned by createPage, already a child of this
            // container.
            container.removeView((View) object);
        }

        // Whether the view belongs to the given page object.
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }
}
