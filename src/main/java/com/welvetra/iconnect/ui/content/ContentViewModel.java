/*
 * Holds LiveData for the content screen; setContext stores the context and publishes the current
 * AnalysisUtils.curElements value to observers of getElements.
 */
package com.welvetra.iconnect.ui.content;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class ContentViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;
    private Context context;

    public ContentViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }

    //初始化Context
    public void setContext(Context context) {
        this.context = context;
        // setValue must run on the main thread; it pushes whatever curElements holds now, and
        // later changes to that field reach observers only when setContext runs again.
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }

    public LiveData<String> getText() {
        return mText;
    }
}
