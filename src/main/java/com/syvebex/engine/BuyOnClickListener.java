/*
 * Opens the store page of the activity's own package: any button click starts a view intent on a
 * market details URI built from the package name.
 */
package com.syvebex.engine;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class BuyOnClickListener implements DialogInterface.OnClickListener {
	private Startup activity;

	BuyOnClickListener(Startup startup) { this.activity = startup; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
