/*
 * Shows a fixed-width popup listing the names of the given models and reports the tapped one to a
 * listener. The constructor builds everything through initView: the adapter and the click handler
 * both read the same list, so a row position always maps to the same model. Tapping a row
 * dismisses the popup first and then calls the listener. Dismissal also resets the host activity
 * window to full opacity.
 */
package com.telnevex.iorder.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.utils.DensityUtil;

import java.util.List;

public class SelectDownPopWindow extends PopupWindow {

	/**
	 * Called from the row click handler, so set it through setOnSelectListener before the popup is
	 * shown.
	 */
	public OnSelectedListener mOnSelectListener;
	private List<? extends NameIDModel> mModelList;
	/**
	 * Read once in initView, which runs from the constructor, so changing it later does not resize
	 * the popup.
	 */
	private int widthDp = 150;

	private ExActivity mActivity;

	public SelectDownPopWindow(ExActivity activity,List<NameIDModel> modelList) {
		this.mActivity = activity;
		// The list reference is kept as given; the adapter and the click handler both index into
		// it.
		this.mModelList = modelList;
		initView(activity);
	}

	public void setOnSelectListener(OnSelectedListener listener){
		this.mOnSelectListener = listener;
	}

	private ListView mListView;
	private void initView(ExActivity activity){
		View contentView = LayoutInflater.from(activity).inflate(R.layout.select_down_popwindow, null);
		mListView = (ListView) contentView.findViewById(R.id.table_group_list);

		NameListAdapter adapter = new NameListAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Only positions inside the list are handled; any other position is ignored.
            if (i < mModelList.size()){
                // Dismissing first fires the dismiss listener, which restores window alpha before
                // the selection is reported.
                dismiss();
                mOnSelectListener.onSelected(mModelList.get(i));
            }
        });

		setContentView(contentView);

		// Converts the dp width to pixels for the current screen density so the popup keeps the
		// same physical size.
		int widthPx = DensityUtil.dp2px(mActivity, widthDp);

		setWidth(widthPx);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(RUtils.getRStyleID("StyleSelectWindow"));
		// A background drawable, together with the focusable and outside-touchable settings below,
		// lets touches outside the popup and the back key close it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);

		// Returns the activity window to full opacity whenever the popup closes, however it was
		// dismissed.
		setOnDismissListener(() -> backgroundAlpha(1f));

	}

	private void backgroundAlpha(float bgAlpha){
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		mActivity.getWindow().setAttributes(lp);
		// Alpha applies to the whole activity window; 1f is fully opaque.
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * 设置全屏
	 * @param view
	 * */
	private void fullScreenImmersive(View view){
		// The immersive sticky flag exists only from KitKat, so older platforms skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			view.setSystemUiVisibility(uiOptions);
		}
	}

	public interface OnSelectedListener{
		public void onSelected(NameIDModel model);
	}

	private class NameListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mModelList.size();
		}

		@Override
		public NameIDModel getItem(int i) {
			return mModelList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position is used as the id, since the models expose no numeric id here.
			return i;
		}


		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			// Inflates a row only when the list has no recycled view to reuse.
			if(view == null){
				view = View.inflate(mActivity, R.layout.iorder_table_group_list_entity, null);
			}

			TextView tv = view.findViewById(R.id.text);

			NameIDModel tableGroup = getItem(i);

			tv.setText(tableGroup.getName());

			return view;

		}
	}


}
