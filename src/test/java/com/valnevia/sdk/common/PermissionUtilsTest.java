/*
 * Drives PermissionUtils.checkPermission through an MQActivity under Robolectric and collects
 * every boolean the callback receives in one list, so the order of the answers is checked as a
 * whole. A group that is already granted answers true without a prompt. A group that is not
 * granted prompts once, and the activity's onRequestPermissionsResult carries the user's answer to
 * the waiting callback. Asking again for a group that was denied answers false without a new
 * prompt.
 */
package com.valnevia.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.valnevia.sdk.MQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
	@Test
	public void grantedFinishesTrueDeniedAsksOnceAndTheUsersAnswerReachesTheCallback() {
		MQActivity a = Robolectric.buildActivity(MQActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(a);
		List<Boolean> results = new ArrayList<>();
		// Granting through the application's shadow makes the calendar group count as held, so the
		// next check should finish at once.
		shadowOf(a.getApplication()).grantPermissions(PermissionConstant.CALENDDAE_PERMISSION);
		PermissionUtils.checkPermission(a, PermissionConstant.NAME_CALENDDAE, PermissionConstant.CALENDDAE_PERMISSION, results::add);
		// Null here means that no request dialog was raised for the granted group.
		assertNull(shadow.getLastRequestedPermission());

		PermissionUtils.checkPermission(a, PermissionConstant.NAME_APPLOG, PermissionConstant.APPLOG_PERMISSION, results::add);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(PermissionConstant.PERMISSION_RESULT, request.requestCode);
		assertArrayEquals(PermissionConstant.APPLOG_PERMISSION, request.requestedPermissions);
		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// The denial is handed straight to the activity, which must pass it on to the callback
		// that checkPermission left waiting.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

		PermissionUtils.checkPermission(a, PermissionConstant.NAME_APPLOG, PermissionConstant.APPLOG_PERMISSION, results::add);
		// One answer per check in order: true for the granted calendar group, false from the
		// denial, and false again from the repeated check.
		assertEquals(List.of(true, false, false), results);
		assertEquals(request, shadow.getLastRequestedPermission()); // no second prompt

		// A group that the user grants reports true. (A new activity: the first one's request
		// was answered here, not through the framework, so the framework still holds it open.)
		MQActivity b = Robolectric.buildActivity(MQActivity.class).setup().get();
		PermissionUtils.checkPermission(b, "phone", new String[]{android.Manifest.permission.READ_PHONE_STATE}, results::add);
		request = shadowOf(b).getLastRequestedPermission();
		b.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(List.of(true, false, false, true), results);
	}
}
