/*
 * Hosts the main screen's four bottom tabs: home, assignment, message and personal. It switches
 * their fragments inside one container by hiding the old fragment and then showing or adding the
 * new one, keyed by fragment tag. currentTabId is the shared state: selectTab, showAssignmentTab
 * and hideTabFragment read or move it, so the previous tab can be hidden before the next is shown.
 * Launch intents and onNewIntent extras can route to the login screen, a web URL, a push target or
 * a given tab. It also listens for broadcast messages to refresh the unread badge, pass location
 * to the assignment view model, and open or close the printer connection as the app enters the
 * foreground or background.
 */
package com.valdanor.deliver;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.assignment.fragment.AssignmentFragment;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.deliver.home.ui.HomeFragment;
import com.valdanor.deliver.message.MessageFragment;
import com.valdanor.deliver.personal.PersonalFragment2;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.apm.util.ApmPageUtils;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.utils.UiUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.volantis.UpgradeManager;
import com.valdanor.router.Router;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 主页面
 *
 */
public class MainActivity extends BaseActivity {
    /**
     * Maps each tab tag to the fragment class built for it. The keys are the same tags used with
     * findFragmentByTag and in hideTabFragment, and the "PersonalFragment" tag yields a
     * PersonalFragment2.
     */
    private static HashMap<String, Class<? extends BaseFragment>> fragmentTypes;

    static {
        fragmentTypes = new HashMap<String, Class<? extends BaseFragment>>() {{
            put("HomeFragment", HomeFragment.class);
            put("AssignmentFragment", AssignmentFragment.class);
            put("MessageFragment", MessageFragment.class);
            put("PersonalFragment", PersonalFragment2.class);
        }};
    }

    /**
     * Bottom tab views, bound in initViews. The selection code toggles their selected state so
     * each tab's selector drawable shows which tab is active.
     */
    private View homeTab;
    private View messageTab;
    private View assignmentTab;
    private View personalTab;

    /**
     * Obtained in initData. onReceive writes location into it, and a double tap on the assignment
     * tab posts to its errorLiveData.
     */
    private AssignmentViewModel assignmentViewModel;
    /**
     * Reassigned each time showAssignmentTab finds or creates the assignment fragment.
     */
    private AssignmentFragment assignmentFragment;

    /**
     * View id of the tab being shown, or -1 before any tab is selected; hideTabFragment finds no
     * tag for -1, so the first selection hides nothing.
     */
    private int currentTabId = -1;
    /**
     * Time of the pending first tap on the assignment tab in milliseconds; 0 means no first tap is
     * waiting.
     */
    private long lastAssignmentTapMillis = 0;

