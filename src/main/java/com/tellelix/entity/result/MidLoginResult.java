package com.tellelix.entity.result;

/**
 * Login result: on success token is the channel's login token.
 */
public class MidLoginResult extends MidResult {
    public String token;
}
