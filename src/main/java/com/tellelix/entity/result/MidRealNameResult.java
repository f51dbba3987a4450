package com.tellelix.entity.result;

/**
 * Real-name check result: ret tells whether the user passed.
 */
public class MidRealNameResult extends MidResult {
}
