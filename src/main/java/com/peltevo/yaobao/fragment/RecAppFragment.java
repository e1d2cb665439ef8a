/*
 * Shows a paged, pull-to-refresh list of recommended apps fetched from the server, and drives each
 * row's download, install, update or launch action through the system DownloadManager. initViews
 * sets up the title, reads the request action from the arguments and registers a broadcast
 * receiver. initNetTask and convertToBeanList then feed pages of RecAppInfo to the base list
 * fragment. While the fragment is resumed, a ContentObserver on the downloads table calls
 * updateAllDownloadingGameInfoProgress, which reconciles a persisted game-id to download-id map
 * with DownloadManager and updates each row's progress. Every list refresh goes through mHandler's
 * MSG_NOTIFY_DATE_CHANGED message.
 */
package com.peltevo.yaobao.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavio.util.MThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.BaseFragmentActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.adapter.BasePageAdapter;
import com.peltevo.yaobao.bean.ApplicationBean;
import com.peltevo.yaobao.bean.RecAppInfo;
import com.peltevo.yaobao.bean.RecAppResult;
import com.peltevo.yaobao.util.ConnectTask;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.ImgLoaderUtil;
import com.peltevo.yaobao.util.LogUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.view.CtDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐游戏界面
 *
 */
public class RecAppFragment extends BaseListFragment implements View.OnClickListener {

    // 下载状态的数据库表
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * The only message mHandler handles. Each path that changes row state posts it, so
     * notifyDataSetChanged always runs on the handler's thread and not on the caller's thread.
     */
    private static final int MSG_NOTIFY_DATE_CHANGED = 1;

    /**
     * Page size that getSizeInPage reports to the base list and that initNetTask sends with every
     * request.
     */
    private static final int SIZE_IN_PAGE = 30;

    /**
     * Obtained in initViews. Util.downLoad uses it to enqueue downloads, and
     * updateAllDownloadingGameInfoProgress uses it to query download status.
     */
    DownloadManager mDownloadManager;

    AppInstallReceiver mAppInstallReceiver;

    /**
     * Action parameter sent with each page request. It is reset to this same default when the
     * argument is missing or empty, so initNetTask never sends an empty value.
     */
    private String mAct = "gamelist";

    /**
     * Built with mHandler, so onChange is delivered on that handler's looper. It is registered
     * only between onResume and onPause.
     */
    private DownloadChangeObserver mDownloadChangeObserver;

    @Override
    protected void initViews(View containerView) {
        super.initViews(containerView);

        mDownloadManager = (DownloadManager) containerView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        if (getActivity() != null) {
            if (getActivity() instanceof BaseFragmentActivity) {
                BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
                activity.initSystemBarTint(mTitleView, 0);
            }
        }
        // Created here because onResume registers this exact instance and onPause unregisters it.
        mDownloadChangeObserver = new DownloadChangeObserver(mHandler);
        // Needs an attached activity, because regReceiver registers through getActivity().
        regReceiver();

        mTitleView.setTitleBackOnClickListener(this);
        mTitleView.setTitleBackVisibility(View.VISIBLE);

        if (getArguments() != null) {
            // 初始化标题
            String title = getArguments().getString("ext_title");
            // 推荐游戏界面的标题
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.rec_app_default_title);
            }

            // 推荐游戏界面加载数据的参数
            mAct = getArguments().getString("ext_act");
            // getString returns null when the key is absent, and TextUtils.isEmpty treats null as
            // empty, so both cases fall back to the default.
            if (TextUtils.isEmpty(mAct)) {
                mAct = "gamelist";
            }

