/*
 * Shows the about layout and sets the title view to the app name, a space and the installed
 * version name, read from the PackageManager for this app's own package.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and version and the about text.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// App name with the version from the PackageManager
		TextView txtName = (TextView) findViewById(R.id.textView);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			txtName.setText(getString(R.string.app_name) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
