/*
 * Displays one picture, whose URI comes from the launching intent's "photo" extra, in the
 * activity's image view. onCreate finishes at once when the extra is absent. Otherwise it builds
 * the ImageLoader options and hands the URI to the loader.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

/**
 * 功能描述：查看大图
 */
public class DisplayPictureActivity extends Activity{

    private String uri;
    private ImageView ivDisplayPicture;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Must run before displayImage, because options stays null until then. Images are cached in
     * memory and on disk and decoded as RGB_565, which uses two bytes per pixel instead of four
     * for ARGB_8888.
     */
    private void initImageLoader(){
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_picture);

        uri = getIntent().getStringExtra("photo");
        if (uri == null) {
            finish();
        } else {
            initImageLoader();
            new HeaderView(this, findViewById(R.id.id_header_title));
            ivDisplayPicture = (ImageView) findViewById(R.id.iv_display_picture);
            // An extra that is present but empty gives the loader nothing to fetch, so the
            // load-failed string is reported instead.
            if(!TextUtils.isEmpty(uri)){
                imageLoader.displayImage(uri, ivDisplayPicture, options);
            }else{
                T.showLong(this, R.string.load_picture_failed);
            }
        }
    };
}
