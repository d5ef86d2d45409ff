/*
 * Runs a full-screen queue display that polls the server for queue info and draws one row per
 * queue. Around that it rotates advertising images, shows a ticking date and time, a welcome text,
 * a logo, a themed background and a video area. A single uiHandler message loops every second
 * while the activity is resumed. Every seventh tick it refetches queue info, and on every second
 * refetch it advances the ad image. The fetched list in mQueueInfoList is shared by the row
 * builder and the simple-mode handler. A settings dialog starts file pickers whose results come
 * back through an @Subscribe method, keyed by request code.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.AdImagesLoader;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.QueueSimpleModeHandler;
import com.telnevex.iorder.ui.handler.UniversalVideoViewHandler;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.utils.image.ImageLoader;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.leon.lfilepickerlibrary.model.LFilePickerDoneEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class QueueMainActivity extends ExActivity {

    /**
     * Request codes that tell onLFilePickerDone which picker produced a LFilePickerDoneEvent; each
     * picker call must pass the matching code.
     */
    private static final int REQUEST_CODE_QUEUE_BG_FILE = 1033;
    private static final int REQUEST_CODE_VIDEO_DIR = 1034;

    /**
     * Persists the queue-mode flag as true, then starts this screen. After a 1000 ms delay it
     * calls ExitAppUtil.finishActivityWithout for this class, so the new screen is started before
     * the others are closed.
     */
    public static void into(Activity activity) {
        QueueMainActivity.into_queue_application(true);

        Intent intent = new Intent();
        intent.setClass(activity, QueueMainActivity.class);
        activity.startActivity(intent);

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ExitAppUtil.finishActivityWithout(QueueMainActivity.class);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Mirror of into: it clears the queue-mode flag, starts CpffLoadingActivity and finishes the
     * given activity 1000 ms later.
     */
    private static void onInCpffApplication(final ExActivity activity) {
        QueueMainActivity.into_queue_application(false);

        Intent intent = new Intent();
        intent.setClass(activity, CpffLoadingActivity.class);
        activity.startActivity(intent);

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                activity.finish();
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Returns false when the flag has never been written.
     */
    public static boolean into_queue_application() {
        return SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).getBoolean("into_queue_application", false);
    }

    /**
     * apply() writes asynchronously, so the call returns before the preference is on disk.
     */
    public static void into_queue_application(boolean ifInto) {
        SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit().putBoolean("into_queue_application", ifInto).apply();
    }

    /**
     * Filled by InjectHandler.init in onCreate; every view access in this class goes through it,
     * so it must be set before any other setup step.
     */
    private static final class Holder implements VHolder {
        public View image_container;
        public LinearLayout ll_waiting_list;
        @VInjectClick
        public View rl_setting_btn;
        public ImageView iv_ad_1;
        public ImageView iv_ad_2;
        public TextView bottom_ad_text;
        public TextView tv_image_size;
        public TextView tv_date;
        public TextView tv_time;
        public TextView tv_week;
        public View root_view;
        public ImageView iv_logo;
        public ListView lv_simple_mode_list;
        public View rl_simple_mode;
        public FrameLayout video_layout;
    }

    /**
     * Row-level views for one queue entry, stored as the row's tag so that a reused row skips
     * re-injection.
     */
    private static final class EntityHolder implements VHolder {
        public View ll_queue_info;
        public TextView tv_prefix_current_num;
        public TextView tv_describe;
        public TextView tv_queue_length;
        public View tv_no_queue;
    }

    private Holder holder;
    private SimpleDateFormat timeSDF, dateSDF, weekSDF;
    private UniversalVideoViewHandler videoHandler;

    /**
     * Order matters: views are injected first, and the first queue fetch shows a progress message.
     * initHandler must run here because onResume posts to uiHandler right after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_main);
        holder = InjectHandler.init(this, Holder.class);

        // The formats use the default locale, so "EEEE" yields the full weekday name in that
        // locale. They are only touched from the UI handler thread.
        timeSDF = new SimpleDateFormat("HH:mm:ss");
        dateSDF = new SimpleDateFormat("yyyy年MM月dd日");
        weekSDF = new SimpleDateFormat("EEEE");

        loadWelcomeText();

        refresh("正在获取数据...");
        startWakeLock();

        initHandler();

        loadAdImageList();
        loadLogoImage();

        getImageWidthHeightHint();

        refreshQueueTvBg();

        refreshUIForSimpleModeAndVideoView();
        refreshSimpleMode();
    }

    /**
     * The stored theme is either a drawable name such as "queue_bg_2" or a file path. If the
     * resource lookup throws or returns 0, the value is treated as a path. An empty value leaves
     * the current background untouched.
     */
    private void refreshQueueTvBg() {
        String queue_bg = CpffSettingFragment.cpff_queue_tv_bg();
        if (StringUtil.isNotEmpty(queue_bg)) {
            int queue_res_id = 0;
            try {
                queue_res_id = RUtils.getRDrawableID(queue_bg);
            } catch (Exception e) {

            }
            if (queue_res_id == 0) {
                setQueueBgFromFilePath(queue_bg);
            } else {
                holder.root_view.setBackgroundResource(queue_res_id);
            }
        }
    }

    /**
     * Decodes a downsampled bitmap aimed at about 1280x800 to limit memory. A null result, such as
     * from a missing file, keeps the previous background.
     */
    private void setQueueBgFromFilePath(String queue_bg) {
        Bitmap decodeSampledBitmapFromPath = DishImageHandler.decodeSampledBitmapFromResource(queue_bg, 1280, 800);
        if (decodeSampledBitmapFromPath != null) {
            holder.root_view.setBackground(new BitmapDrawable(getResources(), decodeSampledBitmapFromPath));
        }
    }

    /**
     * Creates and starts the video handler only once; later calls, such as after the video
     * directory changes, only refresh it.
     */
    private void refreshUIForSimpleModeAndVideoView() {
        if (videoHandler == null) {
            videoHandler = new UniversalVideoViewHandler(holder.video_layout);
            videoHandler.handle();
        }
        if (videoHandler != null) videoHandler.refresh();
    }

    /**
     * The listener stays registered and returns true on every frame so drawing proceeds.
     * hasMeasured limits it to one write of the measured size, for example "1280x720".
     */
    private void getImageWidthHeightHint() {
        ViewTreeObserver vto = holder.image_container.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean hasMeasured = false;

            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {
                    // 获取控件的高度 
                    int height = holder.image_container.getMeasuredHeight();
                    // 获取控件的宽度 
                    int width = holder.image_container.getMeasuredWidth();

                    holder.tv_image_size.setText(width + "x" + height);
                    hasMeasured = true;
                }
                return true;
            }
        });
    }

    /**
     * The cached copy is evicted first, so each call fetches the logo from the server again.
     */
    private void loadLogoImage() {
        String logo_url = ServerAddressUtils.getServerBaseURL() + "Logo.png";
        ImageLoader.removeCache(null, logo_url);
        if (StringUtil.isEmpty(logo_url)) {
            return;
        }
        ImageLoader.loadOrig(logo_url, new UtilCallback<Bitmap>() {
            @Override
            public void callback(Bitmap value) {
                if (value != null && !value.isRecycled()) {
                    holder.iv_logo.setImageBitmap(value);
                }
            }
        });
    }

    /**
     * Null until AdImagesLoader delivers its callback; onLoadImages does nothing while it is null
     * or empty.
     */
    private List<AdImage> mImages;

    private void loadAdImageList() {
        AdImagesLoader.load(getExActivity(), new UtilCallback<List<AdImage>>() {
            @Override
            public void callback(List<AdImage> adImages) {
                mImages = adImages;
                onLoadImages();
            }
        });
    }

    /**
     * Index of the ad currently shown; -1 means none yet, so the next step shows index 0.
     */
    private int mShowImagePosition = -1;

    /**
     * Advances cyclically. With 3 images the positions run 0, 1, 2, then next becomes 3, which is
     * not below the size. The position resets to -1 and the recursive call shows 0. The recursion
     * ends because the list is known to be non-empty. A null entry is skipped without loading, and
     * the display stays put until the next advance.
     */
    private void onLoadImages() {
        if (mImages == null || mImages.isEmpty()) {
            return;
        }

        int next = mShowImagePosition + 1;
        if (mImages.size() > next) {
            mShowImagePosition = next;
            AdImage adImage = mImages.get(next);
            if (adImage != null) {
                loadAdImage(adImage);
            }

        } else {
            mShowImagePosition = -1;
            onLoadImages();
        }
    }

    /**
     * Builds the URL from the server base plus "/AdImage/" and the filename with backslashes
     * turned into slashes, so "ads\a.jpg" becomes ".../AdImage/ads/a.jpg".
     */
    private void loadAdImage(final AdImage adImage) {
        if (adImage == null) {
            return;
        }
        if (StringUtil.isEmpty(adImage.original_filename)) {
            return;
        }
        String imagePath = ServerAddressUtils.getServerBaseURL() + "/AdImage/" + adImage.original_filename.replace("\\", "/");

        ImageLoader.loadOrig(imagePath, new UtilCallback<Bitmap>() {
            @Override
            public void callback(Bitmap value) {
                if (value != null && !value.isRecycled()) {
                    ImageView incoming, outgoing;
                    // The two ImageViews alternate: the visible one leaves and the other receives
                    // the new bitmap.
                    if (holder.iv_ad_1.getVisibility() == View.VISIBLE) {
                        outgoing = holder.iv_ad_1;
                        incoming = holder.iv_ad_2;
                    } else {
                        outgoing = holder.iv_ad_2;
                        incoming = holder.iv_ad_1;
                    }
                    incoming.setImageBitmap(value);
                    final ImageView finalIncoming = incoming;
                    final ImageView finalOutgoing = outgoing;
                    // Waits 800 ms before sliding the new image in, then starts sliding the old
                    // one out 50 ms later, so the two animations overlap.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            AnimationLoader.startAnimationShow(finalIncoming, R.anim.slide_in_from_left_800);
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    AnimationLoader.startAnimationHide(finalOutgoing, R.anim.slide_out_from_right_800);
                                }
                            }.sendEmptyMessageDelayed(0, 50);
                        }
                    }.sendEmptyMessageDelayed(0, 800);
                }
            }
        });
    }

    /**
     * Message id and period in milliseconds for the once-a-second UI loop.
     */
    private int WHAT_REFRESH_UI = 12302;
    private int WHAT_REFRESH_INTERVAL = 1000;
    private Handler uiHandler;

    /**
     * Each tick re-posts itself, but only while isActivity() holds, so the loop stops on its own
     * once the activity is gone.
     */
    private void initHandler() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (WHAT_REFRESH_UI == msg.what) {
                    if (isActivity()) {
                        __refresh(null);
                        __refreshDateTime();

                        uiHandler.sendEmptyMessageDelayed(WHAT_REFRESH_UI, WHAT_REFRESH_INTERVAL);
                    }
                }
            }
        };
    }

    /**
     * All three fields use the same Date instance, so date, time and weekday always agree.
     */
    private void __refreshDateTime() {
        Date date = new Date();
        holder.tv_date.setText(dateSDF.format(date));
        holder.tv_time.setText(timeSDF.format(date));
        holder.tv_week.setText(weekSDF.format(date));
    }

    /**
     * Toggle that lets the ad image advance on every second queue refresh; starting at true makes
     * the first refresh advance it.
     */
    boolean refreshAdImage = true;

    private void ___refreshAdImage() {
        if (!refreshAdImage) {
            refreshAdImage = true;
        } else {
            refreshAdImage = false;
            onLoadImages();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the loop immediately on each resume; onPause removes pending ticks so that two
        // loops never run at once.
        uiHandler.sendEmptyMessage(WHAT_REFRESH_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeMessages(WHAT_REFRESH_UI);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the wake lock taken in onCreate and the video handler's resources.
        pauseWakeLock();
        if (videoHandler != null) videoHandler.release();
    }

    /**
     * Counts ticks between fetches. Ticks 1 to 6 only increment it to 6, and tick 7 resets it and
     * fetches, so fetches happen about every 7 seconds.
     */
    int __refresh_handler_count = 0;

    /**
     * Called from the tick with a null progress message, unlike the first fetch in onCreate, which
     * passes a text.
     */
    private void __refresh(String progressMsg) {
        if (__refresh_handler_count >= 6) {
            __refresh_handler_count = 0;
            refresh(progressMsg);
            ___refreshAdImage();
        } else {
            __refresh_handler_count++;
        }

    }

    /**
     * Never reset on success. The post-increment test shows a toast on failures 1, 4, 7 and so on,
     * so repeated polling errors do not flood the screen.
     */
    int failureCount = 0;

    private void refresh(String progressMsg) {

        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getQueueInfo();
            }

            @Override
            protected void onSuccess(String result) {
                // The task can finish after the activity is gone; views are not touched in that
                // case.
                if (!isActivity()) {
                    return;
                }

                XMLHead xmlHead = XMLHead.parse(result);
                if (xmlHead.isSuccess()) {
                    List<QueueInfo> infos;
                    try {
                        // Maps the "QueueInfos" body of the XML reply onto QueueInfo fields. A
                        // parse error raises an alert and leaves the current rows unchanged.
                        infos = XPathUtils.formatList(QueueInfo.class, xmlHead.getBodyNodeList("QueueInfos"));
                    } catch (Exception e) {
                        AlertUtil.alert(getExActivity(), "解析XML错误:" + e.getMessage());
                        return;
                    }
                    onLoadQueueInfoList(infos);
                } else {
                    // A failure reported by the server takes the same throttled toast path as a
                    // transport error.
                    onFailure(-1, xmlHead.ResultMsg);
                }
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                if (failureCount++ % 3 == 0) {
                    Toast.makeText(getExActivity(), errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }.setProgressMsg(progressMsg).execute();
    }

    private List<QueueInfo> mQueueInfoList;

    /**
     * Matches the row views to the list by index. Existing children are rebound, missing ones are
     * appended, and surplus ones are hidden with GONE rather than removed. With 5 rows and 3
     * infos, rows 3 and 4 are hidden. A later list of 4 rebinds row 3 and makes it visible again.
     * The list is stored first because getQueueInfoView reads from it.
     */
    private void onLoadQueueInfoList(List<QueueInfo> infos) {
        mQueueInfoList = infos;

        int childCount = holder.ll_waiting_list.getChildCount();
        for (int i = 0; i < infos.size(); i++) {
            View convertView = null;
            if (childCount > i) {
                convertView = holder.ll_waiting_list.getChildAt(i);
            }
            View queueInfoView = getQueueInfoView(i, convertView, holder.ll_waiting_list);
            if (convertView == null) {
                holder.ll_waiting_list.addView(queueInfoView, i);
            } else if (convertView.getVisibility() != View.VISIBLE) {
                // a reused row may have been hidden by an earlier, shorter list
                convertView.setVisibility(View.VISIBLE);
            }
        }
        if (childCount > infos.size()) {
            for (int i = infos.size(); i < childCount; i++) {
                View childAt = holder.ll_waiting_list.getChildAt(i);
                if (childAt.isShown()) {
                    childAt.setVisibility(View.GONE);
                }
            }
        }

        // Passes the same freshly stored list to the simple-mode panel.
        refreshSimpleMode();

    }

    private QueueSimpleModeHandler mQueueSimpleModeHandler;

    /**
     * The handler is built once, on first use. At the call from onCreate, mQueueInfoList is still
     * null because no fetch has completed yet.
     */
    private void refreshSimpleMode() {
        if (getSimpleMode()) {
            if (mQueueSimpleModeHandler == null) {
                mQueueSimpleModeHandler = new QueueSimpleModeHandler(this, holder.rl_simple_mode);
                mQueueSimpleModeHandler.handle();
            }
            mQueueSimpleModeHandler.onLoadQueueInfoList(mQueueInfoList);
            holder.rl_simple_mode.setVisibility(View.VISIBLE);
        } else {
            holder.rl_simple_mode.setVisibility(View.GONE);
        }
    }

    /**
     * Persisted preference that survives restarts; it defaults to normal mode.
     */
    private boolean getSimpleMode() {
        return SharedPreferencesUtils.getMinJieKaiFaProperties(this).getBoolean("queue_config_simple_mode", false);
    }

    private void saveSimpleMode(boolean simple) {
        SharedPreferences preferences = SharedPreferencesUtils.getMinJieKaiFaProperties(this);
        preferences.edit().putBoolean("queue_config_simple_mode", simple).apply();
    }

    /**
     * Builds or rebinds one row. The shown number is the prefix plus the current number, so "A"
     * and "12" give "A12". Without a current number the queue block is hidden and the "no queue"
     * view shown instead.
     */
    private View getQueueInfoView(int i, View convertView, ViewGroup parent) {
        EntityHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(getExActivity(), R.layout.queue_main_item_entity, null);
            viewHolder = InjectHandler.init(convertView, EntityHolder.class);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EntityHolder) convertView.getTag();
        }

        QueueInfo queueInfo = mQueueInfoList.get(i);

        String prefix_current_num = "";

        if (StringUtil.isNotEmpty(queueInfo.Prefix)) {
            prefix_current_num += queueInfo.Prefix;
        }
        if (StringUtil.isNotEmpty(queueInfo.CurrentNum)) {
            prefix_current_num += queueInfo.CurrentNum;
            viewHolder.ll_queue_info.setVisibility(View.VISIBLE);
            viewHolder.tv_no_queue.setVisibility(View.GONE);
        } else {
            viewHolder.ll_queue_info.setVisibility(View.GONE);
            viewHolder.tv_no_queue.setVisibility(View.VISIBLE);
        }

        viewHolder.tv_prefix_current_num.setText(prefix_current_num);
        viewHolder.tv_describe.setText(queueInfo.Describe);
        viewHolder.tv_queue_length.setText("当前有" + queueInfo.QueueLength + "桌客人在等待");

        return convertView;
    }

    /**
     * Filled by XPathUtils.formatList from the reply's QueueInfos body.
     */
    public static class QueueInfo implements NTO {
        public Integer QueueLength;
        public String Describe;
        public String Prefix;
        public String CurrentNum;
    }

    /**
     * Produced by AdImagesLoader; only original_filename is used in this class.
     */
    public static class AdImage implements NTO {
        public String md5;
        public String id;
        public String original_filename;
        public String size;
    }

    /**
     * A null result shows a network error text in the bottom banner instead of the welcome text.
     */
    private void loadWelcomeText() {
        SystemParamLoader.loadHttp(new UtilCallback<SystemParam>() {
            @Override
            public void callback(SystemParam result) {
                if (result != null) {
                    onLoadSystemParam(result.getWelcomeText());
                } else {
                    onLoadSystemParam("网络错误！");
                }
            }
        });
    }

    /**
     * A null or empty text keeps whatever the banner already shows.
     */
    private void onLoadSystemParam(String welconeText) {
        if (welconeText == null) return;
        if (!StringUtil.isNotEmpty(welconeText)) return;

        holder.bottom_ad_text.setText(welconeText);
    }

    /**
     * The fourth label offers the mode opposite to the current one. It is captured when the dialog
     * opens, and the toggled value is saved on click. The item indices checked in onClick must
     * stay in step with the order of items.
     */
    public void on_rl_setting_btn_click() {
        final boolean simpleMode = getSimpleMode();
        final String text;
        if (simpleMode) {
            text = "进入普通排队";
        } else {
            text = "进入简易排队";
        }

        final String[] items = new String[]{"设置视频目录", "排队主题选择", "进入菜谱翻翻", text};

        AlertDialog.createBuilder(getExActivity())
                .setTitle("请选择")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            searchAndSelectVideo();
                        } else if (which == 1) {
                            selectQueueTheme(getExActivity());
                        } else if (which == 2) {
                            QueueMainActivity.onInCpffApplication(getExActivity());
                        } else if (which == 3) {
                            saveSimpleMode(!simpleMode);
                            refreshSimpleMode();
                        }
                    }
                })
                .setPositiveButton("取消", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Keys other than "custom" are drawable names stored directly as the theme. "custom" opens the
     * image picker and stores the chosen file path. In both cases refreshQueueTvBg then resolves
     * the stored value.
     */
    private void selectQueueTheme(final ExActivity exActivity) {
        final KeyCharSequence[] items = new KeyCharSequence[]{
                new KeyCharSequence("queue_bg", "红红火火"),
                new KeyCharSequence("queue_bg_2", "蓝调简约"),
                new KeyCharSequence("queue_bg_3", "温馨极简"),
                new KeyCharSequence("custom", "自定义(选择图片作为背景)")
        };

        AlertDialog.createBuilder(exActivity)
                .setTitle("请选择")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = items[which].getKey();
                        if ("custom".equals(key)) {
                            selectQueueTvBgFile(new UtilCallback<String>() {
                                @Override
                                public void callback(String value) {
                                    CpffSettingFragment.cpff_queue_tv_bg(value);
                                    refreshQueueTvBg();
                                }
                            });
                        } else {
                            CpffSettingFragment.cpff_queue_tv_bg(key);
                            refreshQueueTvBg();
                        }
                    }
                })
                .setPositiveButton("取消", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Dispatches picker results by request code; events with any other code are ignored.
     */
    @Subscribe
    public void onLFilePickerDone(LFilePickerDoneEvent event) {
        int requestCode = event.getRequestCode();
        if (REQUEST_CODE_QUEUE_BG_FILE == requestCode) {
            onSelectQueueBgCallback(event.getIntent());
        } else if (REQUEST_CODE_VIDEO_DIR == requestCode) {
            onSelectVideoDirCallback(event.getIntent());
        }
    }

    /**
     * The cancel button, labelled to use the ad images, clears the video directory to an empty
     * string. Otherwise a non-empty directory is required before it is saved.
     */
    private void onSelectVideoDirCallback(Intent data) {
        String btn = data.getStringExtra("click_btn");

        if ("cancel".equals(btn)) {
            CpffSettingFragment.cpff_queue_video_dir("");
            refreshUIForSimpleModeAndVideoView();
        } else {
            String dir = data.getStringExtra("dir");
            if (StringUtil.isNotEmpty(dir)) {
                CpffSettingFragment.cpff_queue_video_dir(dir);
                refreshUIForSimpleModeAndVideoView();
            } else {
                AlertUtil.toast("请选择资源文件夹");
            }
        }
    }

    /**
     * Uses only the first returned path and hands it to the callback left by selectQueueTvBgFile.
     */
    private void onSelectQueueBgCallback(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra("paths");
        if (paths != null && paths.size() > 0) {
            if (mQueueBgSelectCallback != null) {
                mQueueBgSelectCallback.callback(paths.get(0));
            }
        } else {
            AlertUtil.toast("请选择主题背景图片");
        }
    }

    /**
     * Holds only the latest pending request; calling selectQueueTvBgFile again replaces it.
     */
    private UtilCallback<String> mQueueBgSelectCallback;

    /**
     * Opens a single-file picker limited to .jpg and .png; the result arrives later through
     * onLFilePickerDone.
     */
    public void selectQueueTvBgFile(UtilCallback<String> utilCallback) {
        mQueueBgSelectCallback = utilCallback;

        new LFilePicker()
                .withActivity(this)
                .withSelectDir(false)
                .withMutilyMode(false)
                .withFileFilter(".jpg", ".png")
                .withAddText("选择当前图片背景")
                .withRequestCode(REQUEST_CODE_QUEUE_BG_FILE)
                .start();
    }

    /**
     * Opens the picker in directory mode. Its cancel button is the path that switches back to the
     * rotating ad images.
     */
    private void searchAndSelectVideo() {
        new LFilePicker()
                .withActivity(this)
                .withSelectDir(true)
                .withAddText("选择当前目录")
                .withCancelText("使用轮播广告图片")
                .withRequestCode(REQUEST_CODE_VIDEO_DIR)
                .start();
    }
}
