/*
 * Builds a screen that creates an EmptyViewModel scoped to this fragment and inflates its layout.
 * Passing in the current Activity makes the view model's LiveData pick up the latest
 * AnalysisUtils.curElements snapshot. refreshData repeats that push whenever device data changes.
 */
package com.welvetra.iconnect.ui.empty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;

public class EmptyFragment extends BaseFragment implements View.OnClickListener{


    private EmptyViewModel emptyViewModel;
    private MyApplication myApplication;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProvider(this) scopes the view model to this fragment, so it survives
        // configuration changes but not removal of the fragment.
        emptyViewModel =
                new ViewModelProvider(this).get(EmptyViewModel.class);
        emptyViewModel.setContext(getActivity());
        View root = inflater.inflate(R.layout.fragment_empty, container, false);
        // The cast throws ClassCastException unless the app's Application class is MyApplication.
        myApplication = (MyApplication) requireActivity().getApplication();
        initView(root);
        initListener();
        return root;
    }

    private void initView(View root) {
    }

    private void initListener() {
    }

    //刷新设备数据
    @Override
    public void refreshData(){
        // getActivity returns null once the fragment is detached; EmptyViewModel accepts null and
        // still republishes the snapshot.
        emptyViewModel.setContext(getActivity());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }
}
