/*
 * Holds the latest Elements snapshot as LiveData for ControlFragment. Each setContext call stores
 * the context and copies AnalysisUtils.curElements in, notifying observers; nothing in this class
 * sets mText.
 */
package com.welvetra.iconnect.ui.control;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class ControlViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;
    private Context context;

    public ControlViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }
    public void setContext(Context context) {
        this.context = context;
        // setValue must be called on the main thread.
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<String> getText() {
        return mText;
    }
    public LiveData<Elements> getElements() {
        return mElements;
    }
}
