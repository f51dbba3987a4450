/*
 * Stand-in for the channel SDK's constants (the channel SDK is not here): the log tag it warns under.
 */
package com.supersdk.superutil;

public class Constant {
    public static final String tagWarn = "SuperSdkWarn";
}
