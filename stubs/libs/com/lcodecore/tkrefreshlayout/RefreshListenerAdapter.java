// Stand-in for TwinklingRefreshLayout's listener adapter (com.lcodecore.tkrefreshlayout), written from the app's callers.
// Callers override both methods; each is empty by default.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    // 下拉刷新
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    // 上拉加载
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
