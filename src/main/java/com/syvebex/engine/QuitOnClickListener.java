/*
 * Dialog button listener that finishes the Startup activity; Startup sets it as the quit button of
 * its license dialog.
 */
package com.syvebex.engine;

import android.content.DialogInterface;

final class QuitOnClickListener implements DialogInterface.OnClickListener {
	private Startup activity;

	QuitOnClickListener(Startup startup) { this.activity = startup; }
	
	@Override
	public final void onClick(DialogInterface dialog, int which) { activity.finish(); }
}
