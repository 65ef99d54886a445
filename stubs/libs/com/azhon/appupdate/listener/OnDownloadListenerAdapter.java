// Stand-in for AppUpdate's download listener adapter (com.azhon.appupdate.listener.OnDownloadListenerAdapter),
// written from the app's callers. Called on the main thread.
package com.azhon.appupdate.listener;

public abstract class OnDownloadListenerAdapter {

    // max: total bytes (-1 when the server sends no length), progress: bytes so far
    public void downloading(int max, int progress) {
    }
}
