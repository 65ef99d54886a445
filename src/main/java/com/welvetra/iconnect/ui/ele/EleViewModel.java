/*
 * Exposes the shared AnalysisUtils.curElements snapshot as LiveData. Each setContext call stores
 * the context and republishes that snapshot, so observers redraw with whatever the field holds at
 * that moment.
 */
package com.welvetra.iconnect.ui.ele;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class EleViewModel extends ViewModel {

    private Context context;
    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;

    public EleViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }

    public void setContext(Context context){
        this.context = context;
        // setValue must run on the main thread, and it notifies active observers even when the
        // same object is set again.
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<String> getText() {
        return mText;
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }
}
