/*
 * Shows the total energy, today's energy and a per-day energy list, all fed from one LiveData in
 * EleViewModel. onCreateView builds the list adapter with an empty list, calls the base class
 * loaders and setContext, then observes the view model so each new value rewrites both totals and
 * the whole list. refreshData repeats only the setContext call.
 */
package com.welvetra.iconnect.ui.ele;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.example.viewbind.ListViewAdapter;
import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.R;

import java.util.ArrayList;

/**
 * 电量统计（MainActivity 的 navigation_ele）：总发电量、当日发电量和 60 天发电量
 */
public class EleFragment extends BaseFragment {

    private EleViewModel eleViewModel;
    private TextView tvTotalEle, tvTodayEle;
    private ListViewAdapter<Float> listViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        eleViewModel = new ViewModelProvider(this).get(EleViewModel.class);
        View root = inflater.inflate(R.layout.fragment_ele, container, false);
        tvTotalEle = root.findViewById(R.id.tv_total_ele);
        tvTodayEle = root.findViewById(R.id.tv_today_ele);
        ListView listView = root.findViewById(R.id.lv_ele);
        // The adapter starts empty; rows appear only after the observer passes it a list.
        listViewAdapter = new ListViewAdapter<Float>(getContext(), R.layout.item_ele, new ArrayList<>()) {
            @Override
            protected void convert(ViewHolder holder, Float ele, int position) {
                // The day label is the position plus one, so the first list element is shown as
                // day 1.
                holder.setText(R.id.tv_day, getString(R.string.ele_day, position + 1));
                // Values are shown as the Float's default string with the unit appended, for
                // example 3.5 becomes "3.5KWH".
                holder.setText(R.id.tv_ele, ele + "KWH");
            }
        };
        listView.setAdapter(listViewAdapter);
        //读取60天发电量、总发电量和当日发电量
        get60DaysEle();
        getTotalEle();
        eleViewModel.setContext(getActivity());
        // Tied to the view lifecycle, so the observer stops with the view and is registered again
        // each time the view is recreated.
        eleViewModel.getElements().observe(getViewLifecycleOwner(), elements -> {
            tvTotalEle.setText(elements.getTotalEle() + "KWH");
            tvTodayEle.setText(elements.getTodayEle() + "KWH");
            // Replaces all rows with the new 60-day list, not adding to the old rows.
            listViewAdapter.refreshList(elements.getEle60List());
        });
        return root;
    }

    //刷新设备数据
    @Override
    public void refreshData() {
        eleViewModel.setContext(getActivity());
    }
}
