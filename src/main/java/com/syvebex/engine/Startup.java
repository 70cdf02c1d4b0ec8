package com.syvebex.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.openfeint.api.b;
import com.openfeint.api.d;
import com.openfeint.internal.x;

public class Startup extends Activity 
{

	private static final byte[] salt = new byte[]
			{
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			};
	private myCanvas canvas;
	private AchievementNotificationFilter notificationFilter;

	/**
	 * Returns the installed package's versionName, or "??" when the package lookup throws.
	 */
	private String getVersionName()
	{
		String name = "??";
		try {
			name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {}
		
		return name;
	}
	
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.main);
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        
        // setContentView must run first for this lookup to find the view, and the later canvas
        // calls depend on it.
        canvas = findViewById(R.id.graphics);

        String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

        licenseCallback = new LicenseResultHandler(this);
        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), deviceId)), "BASE64_PUBLIC_KEY_PLACEHOLDER");
        
        setProgressBarIndeterminateVisibility(true);
        
        Log.d("debug", "check license");
        // checkAccess reports its result later through licenseCallback, so onCreate continues
        // without waiting.
        licenseChecker.checkAccess(licenseCallback);
        
        canvas.setActivity(this);
        canvas.setKeepScreenOn(true);
        canvas.statusText = "v" + getVersionName() + " (c)2010";
        
		x.a(this, new d("DynamoKid Touch", "PRODUCT_KEY_PLACEHOLDER", "PRODUCT_SECRET_PLACEHOLDER", "APP_ID_PLACEHOLDER"), new OpenFeintCallback(this));
		// o() is called only when x.a() returns an instance.
		x of = x.a();
		if (of != null) {
			of.o();
		}
		
		notificationFilter = new AchievementNotificationFilter();
		// Registers the filter so that only completed achievements and non-high-score
		// notifications are shown.
		b.a(notificationFilter);	
    }


    @Override
    protected Dialog onCreateDialog(int id) { 

        return new AlertDialog.Builder(this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(R.string.unlicensed_dialog_body)
            .setPositiveButton(R.string.buy_button, new BuyOnClickListener(this))
            .setNegativeButton(R.string.quit_button, new QuitOnClickListener(this))
            .create();
    }
    
    @Override
    protected void onDestroy() { super.onDestroy(); licenseChecker.onDestroy(); }
    @Override
    protected void onPause() { super.onPause(); canvas.requestPause(); }
    @Override
    protected void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	canvas.saveState(state);
    }
    @Override
    protected void onStop() { super.onStop(); }

}
