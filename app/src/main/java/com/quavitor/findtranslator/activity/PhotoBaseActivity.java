/*
 * Serves as a base for screens that let the user pick a picture for an avatar. showPhotoDialog
 * starts either a gallery pick or a camera capture that writes to tempFile. A subclass can then
 * pass the image's Uri to crop, which asks for a 200 by 200 square bitmap. The results come back
 * through onActivityResult under the three request codes, which tell the gallery, camera and crop
 * results apart. tempFile is set in onCreate and must exist before the dialog is shown.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.Setting;

import java.io.File;

/**
 * 取图界面的基类：从相册（13）或相机（14）取图，再裁剪成正方形（15，Bitmap 在 "data" 中返回）
 */
public class PhotoBaseActivity extends Activity {
    protected static final int REQUEST_GALLERY = 13;
    protected static final int REQUEST_CAMERA = 14;
    protected static final int REQUEST_CROP = 15;
    /**
     * Width and height of the cropped output in pixels; with the 1:1 aspect the result is 200 by
     * 200.
     */
    private static final int CROP_SIZE = 200;

    /** 相机拍照的输出文件，在 onCreate 中设定，界面重建后仍可读取 */
    protected File tempFile;
    /** 上传头像时使用的文件名，由子类设定 */
    protected String avatarName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the directory and any missing parents before building the file path, so the
        // camera app has a place to write.
        File dir = new File(Setting.PROJECT_SD_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Every capture uses the same file name, so each new photo overwrites the previous one.
        tempFile = new File(dir, Setting.FACE_IMAGE_FILE);
    }

    /**
     * 选择从相册或相机取图。调用方都传 0（头像），取图方式与 type 无关。
     */
    protected void showPhotoDialog(int type) {
        String[] items = new String[] {
                getString(R.string.photo_from_gallery), getString(R.string.photo_from_camera)
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.photo_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the gallery entry and item 1 the camera, matching the order of
                        // the items array above.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, REQUEST_GALLERY);
                        } else {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full image to tempFile, so on REQUEST_CAMERA
                            // the picture is read from that file rather than from the returned
                            // Intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                            startActivityForResult(intent, REQUEST_CAMERA);
                        }
                    }
                }).show();
    }

    /**
     * 裁剪图片，宽高 1:1，结果以 Bitmap 放在返回 Intent 的 "data" 中
     */
    protected void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX and aspectY of 1 and 1 keep the crop box square, so the 200 by 200 output is not
        // stretched.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CROP);
    }
}
