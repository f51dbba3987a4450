/*
 * Stand-in for the channel SDK's manifest reader (the channel SDK is not here): only a field type
 * in this project.
 */
package com.supersdk.superutil;

public class ManifestManage {
}
