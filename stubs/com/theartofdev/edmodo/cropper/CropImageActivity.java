// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper): decodes
// the picture of its Intent's data Uri (content: or file:, through the ContentResolver) and shows
// it centre-cropped to the requested aspect ratio. OK (android.R.id.button1) writes the crop as a
// JPEG file in the cache dir and returns its file: Uri; Cancel (android.R.id.button2) returns
// RESULT_CANCELED. A picture that cannot be read or written returns
// CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error. Its views are built in code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The crop is fixed here: the centred area is chosen once and the user cannot move or
            // resize it, unlike the library's CropImageActivity, which shows a crop window the
            // user adjusts before saving.
            cropped = centreCrop(decode(getIntent().getData()),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));
        } catch (IOException e) {
            finishWithError(e);
            return;
        }

        ImageView preview = new ImageView(this);
        preview.setId(android.R.id.icon);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // OK and Cancel are plain buttons under the preview, whereas the library's screen puts its
        // crop action in the action bar and also lets the user rotate or flip the picture, which
        // this stub cannot do.
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCrop();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Bitmap decode(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("No picture could be decoded from " + uri);
        }
        return bitmap;
    }

    /** The largest centred part of the picture with the ratio x:y; the whole picture if none is set. */
    private static Bitmap centreCrop(Bitmap bitmap, int x, int y) {
        if (x == 0 || y == 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * y > (long) height * x) {
            cropWidth = (int) ((long) height * x / y);
        } else {
            cropHeight = (int) ((long) width * y / x);
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    private void saveCrop() {
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
