/*
 * Holds the device details shown by PersonFragment as LiveData. setContext ignores its argument
 * and copies AnalysisUtils.curElements in, which notifies active observers.
 */
package com.welvetra.iconnect.ui.person;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class PersonViewModel extends ViewModel {

    private MutableLiveData<Elements> mElements;

    public PersonViewModel() {
        mElements = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        //监听属性的值改变，数据变化后，会通知到view进行改变
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }
}
