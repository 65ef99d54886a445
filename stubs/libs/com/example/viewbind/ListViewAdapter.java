// Stand-in for the local module's list adapter (com.example.viewbind.ListViewAdapter), written from its callers
// (MainActivity/MineFragment/PersonFragment/ProductFragment). A BaseAdapter that inflates one row layout per item
// and lets the subclass fill it in convert(); a tap on a row calls the OnItemClickListener.
package com.example.viewbind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewAdapter<T> extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final int layoutRes;
    private List<T> list;
    private OnItemClickListener onItemClickListener;

    public ListViewAdapter(Context context, int layoutRes, List<T> list) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.list = list;
    }

    protected abstract void convert(ViewHolder holder, T item, int position);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // 换新数据 (a copy, so later changes to the caller's list reach the rows only through here)
    public void refreshList(List<T> list) {
        this.list = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // A fresh row each time: convert() only sets the highlight colours, it never resets them.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        // wired before convert(), so a listener that convert() puts on the row itself wins
        row.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(v, position);
        });
        convert(new ViewHolder(row), getItem(position), position);
        return row;
    }

    public static class ViewHolder {
        private final View itemView;

        ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View getView(int id) {
            return itemView.findViewById(id);
        }

        public void setText(int id, String text) {
            ((TextView) getView(id)).setText(text);
        }

        public void setTextColor(int id, int color) {
            ((TextView) getView(id)).setTextColor(color);
        }

        public void setBackColor(int id, int color) {
            getView(id).setBackgroundColor(color);
        }
    }
}