            if (title != null) {
                mTitleView.setTitle(title);
            }

        }
    }

    /**
     * Parses the JSON into RecAppResult and returns its game list. It returns null when parsing
     * yields nothing or the list is absent. Each item's downloaded flag is refreshed first, so a
     * row whose APK is already on disk binds with Install on its first display.
     */
    @Override
    protected List convertToBeanList(String apiResult) {

        RecAppResult result = App.getInstance().getBeanFromJson(apiResult, RecAppResult.class);

        List<RecAppInfo> gameItems = null;
        if (result != null) {
            gameItems = result.game;
            if (gameItems != null) {
                // 根据文件是否被下载过，更新结果的下载标志
                for (RecAppInfo appInfo : gameItems) {
                    appInfo.updateIsDownloaded();
                }
            }
        }

        return gameItems;
    }

    @Override
    protected BasePageAdapter initAdapter() {
        return new RecAppAdapter();
    }

    @Override
    protected boolean isSwipeRefreshLayoutEnabled() {
        return true;
    }

    @Override
    protected int getSizeInPage() {
        return SIZE_IN_PAGE;
    }

    /**
     * Builds the request for one page from the stored passport, mAct, the page index and the page
     * size, and passes this fragment as the listener.
     */
    @Override
    protected ConnectTask initNetTask(int pageIndex) {

        String passport = ConnectionUtil.getInstance().getPassport(mTitleView.getContext());
        LogUtil.d("cx","mAct----"+mAct);
        return ConnectionManager.getInstance().getGameList(mViewList.getContext(), passport, mAct,
                pageIndex, getSizeInPage(), this);
    }

    /**
     * Row buttons carry their bind position as a tag, set in doBindViewHolder, so the tag indexes
     * mAdapter.getItems() directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rec_app_item_bt_tv:
                RecAppInfo appInfo = (RecAppInfo) mAdapter.getItems().get((int) v.getTag());
                handleDownloadBtnClick(appInfo);
                break;

            case R.id.title_back:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * 手动点击下载按钮
     *
     * @param appInfo
     */
    private void handleDownloadBtnClick(final RecAppInfo appInfo) {
        // If the app is installed with an older version code, a dialog offers install or update.
        // If the installed version is current, the app is launched. If it is not installed, an APK
        // already on disk is installed. Otherwise a download starts, with a prompt first on mobile
        // data and a message when there is no network.
        final Context context = mTitleView.getContext();
        int installedVersionCode = appInfo.isInstalled(context);
        // -10 表示未安装
        if (installedVersionCode != -10) {
            // Example: a server vercode of 5 against an installed 3 shows the update dialog. An
            // installed vercode of 5 or higher launches the app directly.
            if (appInfo.vercode > installedVersionCode) {
                // 已安装，更新提示
                String msg = appInfo.note;

                // The mobile-data warning is added only when a network is up, it is not Wi-Fi, and
                // the APK is not already on disk.
                if (ConnectionUtil.getInstance().isNetworkConnected(context)
                        && !Util.isWifiConnected(context)) {
                    if (!appInfo.updateIsDownloaded()) {
                        msg = msg + "\n" + context.getString(R.string.tip_update_no_wifi);
                    }
                }

                // A forced update turns the negative button into Cancel, which does nothing.
                // Otherwise that button launches the installed version.
                final boolean forceUpdate = "1".equals(appInfo.isforce);

                CtDialog.Builder b = new CtDialog.Builder(context).setTitle(R.string.tip)
                        .setMessage(msg)
                        .setPositiveButton(appInfo.isDownloaded() ? R.string.install : R.string.update_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again at click time, because the download may finish
                                // between showing the dialog and the tap.
                                if (appInfo.updateIsDownloaded()) {
                                    Util.installAPK(context, appInfo.getDownloadDstFile());
                                } else {
                                    startDownload(appInfo);
                                }
                            }
                        }).setNegativeButton(forceUpdate ? R.string.cancel : R.string.launch_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!forceUpdate) {
                                    Util.luancheApp(context, appInfo.pkg, appInfo.cls);
                                }
                            }
                        });

                CtDialog dialog = b.create();
                dialog.show();
            } else {
                Util.luancheApp(context, appInfo.pkg, appInfo.cls);
            }

        } else {
            // 未安装，检查是否下载中
            if (appInfo.isDownloaded()) {
                // 已下载，去安装
                Util.installAPK(context, appInfo.getDownloadDstFile());
            } else {
                // 未下载，检查网络是否可用
                if (ConnectionUtil.getInstance().isNetworkConnected(context)) {
                    if (!Util.isWifiConnected(context)) {
                        // 非wifi，提示流量
                        String msg = context.getString(R.string.tip_install_no_wifi);

                        CtDialog dialog = new CtDialog.Builder(context).setTitle(R.string.tip)
                                .setMessage(msg)
                                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A non-zero downloading id means a download is already
                                        // tracked, so the same APK is not enqueued twice.
                                        if (appInfo.getDownloadingId(context) == 0) {
                                            startDownload(appInfo);
                                        }
                                    }
                                }).create();
                        dialog.show();
                    } else {
                        // Same guard as in the mobile-data dialog. A tap on a row that is already
                        // downloading does nothing.
                        if (appInfo.getDownloadingId(context) == 0) {
                            // wifi 直接下载
                            startDownload(appInfo);
                        }
                    }
                } else {
                    // 无网络
                    DialogUtil.getInstant(context).showMsg(context.getString(R.string.network_not_connection));
                }
            }
        }
    }

    /**
     * 下载
     *
     * @param appInfo
     */
    public void startDownload(RecAppInfo appInfo) {
        // Progress is set to 5, the same floor the progress updater clamps to, so the bar appears
        // at once, before the first observer callback.
        Util.downLoad(mTitleView.getContext(), appInfo, mDownloadManager);
        // 启动之后，立即显示进度
        appInfo.progress = 5;
        mHandler.sendEmptyMessage(MSG_NOTIFY_DATE_CHANGED);
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the fragment. Tasks run through MThreadManager post here instead of touching the
     * adapter themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NOTIFY_DATE_CHANGED:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Paged adapter over RecAppInfo. Each bind recomputes the row state from installed-package
     * info, files on disk and the stored download ids.
     */
    private class RecAppAdapter extends BasePageAdapter<RecAppInfo> {

        @Override
        protected RecyclerView.ViewHolder initViewHolder(ViewGroup parent) {
            View v = View.inflate(parent.getContext(), R.layout.rec_app_item, null);
            return new RecAppViewHolder(v);
        }

        @Override
        public void doBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof RecAppViewHolder) {
                RecAppViewHolder h = (RecAppViewHolder) holder;

                RecAppInfo app = mItems.get(pos);

                // onClick reads this position back to find the item, so it must be set on every
                // bind.
                h.rec_app_item_bt_tv.setTag(pos);

                ImageLoader imageLoader = ImgLoaderUtil.getInstance(mTitleView.getContext()).getImageLoader(h.rec_app_item_title.getContext());
                // Cancels any pending load on a recycled ImageView, so an earlier row's logo
                // cannot land in this row after the new one starts.
                imageLoader.cancelDisplayTask(h.rec_app_item_iv);
                imageLoader.displayImage(app.logo, h.rec_app_item_iv);

                h.rec_app_item_title.setText(app.name);
                h.rec_app_item_desc.setText(app.intro);
                // Holders are recycled, so the upgrade badge and the progress bar are cleared
                // first. They are set again below only when this item needs them.
                h.rec_app_item_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // 隐藏进度条
                h.rec_app_item_progress.setProgress(0);
                // Installed rows show Launch, plus a badge when the server version code is higher.
                // Rows not installed show Install when the file exists, Download when no download
                // id is stored, and Downloading with progress otherwise.
                int appInstalledVersionCode = app.isInstalled(h.rec_app_item_title.getContext());
                if (appInstalledVersionCode != -10) {
                    // 已安装
                    if (app.vercode > appInstalledVersionCode) {
                        // 有更新
                        h.rec_app_item_title.setCompoundDrawablesWithIntrinsicBounds(null, null, h.rec_app_item_title
                                .getResources()
                                .getDrawable(R.drawable.shengji), null);

                    }
                    h.rec_app_item_bt_tv.setText(R.string.launch_app);

                    long id = app.getDownloadingId(h.rec_app_item_title.getContext());
                    // Once the file exists, binding clears the stored download id, so the row
                    // stops showing progress and no further status queries are made for it.
                    if (app.isDownloaded()) {
                        // 删掉下载了但是没有删掉的记录id
                        app.delDownloadingId(h.rec_app_item_title.getContext());
                        h.rec_app_item_progress.setProgress(0);
                    } else if (id > 0) {
                        h.rec_app_item_progress.setProgress(app.progress);
                    }

                } else {
                    // 查询是否已经下载完毕，未删除
                    if (app.isDownloaded()) {
                        app.delDownloadingId(h.rec_app_item_title.getContext());
                        h.rec_app_item_bt_tv.setText(R.string.install);
                    } else {
                        long downloadingId = app.getDownloadingId(h.rec_app_item_title.getContext());
                        if (downloadingId == 0) {
                            // 未安装，未下载
                            h.rec_app_item_bt_tv.setText(R.string.download);
                        } else {
                            // 未安装，下载中
                            h.rec_app_item_bt_tv.setText(R.string.downloading);
                            h.rec_app_item_progress.setProgress(app.progress);
                        }
                    }
                }
            }
        }

        /**
         * Looks up the row's views once per holder. Every holder's button shares the fragment as
         * its click listener, which dispatches on the view id.
         */
        class RecAppViewHolder extends RecyclerView.ViewHolder {

            ImageView rec_app_item_iv;

            TextView rec_app_item_title;

            TextView rec_app_item_desc;

            Button rec_app_item_bt_tv;

            ProgressBar rec_app_item_progress;

            public RecAppViewHolder(View v) {
                super(v);

                rec_app_item_iv = (ImageView) v.findViewById(R.id.rec_app_item_iv);
                rec_app_item_title = (TextView) v.findViewById(R.id.rec_app_item_title);
                rec_app_item_desc = (TextView) v.findViewById(R.id.rec_app_item_desc);
                rec_app_item_bt_tv = (Button) v.findViewById(R.id.rec_app_item_bt_tv);
                rec_app_item_progress = (ProgressBar) v.findViewById(R.id.rec_app_item_progress);

                rec_app_item_bt_tv.setOnClickListener(RecAppFragment.this);

            }

        }
    }

    /**
     * 下载状态的监听器
     *
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // onChange can fire many times during one download. The list is refreshed only when
            // some tracked row's progress or state actually changed.
            if (updateAllDownloadingGameInfoProgress()) {
                mHandler.sendEmptyMessage(MSG_NOTIFY_DATE_CHANGED);
            }
        }
    }

    /**
     * 在下载管理器查询当前的下载任务，更新下载进度
     */
    boolean updateAllDownloadingGameInfoProgress() {
        // Walks the stored game-id to download-id map and skips games not in the current list.
        // Example: 3,000,000 of 10,000,000 bytes gives 30. 10,000 of 10,000,000 gives 0, which is
        // raised to 5. It returns true when any row's progress changed or any tracking entry was
        // dropped.
        boolean hasChanged = false;
        if (mAdapter != null && mAdapter.getItems() != null) {
            ApplicationBean bean = App.getInstance().getDownloadingStates(mTitleView.getContext());
            // Iterates over a copy of the keys, because entries are removed inside the loop.
            // Removing while iterating the live keySet would throw
            // ConcurrentModificationException.
            for (String id : new ArrayList<String>(bean.mGameDownloads.keySet())) {
                RecAppInfo info = queryByGameId(id);
                if (info != null) {
                    String downloadingId = bean.mGameDownloads.get(id);
                    // Download ids are stored as strings in the map and parsed here for the query.
                    long id_long = Long.parseLong(downloadingId);
                    //查询下载状态
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id_long);
                    Cursor cursor = mDownloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                //正在下载，更新进度
                                int bytes_download = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int oldProgress = info.progress;
                                // Multiplying by 100L keeps the product in long. With int, bytes
                                // beyond about 21,474,836 would overflow when multiplied by 100.
                                info.progress = (int) (bytes_download * 100L / info.size);
                                // Clamps progress to the range 5 to 100. The floor of 5 matches
                                // startDownload, so a started download never shows an empty bar.
                                info.progress = Math.min(Math.max(5, info.progress), 100);
                                if (info.progress != oldProgress) {
                                    hasChanged = true;
                                }
                                break;
                            // Paused, failed and successful downloads all stop being tracked here.
                            // A successful download also refreshes the downloaded flag and starts
                            // the APK install.
                            default:
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    info.updateIsDownloaded();
                                    Util.installAPK(mTitleView.getContext(), info.getDownloadDstFile());
                                }
                                // 暂停、完成或者失败，删除下载记录
                                bean.mGameDownloads.remove(id);
                                // Saved right away, so the map on disk matches the map in memory
                                // after each removal.
                                bean.saveToDisk(mTitleView.getContext());
                                hasChanged = true;
                                break;
                        }
                    } else {
                        //下载任务已经不在下载管理器里面，作废此任务
                        bean.mGameDownloads.remove(id);
                        bean.saveToDisk(mTitleView.getContext());
                        hasChanged = true;
                    }

                    // Closed in both branches, including the one where moveToFirst found no row.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return hasChanged;
    }

    /**
     * 根据游戏id,查询当前列表中当中
     *
     * @param gameId
     */
    public RecAppInfo queryByGameId(String gameId) {
        // Linear scan that returns the first item with a matching gameid, or null. Items whose
        // gameid is null never match. mAdapter must be non-null, as the only caller here checks.
        if (mAdapter.getItems() != null) {
            for (RecAppInfo info : (List<RecAppInfo>) mAdapter.getItems()) {
                if (info.gameid != null && info.gameid.equals(gameId)) {
                    return info;
                }
            }
        }
        return null;
    }

    //监听应用程序的更新和下载完成
    private class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same receiver handles both registered actions and tells them apart by the
            // intent's action string.
            if ("com.peltevo.yaobao.ACTION_REC_APP_DOWNLOAD_COMPLETED".equals(intent.getAction())) {
                //应用下载结束
                final String gameID = intent.getStringExtra("ext_rec_app_id");
                // The flag update runs on MThreadManager. No refresh is posted from this branch,
                // so the row shows the change at the next notify.
                if (!TextUtils.isEmpty(gameID) && mAdapter != null && mAdapter.getItems() != null) {
                    //更新list里的下载标志
                    MThreadManager.getInstant().run(new Runnable() {
                        @Override
                        public void run() {
                            for (RecAppInfo info : (List<RecAppInfo>) mAdapter.getItems()) {
                                if (gameID.equals(info.gameid)) {
                                    info.updateIsDownloaded();
                                    break;
                                }
                            }
                        }
                    });
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {

                // Package broadcasts carry a "package:" data URI, whose scheme-specific part is
                // the package name.
                final String pkg = intent.getData().getSchemeSpecificPart();
                //应用已安装更新list里的信息
                MThreadManager.getInstant().run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdapter != null && mAdapter.getItems() != null) {
                                // Reads the replaced package's new versionName. If the package is
                                // not found, the catch below leaves the rows unchanged and posts
                                // no refresh.
                                String ver = getActivity().getPackageManager().getPackageInfo(pkg, 0).versionName;
                                for (RecAppInfo info : (List<RecAppInfo>) mAdapter.getItems()) {
                                    if (info.pkg != null && info.pkg.equals(pkg)) {
                                        info.version = ver;
                                    }
                                }
                                mHandler.sendEmptyMessage(MSG_NOTIFY_DATE_CHANGED);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }

    /**
     * Unregisters first so that repeated calls do not register twice. On the first call the
     * receiver is not registered yet, and the caught exception is ignored.
     */
    private void regReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts only match a filter that declares the "package" data scheme.
        filter.addDataScheme("package");
        if (mAppInstallReceiver == null) {
            mAppInstallReceiver = new AppInstallReceiver();
        }
        try {
            getActivity().unregisterReceiver(mAppInstallReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().registerReceiver(mAppInstallReceiver, filter);

        // Uses a separate filter because a filter that declares a data scheme does not match
        // intents without data, such as this custom action.
        getActivity().registerReceiver(mAppInstallReceiver, new IntentFilter("com.peltevo.yaobao.ACTION_REC_APP_DOWNLOAD_COMPLETED"));
    }

    /**
     * Registers with descendants enabled, so changes to individual download rows under CONTENT_URI
     * are reported. It also refreshes once, to pick up installs that happened while the fragment
     * was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        //注册监听下载状态的观察者
        getActivity().getContentResolver()
                .registerContentObserver(CONTENT_URI, true, mDownloadChangeObserver);

        mHandler.sendEmptyMessage(MSG_NOTIFY_DATE_CHANGED);
    }

    /**
     * No progress callbacks arrive while paused. The persisted map lets the next onChange resync
     * every tracked download.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().getContentResolver()
                .unregisterContentObserver(mDownloadChangeObserver);
    }

    /**
     * The unregister can throw if the receiver is already unregistered. The exception is
     * deliberately ignored during teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAppInstallReceiver != null) {
            try {
                getActivity().unregisterReceiver(mAppInstallReceiver);
            } catch (Exception e) {
                ;
            }
        }
    }
}
