/*
 * Counts finished requests in a batch and notifies once the count equals the list size.
 */
package com.tm.datamanager.webservicesmanager.requests;

import java.util.ArrayList;

/**
 * Peticiones que se lanzan a la vez; avisa cuando han terminado todas
 */
public class CustomRequestParallelList extends ArrayList<CustomRequest> {

    private int finishedRequests = 0;
    private OnFinishListener onFinishListener;

    public CustomRequestParallelList(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public void finishRequest() {
        finishedRequests++;
        // Compared with the current size on each call: with two requests, the second call fires
        // the listener and later calls do not.
        if(finishedRequests == size() && onFinishListener != null){
            onFinishListener.onFinish();
        }
    }

    public interface OnFinishListener{
        public void onFinish();
    }
}
