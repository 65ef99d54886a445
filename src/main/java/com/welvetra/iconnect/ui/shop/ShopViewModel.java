/*
 * Holds LiveData for the shop screen: a text value and an Elements value. setContext stores the
 * context and publishes AnalysisUtils.curElements, so observers of getElements receive a value
 * only after setContext is called.
 */
package com.welvetra.iconnect.ui.shop;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class ShopViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private Context context;
    private MutableLiveData<Elements> mElements;

    public ShopViewModel() {
        mText = new MutableLiveData<>();
        mElements = new MutableLiveData<>();
    }


    public void setContext(Context context) {
        this.context = context;

        // setValue must run on the main thread, so setContext has to be called from there.
        mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }

    public LiveData<String> getText() {
        return mText;
    }

}
