// Stand-in for AppUpdate's button listener (com.azhon.appupdate.listener.OnButtonClickListener), written from the app's callers.
// id 0: the update was started.
package com.azhon.appupdate.listener;

public interface OnButtonClickListener {

    void onButtonClick(int id);
}
