/*
 * Holds two LiveData values for the product screen: a text value that this class never sets, and
 * the current Elements, which setContext copies from AnalysisUtils.curElements while storing the
 * context.
 */
package com.welvetra.iconnect.ui.design.product;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvetra.iconnect.bean.Elements;
import com.welvetra.iconnect.utils.AnalysisUtils;

public class ProductViewModel extends ViewModel {
    private Context context;
    private MutableLiveData<String> mText;
    private MutableLiveData<Elements> mElements;

   public ProductViewModel() {
       mText = new MutableLiveData<>();
       mElements = new MutableLiveData<>();
    }

    public void setContext(Context context){
       this.context = context;
       // LiveData.setValue must run on the main thread, so setContext must be called there.
       mElements.setValue(AnalysisUtils.curElements);
    }

    public LiveData<Elements> getElements() {
        return mElements;
    }

    public LiveData<String> getText() {
        return mText;
    }
}
