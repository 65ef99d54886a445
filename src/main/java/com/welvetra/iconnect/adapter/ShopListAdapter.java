/*
 * Binds each ShopListItem to a row holding a title and a GridView of its ShopItems. A grid's
 * ShopAdapter is created once per row view, kept when the view is recycled, and filled with the
 * row's items on every bind. A grid click reports the row position and the cell position to the
 * listener set by setOnGridItemClickListener.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.ShopListItem;

/**
 * 商城分组列表：每行一个分组标题和它的商品格子，点商品回调（行位置，商品位置）
 */
public class ShopListAdapter extends BaseListAdapter<ShopListItem> {

    public interface OnGridItemClickListener {
        void onGridItemClick(int listPos, int shopPos);
    }

    private OnGridItemClickListener onGridItemClickListener;

    public ShopListAdapter(Context context) {
        super(context, R.layout.item_shop_list);
    }

    public void setOnGridItemClickListener(OnGridItemClickListener onGridItemClickListener) {
        this.onGridItemClickListener = onGridItemClickListener;
    }

    @Override
    protected void bind(View view, ShopListItem item, int position) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        GridView gvShop = view.findViewById(R.id.gv_shop);
        // A recycled row already has an adapter, so only a newly inflated row gets a new one.
        if (gvShop.getAdapter() == null) gvShop.setAdapter(new ShopAdapter(context));
        ((ShopAdapter) gvShop.getAdapter()).fresh(item.getShopItems());
        // The click listener is replaced on every bind, so the captured position matches the row
        // now shown; a recycled view would otherwise report its old row.
        gvShop.setOnItemClickListener((parent, v, shopPos, id) -> onGridItemClickListener.onGridItemClick(position, shopPos));
    }
}
