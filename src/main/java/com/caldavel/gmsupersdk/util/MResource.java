/*
 * Resolves a resource name of a given type to its id through the app's Resources, searching the
 * calling context's own package.
 */
package com.caldavel.gmsupersdk.util;

import android.content.Context;

/**
 * 按名称查找资源id（资源类型如 "layout"、"id"、"style"、"drawable"），找不到时为 0
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
