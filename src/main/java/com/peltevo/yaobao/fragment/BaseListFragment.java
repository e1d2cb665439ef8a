/*
 * Base screen for paged lists: subclasses supply the adapter, the network task for a page, the
 * page size and the parsing, while this class decides which page is requested and how its result
 * reaches the adapter. loadPage records the requested page in mLoadingPage and OnLoadEnd reads it
 * back, so each result is matched to the page that was asked for. Page 0 replaces the list and can
 * interrupt any load; later pages append and start only when idle and not finished.
 */
package com.peltevo.yaobao.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.adapter.BasePageAdapter;
import com.peltevo.yaobao.util.ConnectTask;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.view.TitleView;

import java.util.List;

/**
 * 分页列表界面：第 0 页替换列表，之后的页追加；滑到页脚加载下一页，下拉刷新重新加载第 0 页。
 */
public abstract class BaseListFragment extends BaseFragment implements ConnectionUtil.OnDataLoadEndListener {

    protected TitleView mTitleView;

    protected RecyclerView mViewList;

    protected BasePageAdapter mAdapter;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected View mEmptyView;

    private ConnectTask mNetTask;

    // 正在加载的页，-1 表示没有在加载
    private int mLoadingPage = -1;

    // 已加载的最后一页
    private int mPageIndex = -1;

    /**
     * Set when a page returns fewer rows than getSizeInPage or when page 0 fails; it blocks
     * next-page loads until page 0 is loaded again.
     */
    private boolean mLoadFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_normal, container, false);
        initViews(view);
        // 子类在 initViews 里读完参数之后才加载第 0 页
        loadPage(0);
        return view;
    }

    protected void initViews(View containerView) {
        mTitleView = (TitleView) containerView.findViewById(R.id.title_view);
        mEmptyView = containerView.findViewById(R.id.empty_propt);

        mSwipeRefreshLayout = (SwipeRefreshLayout) containerView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshLayout.setEnabled(isSwipeRefreshLayoutEnabled());
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1, R.color.swipe_refrsh_color2,
                R.color.swipe_refrsh_color3, R.color.swipe_refrsh_color4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(0);
            }
        });

        mViewList = (RecyclerView) containerView.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(containerView.getContext());
        mViewList.setLayoutManager(layoutManager);
        mAdapter = initAdapter();
        mViewList.setAdapter(mAdapter);
        mViewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 页脚露出来时加载下一页；滚动和布局中不能改 Adapter，所以 post
                if (mPageIndex >= 0 && mLoadingPage < 0 && !mLoadFinished
                        && layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1) {
                    // Several scroll events can post before the first one runs; the later loadPage
                    // calls return early because mLoadingPage is already set. The mPageIndex >= 0
                    // check keeps this from firing before page 0 has arrived.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadPage(mPageIndex + 1);
                        }
                    });
                }
            }
        });
    }

    protected void loadPage(int pageIndex) {
        // A refresh (page 0) is never refused and cancels whatever task is running; a next page
        // waits until nothing is loading and the list is not finished.
        if (pageIndex > 0 && (mLoadingPage >= 0 || mLoadFinished)) {
            return;
        }
        if (mNetTask != null) {
            mNetTask.cancel(true);
        }
        mLoadingPage = pageIndex;
        // A refresh of a non-empty list shows only the swipe spinner; the footer spinner is for
        // next pages or for the very first load.
        if (pageIndex > 0 || mAdapter.getItems().isEmpty()) {
            mAdapter.setFooterState(BasePageAdapter.FOOTER_LOADING);
        }
        mNetTask = initNetTask(pageIndex);
    }

    @Override
    public void OnLoadEnd(String result) {
        // The page is taken from mLoadingPage, the only record of which request this result
        // answers.
        int page = mLoadingPage;
        mLoadingPage = -1;
        mNetTask = null;
        // -1 means nothing is pending, as after onDestroyView, so a late result is dropped without
        // touching the views.
        if (page < 0) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);

        List list = convertToBeanList(result);
        if (list == null && page > 0) {
            // 失败，再滑到页脚时重试
            mAdapter.setFooterState(BasePageAdapter.FOOTER_LOAD_MORE);
            return;
        }
        // A failed page 0 reaches here with null: the list is cleared, marked finished and the
        // empty view shown.
        mAdapter.setItems(list, page > 0);
        mPageIndex = page;
        // With getSizeInPage 20, a page of 20 rows leaves more to load, while a page of 7 ends the
        // list.
        mLoadFinished = list == null || list.size() < getSizeInPage();

        boolean empty = mAdapter.getItems().isEmpty();
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mAdapter.setFooterState(empty ? BasePageAdapter.FOOTER_HIDE
                : (mLoadFinished ? BasePageAdapter.FOOTER_LOAD_FINISHED : BasePageAdapter.FOOTER_LOAD_MORE));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mNetTask != null) {
            mNetTask.cancel(true);
            mNetTask = null;
        }
        // Together with the cancel, this makes any result that still arrives hit the page < 0
        // check in OnLoadEnd.
        mLoadingPage = -1;
    }

    /**
     * 把接口返回的数据转成一页的列表，失败时返回 null
     */
    protected abstract List convertToBeanList(String apiResult);

    protected abstract BasePageAdapter initAdapter();

    protected abstract boolean isSwipeRefreshLayoutEnabled();

    /**
     * 每页的条数，不足一页表示已经加载完
     */
    protected abstract int getSizeInPage();

    /**
     * 开始加载第 pageIndex 页（从 0 开始），结果交给 OnLoadEnd
     */
    protected abstract ConnectTask initNetTask(int pageIndex);
}
