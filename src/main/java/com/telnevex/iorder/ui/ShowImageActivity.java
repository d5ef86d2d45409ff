/*
 * Shows a dish image full screen with pinch zoom and lets operators who hold the "XTSZ_Foods"
 * permission replace it. The image comes either from DishImageHandler by dish number or from a
 * Bitmap handed over in a static field by the bitmap overload of into. An upload starts from the
 * button, or on its own 500 ms after the first resume when the screen was opened through upload().
 * On Weipos devices a popup offers gallery or camera, and on other devices the ImagePicker grid
 * opens with its camera option. UploadTask then Base64-encodes the chosen file, sends it, and
 * reloads the image when the server reports success.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import cn.weipass.pos.sdk.Photograph;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.Base64;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.expimg.ExpImageCallBack;
import com.telnevex.iorder.ui.expimg.ExpImageTouchListener;
import com.telnevex.iorder.ui.expimg.ExpImageView;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.OperatorPermissionHandler;
import com.telnevex.iorder.utils.DishImageSynUtils;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.UtilPackage;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShowImageActivity extends ExActivity implements View.OnClickListener {
	/**
	 * Static so that the bitmap overload of into can pass a Bitmap without putting it in the
	 * intent. loadImage shows it when no dish number was given, and onDestroy clears it.
	 */
	private static Bitmap mShowBitmap;
	private Holder mHolder;
	private String mDishNO;
	/**
	 * Set from the "uploadImage" extra; when it is true, onResumeFirst opens the upload flow by
	 * itself.
	 */
	private boolean upLoad = false;

	public static void into(Activity context, String dishNO, String orientation) {
		Intent intent = new Intent();
		intent.putExtra("dishNO", dishNO);
		intent.putExtra("orientation", orientation);
		intent.setClass(context, ShowImageActivity.class);
		context.startActivity(intent);
		ActivityAnimationSwitcherUtils.startZoom(context);
	}

	public static void upload(ExActivity context, String dishNo, String orientation) {
		Intent intent = new Intent();
		intent.putExtra("dishNO", dishNo);
		intent.putExtra("orientation", orientation);
		intent.putExtra("uploadImage", true);
		intent.setClass(context, ShowImageActivity.class);
		context.startActivity(intent);
		ActivityAnimationSwitcherUtils.startZoom(context);
	}

	/**
	 * Stores the bitmap before starting and sets no "dishNO" extra, so loadImage falls back to the
	 * static bitmap.
	 */
	public static void into(Activity context, Bitmap bitmap, String orientation) {
		Intent intent = new Intent();
		mShowBitmap = bitmap;
		intent.putExtra("orientation", orientation);
		intent.setClass(context, ShowImageActivity.class);
		context.startActivity(intent);
		ActivityAnimationSwitcherUtils.startZoom(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// On isCpff builds the screen is always landscape and translucent fullscreen, and the
		// extra is ignored. Otherwise only "portrait" gives portrait, and any other value or null
		// gives landscape. Orientation and theme are set before super.onCreate.
		if (UtilPackage.isCpff()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		} else {
			String orientation = getIntent().getStringExtra("orientation");
			if ("portrait".equals(orientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.iorder_show_image);
		mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

		mDishNO = getIntent().getStringExtra("dishNO");
		loadImage(mDishNO);

		// A tap on the zoomable image closes the screen the same way a tap on the root view does.
		ExpImageTouchListener imageOnTouchListener = new ExpImageTouchListener(mHolder.bitmap) {
			@Override
			public void onClicked(ExpImageCallBack callBack) {
				onRootViewClicked();
			}
		};

		imageOnTouchListener.setIsZoom(true);

		mHolder.bitmap.setOnTouchListener(imageOnTouchListener);
		mHolder.root.setClickable(true);
		mHolder.root.setFocusable(true);
		mHolder.root.setOnClickListener(this);

		// The button stays hidden until the permission callback reports true; null or false keep
		// it hidden.
		mHolder.btn_upload.setVisibility(View.GONE);
		OperatorPermissionHandler.hasPermission("XTSZ_Foods", new UtilCallback<Boolean>() {
			@Override
			public void callback(Boolean data) {
				if (data != null && data) {
					mHolder.btn_upload.setVisibility(View.VISIBLE);
				}
			}
		});

		mHolder.btn_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				on_btn_upload_click();
			}
		});
		
		upLoad = getIntent().getBooleanExtra("uploadImage", false);

		// The Weipos SDK is set up only on Weipos devices. onDestroy mirrors this with destroy,
		// and on_btn_upload_click uses the same check to choose the Weipos menu.
		if (WeiposImpl.IsWeiposDevice()) {
			WeiposImpl.as().init(this, null);
		}
	}

	private void loadImage(String dishNO) {
		if (dishNO != null) {
			// Reads the "max" variant asynchronously. A null result leaves the view unchanged, and
			// a non-null one also replaces mShowBitmap.
			DishImageHandler.read(dishNO, "max", new UtilCallback<Bitmap>() {
				@Override
				public void callback(Bitmap data) {
					if (data != null) {
						mShowBitmap = data;
						mHolder.bitmap.setImageBitmap(data);
					}
				}
			});
		} else if (mShowBitmap != null) {
			mHolder.bitmap.setImageBitmap(mShowBitmap);
		}
	}

	@Override
	protected void onResumeFirst() {
		super.onResumeFirst();
		if (upLoad) {
			ExApplication.get().getUiHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					on_btn_upload_click();
				}
			}, 500);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.root) {
			onRootViewClicked();
		}
	}

	/**
	 * While the root is visible the screen closes with the zoom_out_500 exit animation; otherwise
	 * it finishes with the default transition.
	 */
	private void onRootViewClicked() {
		if (ViewUtils.isVisible(mHolder.root)) {
			finish();
			overridePendingTransition(0, R.anim.zoom_out_500);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onRootViewClicked();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static bitmap so that it is no longer held after this screen is gone.
		mShowBitmap = null;
		if (WeiposImpl.IsWeiposDevice())
			WeiposImpl.as().destroy();
	}

	public static class Holder implements ViewHolder {
		private View root;
		private ExpImageView bitmap;
		@VInjectClick
		private View btn_upload;
	}

	/**
	 * Request code that ties startActivityForResult in pickImage to the check in onActivityResult.
	 */
	private static final int PICK_IMAGE = 100;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only a return from this screen's picker that carries items; only the first
		// picked image is uploaded and any others are ignored.
		if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == PICK_IMAGE) {
			// 选择回来了吗
			ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
			if (images == null || images.isEmpty())
				return;

			ImageItem imageItem = images.get(0);
			String path = imageItem.path;

			new UploadTask().execute(mDishNO, path);
		}

	}

	public void on_btn_upload_click() {
		if (WeiposImpl.IsWeiposDevice()) {
			showPopupMenuForImage();
		} else {
			pickImage(true);
		}
	}

	/**
	 * showCamera is false when called from the Weipos menu, which takes photos through the device
	 * SDK instead of the picker.
	 */
	private void pickImage(boolean showCamera) {
		ImagePicker imagePicker = ImagePicker.getInstance();
		imagePicker.setShowCamera(showCamera);
		Intent intent = new Intent(ShowImageActivity.this, ImageGridActivity.class);
		startActivityForResult(intent, PICK_IMAGE);
	}

	private void showPopupMenuForImage() {
		final PopupMenu popupMenu = new PopupMenu(this, mHolder.btn_upload);
		popupMenu.getMenuInflater().inflate(R.menu.iorder_take_image, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				popupMenu.dismiss();
				switch (item.getItemId()) {
				case R.id.item_choose_img:
					pickImage(false);
					break;
				case R.id.item_take_photo:
					// The Weipos Photograph returns image bytes; these are written to a file and
					// uploaded. Null bytes mean failure, and the string s is shown in an alert.
					Photograph mPhotograph = WeiposImpl.as().openPhotograph();
					mPhotograph.takePicture(true);
					mPhotograph.setResultListener(new Photograph.OnResultListener() {
						@Override
						public void onResult(int i, byte[] bytes, String s) {
							if (bytes != null) {
								String path = saveBytesToFile(bytes);
								if (path != null) {
									new UploadTask().execute(mDishNO, path);
								}
							} else {
								AlertUtil.alert(ShowImageActivity.this, s);
							}
						}
					});
					break;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private String saveBytesToFile(byte[] bytes) {
		// 先拼接文件名称
		String fileName = System.currentTimeMillis() + ".JPG";
		// 先判断是否存在SD卡
		String state = Environment.getExternalStorageState();
		Boolean isSdCardEnable = Environment.MEDIA_MOUNTED.equals(state) ? true : false;
		File filePath;
		// Files go under cpff/images on mounted external storage, otherwise under images in the
		// app's files dir. A write failure shows an alert and returns null, so no upload starts.
		if (isSdCardEnable) {
			File sdCardFile = Environment.getExternalStorageDirectory();
			filePath = new File(sdCardFile, "cpff/images");
		} else {
			filePath = new File(ExApplication.get().getFilesDir(), "images");
		}
		File file = new File(filePath, fileName);
		try {
			FileUtils.writeByteArrayToFile(file, bytes);
		} catch (IOException e) {
			AlertUtil.alert(ShowImageActivity.this, ExceptionHandler.getMessage(e));
			return null;
		}
		
		return file.getAbsolutePath();
	}

	/**
	 * The first parameter is the dish number and the second the local file path. Any exception in
	 * doInBackground, including the RuntimeException from readFileToBase64, becomes a failed
	 * HttpResult carrying its message. The progress dialog opens before the request and closes
	 * before super.onPostExecute runs.
	 */
	private class UploadTask extends HttpAsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("上传中...");
		}

		@Override
		protected void onPostExecute(HttpResult<String> httpResult) {
			closeProgressDialog();
			super.onPostExecute(httpResult);
		}

		@Override
		protected HttpResult<String> doInBackground() {
			try {
				String base64Str = readFileToBase64(secondParam());
				String dishNO = firstParam();
				HttpResult<String> result = HttpAccess.updateDishImage(dishNO, base64Str);
				// After an HTTP success the cached image for the dish is removed and the new file
				// path is recorded with DishImageSynUtils.
				if (result.isSuccess()) {
					DishImageHandler.remove(dishNO);
					DishImageSynUtils.save(dishNO, secondParam());
				}
				return result;
			} catch (Exception e) {
				return new HttpResult<>(e.getMessage());
			}
		}

		private String readFileToBase64(String path) {
			try {
				byte[] bytes = FileUtils.readFileToByteArray(new File(path));
				return Base64.encode(bytes);
			} catch (IOException e) {
				throw new RuntimeException(ExceptionHandler.getMessage(e), e);
			}
		}

		@Override
		protected void onSuccess(String s) {
			// HTTP success alone is not enough: the body is parsed as an XMLHeadV2 header, and
			// only its own success flag triggers the reload and the success toast. Otherwise its
			// ResultMsg is shown as a toast.
			XMLHeadV2 xmlHeadV2 = XMLHeadV2.parse(s);
			if (xmlHeadV2.isSuccess()) {
				loadImage(firstParam());
				AlertUtil.toast("上传成功");
			} else {
				AlertUtil.toast(xmlHeadV2.ResultMsg);
			}
		}
	}
}
