/*
 * Binds a ShopItem to the item_shop cell: the image, the title, and the price and sales through
 * the shop_price and shop_sales format strings. ShopListAdapter uses it for the grid in each group
 * row.
 */
package com.welvetra.iconnect.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.ShopItem;

/**
 * 商品格子：图片、标题、价格、销量
 */
public class ShopAdapter extends BaseListAdapter<ShopItem> {

    public ShopAdapter(Context context) {
        super(context, R.layout.item_shop);
    }

    @Override
    protected void bind(View view, ShopItem item, int position) {
        // Price and sales are passed as format arguments, so the string resources decide how they
        // are shown.
        loadImage(view.findViewById(R.id.iv_image), item.getImage());
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_price)).setText(context.getString(R.string.shop_price, item.getPrice()));
        ((TextView) view.findViewById(R.id.tv_sales)).setText(context.getString(R.string.shop_sales, item.getSales()));
    }
}
