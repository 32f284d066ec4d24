/*
 * Passes a loaded bitmap through FileUtil.cropAvatar and then through ImageUtil's getCroppedBitmap
 * with arguments 2 and -1, and sets the result on the target view.
 */
package com.zaldalix.xiliuji.ui.tools;

import android.graphics.Bitmap;

import com.zaltador.android.tools.system.ImageUtil;
import com.zaldalix.xiliuji.processor.FileUtil;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class CircleImageDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Each step takes the previous step's output, and only the final bitmap reaches the view.
        bitmap = FileUtil.cropAvatar(bitmap);
        bitmap = ImageUtil.getInstance().getCroppedBitmap(bitmap, 2, -1);
        imageAware.setImageBitmap(bitmap);
    }
}
