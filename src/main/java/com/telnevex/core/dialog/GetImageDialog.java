/*
 * Lets the user get a picture from the camera or from storage, has it cropped to 3:4 at 300 by
 * 400, and hands the cropped file to a listener. The constructor builds a two-item dialog: item 0
 * starts a capture and item 1 starts a picker. The host activity must pass its own results to
 * onActivityResult. That method sends camera and storage results to the crop step and the crop
 * result to the listener. Both working files are fixed paths in external storage that every call
 * reuses, and onDestroy deletes them.
 */
package com.telnevex.core.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.dialog.AlertDialog;

import java.io.File;

public class GetImageDialog {

	private AlertDialog dialog;

	private Activity activity;
	/**
	 * Request codes must stay distinct so onActivityResult can route each result; a host request
	 * using 1, 2 or 3 would be misrouted here.
	 */
	private final int CHOOSE_FROM_STORAGE = 1;
	private final int ON_CROP_IMAGE = 2;
	private final int PICK_FROM_CAMERA = 3;

	public GetImageDialog(Activity activity) {
		String[] items = new String[] {
				RUtils.getRString("mjkf_capture_image_in_mobile") ,
				RUtils.getRString("mjkf_local_image_in_mobile")};
		
		this.activity = activity;
		dialog = AlertDialog.createBuilder(activity)
				.setTitle(RUtils.getRString("mjkf_choose_photo_type"))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cases follow the order of items: index 0 is capture, 1 is local image;
						// any other index does nothing.
						switch (which) {
						case 0:
							doTakePhotoAction();
							break;
						case 1:
							doChoosePhotoAction();
							break;
						}
					}
				}).create();
	}
	public interface OnPickImageListener {
		public void onPick(File file);
	}
	private OnPickImageListener listener;

	public void setOnPickImageListener(OnPickImageListener listener) {
		this.listener = listener;
	}

	public void show() {
		dialog.show();
	}
	
	public void cancel() {
		dialog.cancel();
	}

	/**
	 * 调用onActivityResult 否则不能获取选择图像
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are dropped, so the listener is called only after a successful crop.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_FROM_STORAGE:
				// The picker returns the image URI in data, while the camera result below uses the
				// fixed file it was told to write.
				doCropImage(data.getData());
				break;
			case ON_CROP_IMAGE: {
				// doCropImage deletes this file before cropping, so finding it here means the
				// current crop produced it.
				if (getOutputCropFile().exists()) {
					if (listener != null) {
						listener.onPick(getOutputCropFile());
					}
				} else {
					Toast.makeText(activity, RUtils.getRString("mjkf_crop_image_fail"), Toast.LENGTH_LONG).show();
				}
			}
				break;
			case PICK_FROM_CAMERA:
				doCropImage(Uri.fromFile(getOutputFile()));
				break;
			}

		}
	}

	// 拍摄图片
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes into the shared temp file, replacing any earlier capture.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputFile()));
		activity.startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	// 保存拍摄图片的路径
	private File getOutputFile() {
		return new File(Environment.getExternalStorageDirectory(), "output_temp_image.jpg");
	}

	// 保存裁剪图片的路径
	private File getOutputCropFile() {
		return new File(Environment.getExternalStorageDirectory(), "output_crop_image.jpg");
	}

	// 本地选择图片
	private void doChoosePhotoAction() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Tries a specific gallery component first, then any handler with the component cleared,
		// then a chooser.
		intent.setClassName("com.android.camera", "com.android.camera.GalleryPicker");
		try {
			activity.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
		} catch (ActivityNotFoundException e) {
			try {
				intent.setComponent(null);
				activity.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
			} catch (Exception ex) {
				activity.startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSE_FROM_STORAGE);
			}
		}
	}

	// 裁剪图片
	private void doCropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 4);
		// 300 by 400 keeps the 3:4 ratio set by aspectX and aspectY.
		int x = 300, y = 400;
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("noFaceDetection", false);
		getOutputCropFile().delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getOutputCropFile()));
		// Tries three known crop activities in turn, then a chooser over any handler once the
		// component is cleared.
		try {
			intent.setClassName("com.android.camera", "com.android.camera.CropImage");
			activity.startActivityForResult(intent, ON_CROP_IMAGE);
		} catch (ActivityNotFoundException e) {
			try {
				intent.setClassName("com.cooliris.media", "com.cooliris.media.CropImage");
				activity.startActivityForResult(intent, ON_CROP_IMAGE);
			} catch (ActivityNotFoundException e1) {
				try {
					intent.setClassName("com.android.gallery", "com.android.camera.CropImage");
					activity.startActivityForResult(intent, ON_CROP_IMAGE);
				} catch (ActivityNotFoundException erro) {
					intent.setComponent(null);
					activity.startActivityForResult(Intent.createChooser(intent, ""), ON_CROP_IMAGE);
				}
			}
		}
	}

	// 清除所有的图片文件
	public void onDestroy() {
		// Removes both working files; later captures and crops recreate them.
		getOutputFile().delete();
		getOutputCropFile().delete();
	}

	public boolean isShowing() {
	    return dialog != null && dialog.isShowing();
    }
}
