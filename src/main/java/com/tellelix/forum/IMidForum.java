package com.tellelix.forum;

import android.content.Intent;

/**
 * The game's forum, shown in the activity that MidSdk.Forum.create was given.
 */
public interface IMidForum {
    void setFullScreen();

    void setCloseButton();

    void setCloseCallback(IMidForumClose callback);

    /** Opens the forum page for the user; a null user opens it without one. */
    void open(String userId);

    /** Hands the activity results on to the page (a file picked for an upload). */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
