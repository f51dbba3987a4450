/*
 * Declares seven menu callbacks; only goKefu receives a String url.
 */
package com.caldavel.gmsupersdk.floatingview;

public interface onKoreaMenuClick {
    void onIMGM();
    void onAcitivty();
    void goHome();
    void onMain();
    void logout_();
    void onExit();
    void goKefu(String url);
}