    @Override
    public void initViews() {
        homeTab = findViewById(R.id.checked_home);
        assignmentTab =  findViewById(R.id.checked_assignment);
        messageTab = findViewById(R.id.checked_msg);
        personalTab = findViewById(R.id.checked_person);

        setupTab(homeTab, R.drawable.selector_home_tab, "首页");
        setupTab(assignmentTab, R.drawable.selector_assignment_tab, "任务");
        setupTab(messageTab, R.drawable.selector_msg_tab, "消息");
        setupTab(personalTab, R.drawable.selector_person_tab, "我的");
        // 默认选中第一个
        selectTab(R.id.checked_home);

        // These three names are the only messages onReceive acts on, one branch each.
        registerMessageTypes(Arrays.asList("message_location", "unread_message_count_change", "APP_FOREGROUND_CHANGED"));

        //更换状态栏
        UiUtils.applyStatusBar(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Intent parsing runs only while this experiment flag is on, and it defaults to on when no
        // value is set.
        if(AbTestManager.getBoolean("ab_is_jump_process_open_13700",true)){
            parseIntent(intent);
        }
    }

    @Override
    public void onReceive(Message2 message) {
        super.onReceive(message);

        // The payload's "lat" goes to offsetX and "lon" to offsetY; optDouble yields NaN when a
        // key is missing.
        if (SafeCollections.equals(message.name, "message_location")) {
            assignmentViewModel.offsetX = message.payload.optDouble("lat");
            assignmentViewModel.offsetY = message.payload.optDouble("lon");
        } else if (SafeCollections.equals(message.name, "unread_message_count_change")) {
            updateUnreadBadge();
        } else if (SafeCollections.equals(message.name, "APP_FOREGROUND_CHANGED")) {
            // A true state means the app came to the foreground, so the printer is reconnected to
            // the device the socket manager holds; false closes the connection.
            if (message.payload.optBoolean("state")) {
                PLog.i("Deliver.MainActivity", "PrinterManager received forground message");
                BluetoothDevice device = PrinterSocketManager.getInstance().getDevice();
                PrinterSocketManager.getInstance().connect(device, null);
            }else{
                PLog.i("Deliver.MainActivity", "PrinterManager received background message");
                PrinterSocketManager.getInstance().closeConnection();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //标记启动时间监控埋点点位“主页面创建”start
        AppStartMonitor.getInstance().markStart("main_activity_create");
        // Unless this flag turns the stat off, posting to the decor view defers the "visible" mark
        // to queued main-thread work after onCreate returns, so it lands after the create mark.
        if(!AbTestManager.getBoolean("ab_forbid_cold_start_stat_12500",false)) {
            //标记启动时间监控埋点点位“主页面可见”
            getWindow().getDecorView().post(() -> reportVisible());
        }



    }

    private static void reportVisible() {
        AppStartMonitor.getInstance().markStart("main_activity_visible");
    }

    /**
     * Handles two kinds of entry: a deep link with the custom scheme, whose "type" query parameter
     * picks an action, and an intent from a push notification, which MsgPushController routes. Any
     * exception is logged rather than thrown, so a malformed intent cannot stop the activity.
     */
    private void parseIntent(Intent intent) {
        try {
            PLog.i("Deliver.MainActivity", "parseIntent intent: " + intent);
            if (intent == null) {
                return;
            }
            PLog.i("Deliver.MainActivity", "parseIntent  schema:" + intent.getScheme());
            //来自上游
            if(TextUtils.equals(intent.getScheme(), "pdddeliver")){
                // A logged-out user is sent to the login screen and the link is dropped; NEW_TASK
                // with CLEAR_TASK starts login in a fresh task, removing this activity from the
                // stack.
                if(!AppContext.getInstance().getAccountManager().isLoggedIn()) {
                    PLog.i("Deliver.MainActivity", "not login");
                    PmmReportUtil.reportPushEvent("not_login", "", "MainActivity");
                    UrlRouter.getInstance().buildRouter("login_activity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).go(this);
                    return;
                }

                Uri uri = intent.getData();
                if(uri == null){
                    PLog.i("Deliver.MainActivity", "uri is null");
                    return;
                }

                String type = uri.getQueryParameter("type");
                if (TextUtils.isEmpty(type)) {
                    PLog.i("Deliver.MainActivity", "type is null uri:" + uri);
                    return;
                }

                // Only "jump" acts: it opens the link's "url" query parameter through UrlRouter,
                // so a link with type=jump&url=X opens X. Any other type is ignored.
                switch (type) {
                    case "jump":
                        PLog.i("Deliver.MainActivity", "type is jump uri:" + uri);
                        //这里点击，跳转到网页
                        String url = intent.getData().getQueryParameter("url");
                        PmmReportUtil.reportPushEvent("push_arrive", url, "MainActivity");
                        UrlRouter.getInstance().open(MainActivity.this, url);
                        break;
                    default:
                        break;
                }
            } else if (MsgPushController.isFromNotification(intent)) {
                PLog.i("Deliver.MainActivity", "fromNotification brand:" + RomOsUtil.getRomName());
                MsgPushController.routePushIntent(intent, this, "MainActivity_FromNotification");
            }
        } catch (Exception e) {
            PLog.i("Deliver.MainActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the stored unread count and shows it on the message tab. A count of 0 or less hides
     * the badge, 1 to 99 shows the number, and anything higher, such as 150, shows "99+".
     */
    private void updateUnreadBadge() {
        TextView unreadMsgCount = (TextView) messageTab.findViewById(R.id.unread_msg_count);
        int unreadCount = UserPrefs.getMessageUnreadCount();
        if (unreadCount > 0) {
            unreadMsgCount.setVisibility(View.VISIBLE);
        } else {
            unreadMsgCount.setVisibility(View.GONE);
        }
        String countText = String.valueOf(unreadCount);
        SafeCollections.setText(unreadMsgCount, unreadCount > 99?"99+":countText);
    }

    @Override
    public void onResume() {
        super.onResume();
        //标记启动时间监控埋点点位“主页面onResume”
        AppStartMonitor.getInstance().markStart("main_activity_resume");
        // The upgrade prompt is tried on each resume only while this flag is on; it defaults to
        // off.
        if (AbTestManager.getBoolean("ab_wait_rm_upgrade_13200", false)) {
            UpgradeManager.getInstance(getApplicationContext()).tryShowUpgrade(this, null);
        }
        updateUnreadBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, independent of the flag checked in onResume.
        UpgradeManager.getInstance(getApplicationContext()).startUpgrade();
    }

    /**
     * Wires a bottom tab: a click goes to onTabClick, and the title text and selector drawable are
     * set on the tab's child views.
     */
    private void setupTab(View tab, int drawerId, String titleText) {
        tab.setOnClickListener((v) -> MainActivity.this.onTabClick(v));
        TextView title = (TextView) tab.findViewById(R.id.checked_title_txt);
        SafeCollections.setText(title,titleText);

        ImageView checkedImg = (ImageView) tab.findViewById(R.id.checked_img);
        checkedImg.setImageResource(drawerId);
    }

    /**
     * Switches tab, then detects a double tap on the assignment tab. Taps at 1000 and 1400 ms are
     * 400 ms apart, under 600, so 1 is posted to errorLiveData and the timer resets to 0. A tap at
     * 1700 after one at 1000 is 700 ms apart, so it only starts a new pair.
     */
    private void onTabClick(View tab) {
        selectTab(tab.getId());

        // check double tap to refresh
        if (tab.getId() == R.id.checked_assignment) {
            long now = System.currentTimeMillis();
            // A zero timestamp means no first tap is waiting, either because none came yet or
            // because the last pair completed, so this tap starts a new pair.
            if (lastAssignmentTapMillis <= 0) {
                lastAssignmentTapMillis = now;
            } else if (now - lastAssignmentTapMillis < 600 && currentTabId == tab.getId()) {
                // 连续双击了，当前还在任务标签页，触发返回到第一页
                assignmentViewModel.errorLiveData.postValue(1);
                lastAssignmentTapMillis = 0;
            } else {
                lastAssignmentTapMillis = now;
            }
        }
    }

    /**
     * Re-selecting the current tab does nothing. Otherwise the old tab's fragment is hidden while
     * currentTabId still holds its id; then the id moves and the new tab is marked and shown.
     */
    private void selectTab(int id) {
        if (currentTabId == id) {
            return;
        }

        hideTabFragment(currentTabId);

        currentTabId = id;

        clearTabSelection();
        switch (id) {
            case R.id.checked_home:
                homeTab.setSelected(true);
                showFragment("HomeFragment");
                break;

            case R.id.checked_assignment:
                // useRefresh is true because the previous tab is already hidden and currentTabId
                // already points at the assignment tab, so hiding again would hide the assignment
                // fragment itself.
                showAssignmentTab(new Bundle(), true);
                break;

            case R.id.checked_msg:
                messageTab.setSelected(true);
                showFragment("MessageFragment");
                break;

            case R.id.checked_person:
                personalTab.setSelected(true);
                showFragment("PersonalFragment");
                break;

            default:
        }
    }

    /**
     * Called before marking a new tab so that only one tab appears selected.
     */
    private void clearTabSelection() {
        homeTab.setSelected(false);
        assignmentTab.setSelected(false);
        messageTab.setSelected(false);
        personalTab.setSelected(false);
    }

    /**
     * 展示标签
     */
    private void showFragment(String fragmentTag) {
        // A fragment found by tag is reused, for example one the FragmentManager restored after
        // the activity was recreated; a new one is made from fragmentTypes only when none exists.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            try {
                fragment = instantiateFragment(fragmentTag);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // 选择页恢复
        if (!fragment.isAdded()) {
            // A newly made fragment has its creation time recorded for page timing when APM
            // reporting is on. It is then added to the container under its tag so later lookups
            // find it; an existing fragment is only shown.
            if(ApmPageUtils.isApmReportEnabled()){
                PageTimeRecorderManager.getInstance().onFragmentCreated(fragment, SystemClock.elapsedRealtime());
            }
            // commitAllowingStateLoss lets the switch proceed even after the activity state was
            // saved, though that change is then not part of the saved state.
            fragmentTransaction.add(R.id.container, fragment, fragmentTag)
                    .commitAllowingStateLoss();
        } else {
            fragmentTransaction.show(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the assignment tab with the given arguments. useRefresh false is the path from
     * onNewIntent: the tab shown before is hidden here, and if the assignment fragment already
     * exists, its filter status is reset with an empty string after it is shown. Exceptions during
     * the switch are caught and printed.
     */
    private void showAssignmentTab(Bundle args, boolean useRefresh) {
        if (!useRefresh) {
            // 切从其他标签切回来，隐藏其他标签
            hideTabFragment(currentTabId);
        }

        // Set here directly because onNewIntent reaches this method without going through
        // selectTab.
        currentTabId = R.id.checked_assignment;

        homeTab.setSelected(false);
        messageTab.setSelected(false);
        personalTab.setSelected(false);
        assignmentTab.setSelected(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("AssignmentFragment");
            if (fragment == null) {
                try {
                    fragment = createTabFragment("AssignmentFragment");
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            assignmentFragment = (AssignmentFragment) fragment;
            // Arguments are set on every call, including on a fragment that is already added.
            assignmentFragment.setArguments(args);

            // 选择页恢复
            if (!assignmentFragment.isAdded()) {
                if(ApmPageUtils.isApmReportEnabled()){
                    PageTimeRecorderManager.getInstance().onFragmentCreated(assignmentFragment, SystemClock.elapsedRealtime());
                }
                fragmentTransaction.add(R.id.container, fragment, "AssignmentFragment")
                        .commitAllowingStateLoss();
            } else {
                fragmentTransaction.show(assignmentFragment).commitAllowingStateLoss();
                if (!useRefresh) {
                    assignmentFragment.onFilterStatus("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the name up in fragmentTypes. A name not in the map is treated as a web page address
     * and opened in the routed web fragment with its back button hidden.
     */
    private Fragment createTabFragment(String tabName) throws InstantiationException, IllegalAccessException {
        Class<? extends BaseFragment> clazz = SafeCollections.get(fragmentTypes, tabName);
        if (clazz != null) {
            return clazz.newInstance();
        }

        PLog.i("Deliver.MainActivity", "create web tab tag = " + tabName);
        Bundle bundle = new Bundle();
        bundle.putString("url", tabName);
        bundle.putBoolean("isHideBackBtn", true);
        return (Fragment)Router.build("station_web_fragment").with(bundle).getFragment(this);
    }

    /**
     * Each flag counts as set when passed either as a boolean extra or as the string "true". The
     * package flag is checked before the message flag, which is checked before the personal flag,
     * and an intent with none of them leaves the tab unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //包裹通知跳转到包裹列表
        if (intent.getBooleanExtra("msg_go_package_tab", false) ||
                TextUtils.equals("true", intent.getStringExtra("msg_go_package_tab"))) {
            showAssignmentTab(intent.getExtras(), false);
        } else if (intent.getBooleanExtra("go_message_tab", false)
                || TextUtils.equals("true", intent.getStringExtra("go_message_tab"))) {
            selectTab(R.id.checked_msg);
        } else if (intent.getBooleanExtra("go_personal_tab", false)
                || TextUtils.equals("true", intent.getStringExtra("go_personal_tab"))) {
            selectTab(R.id.checked_person);
        }
    }

    /**
     * 隐藏上个fragment
     */
    private void hideTabFragment(int tabId) {
        // Maps a tab view id back to its fragment tag. Any other id, including the initial -1,
        // leaves the tag null and the method returns without a transaction.
        String tabFragmentTag = null;
        switch (tabId) {
            case R.id.checked_home:
                tabFragmentTag = "HomeFragment";
                break;

            case R.id.checked_assignment:
                tabFragmentTag = "AssignmentFragment";
                break;

            case R.id.checked_msg:
                tabFragmentTag = "MessageFragment";
                break;

            case R.id.checked_person:
                tabFragmentTag = "PersonalFragment";
                break;

            default:
        }

        if (TextUtils.isEmpty(tabFragmentTag)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tabFragmentTag);
        // Nothing is hidden if the tab's fragment was never added.
        if (fragment != null) {
            PLog.e("Deliver.MainActivity", "hidePreFragment end");
            fragmentTransaction.hide(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Unlike createTabFragment, there is no fallback here, so the name is expected to be a key of
     * fragmentTypes.
     */
    private Fragment instantiateFragment(String name) throws InstantiationException, IllegalAccessException {
        Class<? extends BaseFragment> clazz = SafeCollections.get(fragmentTypes, name);
        return clazz.newInstance();
    }

    @Override
    public void initData() {
        super.initData();
        // The view model is scoped to this activity, so onReceive and onTabClick share this one
        // instance, which also survives configuration changes.
        assignmentViewModel = ViewModelProviders.of(this).get(AssignmentViewModel.class);
    }
}
