/*
 * Holds two LiveData values for the search screen: one for text and one for the current Elements.
 * setContext keeps the given context and pushes AnalysisUtils.curElements to observers of
 * getElements.
 */
package com.welvetra.iconnect.ui.search;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class SearchViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;
    private Context context;

    public SearchViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }

    /**
     * Each call replaces the stored context and re-sends the shared elements, even if they have
     * not changed.
     */
    public void setContext(Context context) {
        this.context = context;
        //监听属性的值改变，数据变化后，会通知到view进行改变
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }

    public LiveData<String> getText() {
        return mText;
    }
}
