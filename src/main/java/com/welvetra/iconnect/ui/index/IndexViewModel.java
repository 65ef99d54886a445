/*
 * Publishes the shared AnalysisUtils.curElements snapshot as LiveData. Each setContext call keeps
 * only the application context and pushes the snapshot again, so any observer redraws with the
 * latest values.
 */
package com.welvetra.iconnect.ui.index;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class IndexViewModel extends ViewModel {

    private Context context;
    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;

    public IndexViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }

    public void setContext(Context context){
        this.context = context == null ? null : context.getApplicationContext(); // not the Activity: this outlives it
        // A null context is accepted and the snapshot is still republished; setValue must be
        // called on the main thread.
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
