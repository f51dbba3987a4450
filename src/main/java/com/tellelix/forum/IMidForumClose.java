package com.tellelix.forum;

/**
 * Called when the user closes the forum.
 */
public interface IMidForumClose {
    void onClose();
}
