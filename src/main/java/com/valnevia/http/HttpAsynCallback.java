package com.valnevia.http;

/**
 * onSuccess gets 200 and the body; onFinish gets -1 and "status,Message: reason", or the error that ended the request.
 */
public interface HttpAsynCallback {
    //To custom your callback definition [1]
    void onFinish(int code, String responseString);
    void onSuccess(int code, String responseString);
}
