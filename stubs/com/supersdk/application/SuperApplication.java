/*
 * Stand-in for the channel SDK's application class (sign-in and billing are not here): a plain
 * Application that the game's application class extends.
 */
package com.supersdk.application;

import android.app.Application;

public class SuperApplication extends Application {
}
