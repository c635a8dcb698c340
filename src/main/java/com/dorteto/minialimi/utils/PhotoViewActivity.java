/*
 * Shows the image file named by the "filepath" extra in a zoomable PhotoViewAttacher, or shows a
 * custom toast when there is no file.
 */
package com.dorteto.minialimi.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorteto.minialimi.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends Activity 
{
	PhotoViewAttacher photoViewAttacher;
	ImageView imageView;
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.photo);
    	imageView = (ImageView)findViewById(R.id.ivPhoto);
    	String filename = getIntent().getStringExtra("filepath");
        File filePath = new File(filename);
        // For a missing file, length() returns 0, so in practice the toast shows exactly when the
        // file does not exist.
        if(!filePath.exists() && filePath.length() <= 0)
        {
        	Toaster.showCustomToast(this, "이미지가 없습니다", Toast.LENGTH_SHORT);
        }
        else
        {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());
        	Drawable d = new BitmapDrawable(getResources(), bitmap);
        	imageView.setImageDrawable(d);
        	// update() runs after the drawable is set, so the attacher recomputes its scaling for
        	// the loaded bitmap.
        	photoViewAttacher = new PhotoViewAttacher(imageView);
	    	photoViewAttacher.update();
        }
    }
	
}
