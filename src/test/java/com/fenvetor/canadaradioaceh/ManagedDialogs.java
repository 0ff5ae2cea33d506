/*
 * Replaces the shadow's dialog handling, so that show, dismiss and remove reach Activity's own
 * managed-dialog code, and lets tests read back the dialog that code keeps. Each @Implementation
 * forwards through the Framework reflector. Its @Direct methods call the real Activity method and
 * skip this shadow, so the forwarding never comes back into these overrides.
 */
package com.fenvetor.canadaradioaceh;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps dialogs of its own: it prepares a dialog only when it first
 * makes it, removeDialog neither dismisses it nor forgets it for the next rotation, and nothing is
 * kept across recreate. This lets Activity's own managed-dialog code run instead, as on a device
 * (robolectric.properties applies it to every test).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	/**
	 * The activity this shadow stands for; every forwarded call and field read goes to it.
	 */
	@RealObject private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(Framework.class, activity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, activity).removeDialog(id);
	}

	/** The dialog the activity manages under this id, or null. */
	@Override
	public Dialog getDialogById(int id) {
		// Reads the activity's private table of managed dialogs, then the dialog field of the
		// entry under id. A missing table or entry gives null.
		SparseArray<?> dialogs = ReflectionHelpers.getField(activity, "mManagedDialogs");
		Object managed = dialogs != null ? dialogs.get(id) : null;
		return managed != null ? (Dialog) ReflectionHelpers.getField(managed, "mDialog") : null;
	}

	/**
	 * Reflector view of Activity in which every method runs the real Activity code.
	 */
	@ForType(Activity.class)
	interface Framework {
		@Direct boolean showDialog(int id, Bundle args);

		@Direct void showDialog(int id);

		@Direct void dismissDialog(int id);

		@Direct void removeDialog(int id);
	}
}
