package com.tellelix.entity.result;

/**
 * Result of a channel call: ret 0 is success, any other value a failure; msg tells more.
 */
public class MidResult {
    public int ret;
    public String msg;
}
