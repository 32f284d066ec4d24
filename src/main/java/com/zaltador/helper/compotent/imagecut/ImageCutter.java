package com.zaltador.helper.compotent.imagecut;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * [图片选取] Lets the user pick a photo of the gallery. The result comes back to the activity's
 * onActivityResult with request code REQUEST_PICK_PHOTO (0) and the image's content Uri as
 * data.getData().
 */
public class ImageCutter {

	public static final int REQUEST_PICK_PHOTO = 0;

	public static void pickPhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
	}

}
