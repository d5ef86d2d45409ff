/*
 * Main ordering screen built around one replaceable dish-list handler. On creation it syncs the
 * local database, first running the server-address setup when no address has been set, and each
 * completed sync calls onSynData. That method destroys any previous handler, builds a new one for
 * the current setting mode, and wires it to the dish-group list, the title and the count badge.
 * Most later callbacks (clicks, keys, resume, activity results, idle timeout) are routed to
 * whichever handler is current, guarded by null checks until the first sync. Idle timeout starts
 * auto-scroll, and any user interaction stops it.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.IntelligentGetDishDialog;
import com.telnevex.iorder.dialog.LoginDialog;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.CpffBackgroundHandler;
import com.telnevex.iorder.ui.handler.CpffMainDishGroupListHandler;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandler;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerHotpotList;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerPageGrid;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceBalance;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceNormal;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceTea;
import com.telnevex.iorder.ui.handler.CpffMainDishListHandlerSelfServiceTeaBalance;
import com.telnevex.iorder.ui.handler.CpffMainTimeHandler;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.UpdateVersionHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.SystemParamLoader;

import java.math.BigDecimal;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CpffMainActivity extends CpffExActivity implements CpffMainDishGroupListHandler.OnDishGroupItemClickListener, View.OnClickListener {
    /**
     * Set to true by onUserInteraction when that interaction stopped a running auto-scroll, and
     * false otherwise, so other code can tell whether the latest touch cancelled scrolling.
     */
    public static Boolean onCancelAutoScrollEventHandled = false;
    private Holder mHolder;
    private CpffMainDishGroupListHandler mCpffMainDishGroupListHandler;
    /**
     * Null until the first onSynData runs, and replaced on each later sync, so every use outside
     * onSynData checks it or runs only after a sync.
     */
    private CpffMainDishListHandler mCpffMainDishListHandler;
    private CpffMainTimeHandler mCpffMainTimeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_main);

        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        mHolder.dish_category_list_box.setVisibility(View.VISIBLE);
        mHolder.cpff_setting_btn.setOnClickListener(this);
        mHolder.server_enter_btn.setOnClickListener(this);
        mHolder.reserve_enter_btn.setOnClickListener(this);
        mHolder.login_btn.setOnClickListener(this);
        mHolder.login_out_btn.setOnClickListener(this);

        // When local data already exists the screen is built immediately from it; the sync started
        // below can call onSynData again and replace that handler.
        if (DbIdentifierUtils.hasData(this)) {
            onSynData(true);
        }
        if (ServerAddressUtils.isSetAddressBefore(this)) {
            DbIdentifierUtils.checkAndSynDb(getExActivity(), new DbIdentifierUtils.OnDoneListener() {
                @Override
                public void onDone() {
                    onSynData(false);
                }
            });
        } else {
            // With no server address yet, the settings flow runs first and the database sync
            // starts only from its callback.
            ServerAddressUtils.onServerSettingBtnClicked(this, new UtilCallback() {
                @Override
                public void callback(Object o) {
                    DbIdentifierUtils.checkAndSynDb(getExActivity(), new DbIdentifierUtils.OnDoneListener() {
                        @Override
                        public void onDone() {
                            onSynData(false);
                        }
                    });
                }
            });
        }
        mCpffMainTimeHandler = new CpffMainTimeHandler(this);
        UpdateVersionHandler.checkAndUpdate(this);
        CpffBackgroundHandler.checkExecute(this);

        CpffMineDishListHandler.clear();
        ShowImageTakeDishDialog.reLoadDishImageList();
    }

    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    private void refreshUIForLogin() {
        if (mCpffMainDishListHandler != null)
            mCpffMainDishListHandler.refreshUIForLogin(mHolder);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoldOutChangedEvent(final OnSoldOutChangedEvent event) {
        notifyCpffMainDishListChanged();
    }

    /**
     * Mode checks run in order and the first true one wins; for example, if both hotpot and a
     * self-service mode report true, the hotpot handler is built, and when none match the page
     * grid handler is used. Returns whatever loadDishGroupData reports.
     */
    final boolean onSynData(boolean isOnCreate) {
        // The handler being replaced is destroyed before a new one is assigned, so two handlers
        // are not left alive at once.
        if (mCpffMainDishListHandler != null)
            mCpffMainDishListHandler.onDestroy();
        if (CpffSettingFragment.isHotpotMode()) {
            mCpffMainDishListHandler = new CpffMainDishListHandlerHotpotList(this);

        } else if (CpffSettingFragment.isSelfServiceBalanceMode()) {
            mCpffMainDishListHandler = new CpffMainDishListHandlerSelfServiceBalance(this);

        } else if (CpffSettingFragment.isSelfServiceNormalMode()) {
            mCpffMainDishListHandler = new CpffMainDishListHandlerSelfServiceNormal(this);

        } else if (CpffSettingFragment.isSelfServiceTeaMode()) {
            mCpffMainDishListHandler = new CpffMainDishListHandlerSelfServiceTea(this);

        } else if (CpffSettingFragment.isSelfServiceTeaBalanceMode()) {
            mCpffMainDishListHandler = new CpffMainDishListHandlerSelfServiceTeaBalance(this);


        } else {
            mCpffMainDishListHandler = new CpffMainDishListHandlerPageGrid(this);

        }

        // The new handler's onCreate runs before its listeners are attached and before
        // loadWelcomeText hands it system parameters.
        mCpffMainDishListHandler.onCreate();

        mCpffMainDishGroupListHandler = new CpffMainDishGroupListHandler(this);
        mCpffMainDishGroupListHandler.setOnDishGroupItemClickListener(this);
        ShowImageTakeDishDialog.loadData(this);

        // Before the first sync the handler is null and this refresh does nothing, so it is
        // repeated here once a handler exists.
        refreshUIForLogin();
        mHolder.mine_dish_list_btn.setOnClickListener(this);
        mHolder.intelligent_call_dish_btn.setOnClickListener(this);
        mHolder.quickly_select_btn.setOnClickListener(this);

        // On a group change the title shows the new group's name and the group list is told both
        // the old and the new group so it can move its highlight.
        mCpffMainDishListHandler.setOnDishGroupChangedListener(new CpffMainDishListHandler.OnDishGroupChangedListener() {
            @Override
            public void onChanged(DishGroup oldGroup, DishGroup newGroup) {
                mHolder.title.setText(newGroup.getMc());
                mCpffMainDishGroupListHandler.onDishGroupChanged(oldGroup, newGroup);
            }
        });

        mCpffMainDishListHandler.setOnDishCountChangedListener(new CpffMainDishListHandler.OnDishCountChangedListener() {
            @Override
            public void onMineDishCountChanged(BigDecimal selectTotalCount, BigDecimal dishCount) {
                // The badge appears only for a positive count; for example, 3 shows "3", while
                // zero or a negative value clears the text and hides the badge.
                if (dishCount.compareTo(BigDecimal.ZERO) > 0) {
                    mHolder.mine_dish_count_tip.setText(BigDecimalDisplay.toString(dishCount));
                    mHolder.mine_dish_count_tip.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mine_dish_count_tip.setText("");
                    mHolder.mine_dish_count_tip.setVisibility(View.GONE);
                }
            }
        });
        loadWelcomeText();
        SoldOutDishListHandler.init();

        return mCpffMainDishGroupListHandler.loadDishGroupData();
    }

    private void notifyCpffMainDishListChanged() {
        if (mCpffMainDishListHandler != null) {
            mCpffMainDishListHandler.notifyDataChanged();
        }
    }

    /**
     * Loading is asynchronous. A null result changes nothing, neither the bar nor the handler
     * data. An empty welcome text hides the whole bottom bar. Because the field is read when the
     * callback runs, data goes to the handler current at that time, which may be a newer one if
     * another sync has finished in between.
     */
    private void loadWelcomeText() {
        SystemParamLoader.load(new UtilCallback() {
            public void callback(Object data) {
                SystemParam result = (SystemParam) data;
                if (result != null) {
                    if (StringUtil.isNotEmpty(result.getWelcomeText())) {
                        ViewUtils.setVisibility(mHolder.bottom_bar_container, View.VISIBLE);
                        mHolder.welcome_text.setText(result.getWelcomeText());
                        // A TextView only runs a marquee while selected, so selecting it lets a
                        // long welcome line scroll.
                        mHolder.welcome_text.setSelected(true);
                        ViewUtils.setVisibility(mHolder.welcome_text, View.VISIBLE);
                    } else {
                        ViewUtils.setVisibility(mHolder.bottom_bar_container, View.GONE);
                    }
                    mCpffMainDishListHandler.loadData(result);
                    // The message subscriber is started with the publish address carried in the
                    // same parameters.
                    ZeroMqHandler.init(result.MessagePublishServerAddress);
                }
            }
        });
    }

    @Override
    public void onClicked(DishGroup group) {
        // Clicks in the group list load that group's dishes into the current dish-list handler.
        mCpffMainDishListHandler.loadAndRefreshGroupDish(group);
    }

    /**
     * Field names mirror the R.id names checked in onClick, for example cpff_setting_btn and
     * R.id.cpff_setting_btn.
     */
    static public class Holder implements ViewHolder {
        public TextView title;
        public TextView time_text;
        public TextView login_out_btn_txt;
        public View quickly_select_btn;
        public View dish_category_list_box;
        public View reserve_enter_btn;
        public View intelligent_call_dish_btn;
        public View cpff_self_service_timer;
        public View cpff_setting_btn;
        public View server_enter_btn;
        public View login_btn;
        public View mine_dish_list_btn;
        public View login_out_btn;
        public TextView mine_dish_count_tip;
        public View bottom_bar_container;
        public TextView welcome_text;
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id because this one listener is attached to every button in the
        // holder.
        if (v.getId() == R.id.cpff_setting_btn) {
            onSettingBtnClicked();
        } else if (v.getId() == R.id.login_btn) {
            onLoginBtnClicked();
        } else if (v.getId() == R.id.login_out_btn) {
            onLoginOutBtnClicked();
        } else if (v.getId() == R.id.server_enter_btn) {
            onServerEnterBtnClicked();
        } else if (v.getId() == R.id.reserve_enter_btn) {
            onReserveBtnClicked();
        } else if (v.getId() == R.id.mine_dish_list_btn) {
            onMineDishListBtn();
        } else if (v.getId() == R.id.quickly_select_btn) {
            onQuicklySelectBtnClicked();
        } else if (v.getId() == R.id.intelligent_call_dish_btn) {
            onIntelligentCallDishBtn();
        }

    }

    /**
     * Results returned with this code open the mine dish list instead of being forwarded to the
     * dish-list handler.
     */
    private static final int QUICK_DISH_REQ_CODE = 1102;

    private void onQuicklySelectBtnClicked() {
        CpffQuickTakeDishActivity.into(this, QUICK_DISH_REQ_CODE);
    }

    private void onIntelligentCallDishBtn() {
        new IntelligentGetDishDialog.Builder(getExActivity()).show();
    }

    final void onMineDishListBtn() {
        Intent i = new Intent();
        i.setClass(this, CpffMineDishListActivity.class);
        startActivity(i);
        // The same slide-in animation is used for both the entering and the exiting screen.
        this.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_in_from_top);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows and columns are re-read before the handler resumes, so layout settings changed on
        // another screen take effect on return.
        if (mCpffMainDishListHandler != null) {
            mCpffMainDishListHandler.onRowOrColumnChanged();
            mCpffMainDishListHandler.onResume();
        }
        if (mCpffMainTimeHandler != null) {
            mCpffMainTimeHandler.onResume();
        }

        // A database check runs on every resume; when it finishes, onSynData rebuilds the whole
        // dish-list handler.
        DbIdentifierUtils.checkAndSynDb(this, true, false, new DbIdentifierUtils.OnDoneListener() {
            @Override
            public void onDone() {
                onSynData(false);
            }
        });
    }

    private void onLoginOutBtnClicked() {
        // The session is removed only after the user confirms, and the UI is then redrawn in its
        // logged-out state.
        AlertUtil.alert(this.getExActivity(), "您确定要注销吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SessionHandler.removeSession();
                refreshUIForLogin();
            }
        }, true);
    }

    private void onLoginBtnClicked() {
        // The success callback receives the new Session, which is stored before the UI is
        // refreshed for the logged-in state.
        new LoginDialog.Builder(getExActivity()).setLoginBtnText("登录").setIsLoginCheck(true).setOnLoginSuccessCallback(new UtilCallback() {
            public void callback(Object o) {
                Session session = (Session) o;
                SessionHandler.storeSession(session);
                refreshUIForLogin();
            }
        }).show();
    }

    private void onServerEnterBtnClicked() {
        //判断有没有登录
        Session session = SessionHandler.readSession();
        // A session that is not logged in is removed and the UI redrawn, so the screen matches the
        // stored state before the toast appears.
        if (session.isLogin()) {
            MainActivity.into(this.getExActivity(), new UtilCallback() {
                public void callback(Object data) {
                    ActivityAnimationSwitcherUtils.start(getExActivity());
                }
            });
        } else {
            SessionHandler.removeSession();
            refreshUIForLogin();
            Toast.makeText(this.getExActivity(), "请先登录.", Toast.LENGTH_LONG).show();
        }
    }

    private void onReserveBtnClicked() {
        //判断有没有登录
        Session session = SessionHandler.readSession();
        // Same login gate as the server entry, leading to the reservation screen.
        if (session.isLogin()) {
            IOrderReserveMainActivity.into(this, false, new UtilCallback() {
                public void callback(Object data) {
                    ActivityAnimationSwitcherUtils.start(getExActivity());
                }
            });
        } else {
            SessionHandler.removeSession();
            refreshUIForLogin();
            Toast.makeText(this.getExActivity(), "请先登录.", Toast.LENGTH_LONG).show();
        }
    }

    private void onSettingBtnClicked() {
        CpffSettingActivity.into(this.getExActivity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // The handler returns null to mean "not handled", which falls back to the default key
        // handling; any true or false it returns is used as the result.
        if (mCpffMainDishListHandler != null) {
            Boolean result = mCpffMainDishListHandler.onKeyDown(keyCode, event);
            if (result == null) {
                return super.onKeyDown(keyCode, event);
            } else {
                return result;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QUICK_DISH_REQ_CODE) {
            // After the quick-take screen returns, with any result code, the mine dish list opens
            // 350 ms later instead of right away.
            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onMineDishListBtn();
                }
            }, 350);
        } else {
            if (mCpffMainDishListHandler != null)
                mCpffMainDishListHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScreenTimeOut(long screenTimeOut) {
        // On idle timeout, auto-scroll starts unless it is already running, so repeated timeouts
        // do not restart it.
        if (mCpffMainDishListHandler != null) {
            if (!mCpffMainDishListHandler.isAutoScroll())
                mCpffMainDishListHandler.autoScroll();
        }
    }

    @Override
    public long getScreenTimeOut() {
        // The setting is multiplied by 1000, so a setting of 30 gives 30000.
        return CpffSettingFragment.getScreenTimeOut() * 1000;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press stops a running auto-scroll and records whether it did so in
        // the static flag.
        if (mCpffMainDishListHandler != null && mCpffMainDishListHandler.isAutoScroll()) {
            onCancelAutoScrollEventHandled = true;
            mCpffMainDishListHandler.cancelAutoScroll();
        } else {
            onCancelAutoScrollEventHandled = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the current handler when the screen is destroyed, after the superclass has run
        // its own teardown.
        if (mCpffMainDishListHandler != null)
            mCpffMainDishListHandler.onDestroy();
    }
}
