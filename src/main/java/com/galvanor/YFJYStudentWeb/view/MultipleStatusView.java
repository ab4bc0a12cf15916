/*
 * A RelativeLayout that switches between its content children and one of five status views:
 * loading, no network, download wait, error and empty. Each show method inflates its view on first
 * use, adds it as a child and records it in mStatusViews, then showStatusView makes that view
 * visible and hides every other child; showContent instead hides all status views and shows the
 * rest. The retry listener goes onto the error and no-network views both when they are inflated
 * and when a listener is set later, so it makes no difference which of those calls comes first.
 */
package com.galvanor.YFJYStudentWeb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvanor.YFJYStudentWeb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多状态布局：加载中/无网络/等待下载/出错/空 和内容。
 * XML 中的子View即内容View，状态View首次使用时加载并添加到本布局。
 */
public class MultipleStatusView extends RelativeLayout {

    private View mLoadingView;
    private View mNoNetworkView;
    private View mDownloadWaitView;
    private View mErrorView;
    private View mEmptyView;

    /**
     * 已添加的状态View，其余子View都算内容View
     */
    private final List<View> mStatusViews = new ArrayList<>();

    /**
     * Shared by both retry views; it may be null, which leaves them without a click handler.
     */
    private OnClickListener mOnRetryClickListener;

    public MultipleStatusView(Context context, AttributeSet attrs) {
        // Passes defStyleAttr 0, so no default style attribute applies.
        this(context, attrs, 0);
    }

    public MultipleStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 显示加载中
     */
    public void showLoading() {
        if (mLoadingView == null) {
            mLoadingView = inflateStatusView(R.layout.view_status_loading);
        }
        showStatusView(mLoadingView);
    }

    /**
     * 显示无网络
     */
    public void showNoNetwork() {
        if (mNoNetworkView == null) {
            mNoNetworkView = inflateStatusView(R.layout.view_status_no_network);
            // Uses whatever listener is current at inflation; a listener set later is attached by
            // setOnRetryClickListener.
            setRetryListener(mNoNetworkView, R.id.no_network_retry_view);
        }
        showStatusView(mNoNetworkView);
    }

    /**
     * 显示等待课件下载
     */
    public void showDownloadWait() {
        if (mDownloadWaitView == null) {
            mDownloadWaitView = inflateStatusView(R.layout.view_status_download_wait);
        }
        showStatusView(mDownloadWaitView);
    }

    /**
     * 显示出错
     */
    public void showError() {
        if (mErrorView == null) {
            mErrorView = inflateStatusView(R.layout.view_status_error);
            setRetryListener(mErrorView, R.id.error_retry_view);
        }
        showStatusView(mErrorView);
    }

    /**
     * 显示空内容
     */
    public void showEmpty() {
        if (mEmptyView == null) {
            mEmptyView = inflateStatusView(R.layout.view_status_empty);
        }
        showStatusView(mEmptyView);
    }

    /**
     * 显示内容，隐藏所有状态View
     */
    public void showContent() {
        showStatusView(null);
    }

    /**
     * 设置重试点击监听（出错和无网络页面的重试View）
     */
    public void setOnRetryClickListener(OnClickListener onRetryClickListener) {
        mOnRetryClickListener = onRetryClickListener;
        // Views not yet inflated get the listener when their show method first runs.
        if (mErrorView != null) {
            setRetryListener(mErrorView, R.id.error_retry_view);
        }
        if (mNoNetworkView != null) {
            setRetryListener(mNoNetworkView, R.id.no_network_retry_view);
        }
    }

    private void setRetryListener(View statusView, int retryId) {
        View retryView = statusView.findViewById(retryId);
        // A layout without the retry id is tolerated and simply gets no listener.
        if (retryView != null) {
            retryView.setOnClickListener(mOnRetryClickListener);
        }
    }

    private View inflateStatusView(int layoutId) {
        // Passing this as parent with attachToRoot false gives the view this RelativeLayout's
        // layout params, while addView below adds it so it can also be recorded in mStatusViews.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // Added last, so it draws above the content children.
        addView(view);
        mStatusViews.add(view);
        return view;
    }

    /**
     * 只显示指定的状态View；为null时显示内容View
     */
    private void showStatusView(View target) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Membership in mStatusViews, not view ids, tells status views from content; any child
            // not inflated here counts as content, including ones added later.
            if (mStatusViews.contains(child)) {
                child.setVisibility(child == target ? VISIBLE : GONE);
            } else {
                // A null target shows all content children; any other target hides them.
                child.setVisibility(target == null ? VISIBLE : GONE);
            }
        }
    }
}
