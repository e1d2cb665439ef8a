/*
 * Base adapter for paged RecyclerView lists that always adds one footer row after the data rows.
 * Subclasses create and bind the data rows through initViewHolder and doBindViewHolder. The footer
 * view is built here and shows one of four load states set by setFooterState. setItems either
 * replaces or extends the list, and the footer position always follows the current item count.
 */
package com.peltevo.yaobao.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.peltevo.yaobao.view.PageAdapterLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表的 Adapter：数据行之后固定一行 PageAdapterLoadingView 作为页脚，显示加载状态。
 */
public abstract class BasePageAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int FOOTER_HIDE = 0;
    public static final int FOOTER_LOADING = 1;
    public static final int FOOTER_LOAD_MORE = 2;
    public static final int FOOTER_LOAD_FINISHED = 3;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Shared with subclasses so doBindViewHolder can read the row's item; positions below its size
     * are data rows.
     */
    protected List<T> mItems = new ArrayList<T>();

    private int mFooterState = FOOTER_HIDE;

    public List<T> getItems() {
        return mItems;
    }

    /**
     * @param append false 时替换全部数据（第 0 页），true 时追加（之后的页）
     */
    public void setItems(List<T> items, boolean append) {
        if (!append) {
            mItems.clear();
        }
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the footer row, at index mItems.size(), is rebound; with 10 items that is position 10.
     */
    public void setFooterState(int state) {
        mFooterState = state;
        notifyItemChanged(mItems.size());
    }

    protected abstract RecyclerView.ViewHolder initViewHolder(ViewGroup parent);

    protected abstract void doBindViewHolder(RecyclerView.ViewHolder holder, int pos);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(new PageAdapterLoadingView(parent.getContext()));
        }
        return initViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            PageAdapterLoadingView footer = (PageAdapterLoadingView) holder.itemView;
            switch (mFooterState) {
                case FOOTER_LOADING:
                    footer.loading();
                    break;
                case FOOTER_LOAD_MORE:
                    footer.loadMore();
                    break;
                case FOOTER_LOAD_FINISHED:
                    footer.loadFinished();
                    break;
                // FOOTER_HIDE and any unknown state both hide the footer.
                default:
                    footer.hide();
                    break;
            }
        } else {
            doBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // The footer row is counted even when hidden, so an empty list still has one row.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 items, positions 0 to 9 are data and position 10 is the footer.
        return position == mItems.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(PageAdapterLoadingView v) {
            super(v);
        }
    }
}
