/*
 * Forwards a deep-link intent to UnwetterActivity with the same data and action, without an
 * animation, and then closes itself. Before forwarding, it calls activateFromUri when the link
 * carries a fitting "now" timestamp. onCreate and onNewIntent run the same steps.
 */
package de.syrero.unwetter.gm;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AppUtils;

public class UriUnwetterActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.applyTheme(this, "2");

		super.onCreate(savedInstanceState);

		setTitle("");

		final Intent intent = getIntent();

		// getData must not be null here; a link without "now" only forwards.
		String now = intent.getData().getQueryParameter("now");

		if (now != null) {
			try {
				long time = Long.parseLong(now);
				long current = System.currentTimeMillis();
				long delta = current - time;

				// The timestamp must be divisible by 17 and lie in the past by under 15 minutes
				// (900000 ms). A non-numeric value is ignored.
				if (time % 17 == 0 && delta > 0 && delta < 15 * 60 * 1000) {
					((MapAndAdApplication) getApplication()).activateFromUri();
				}
			} catch (NumberFormatException e) {
			}
		}

		ActivityOptions options = ActivityOptions.makeCustomAnimation(this, 0,
				0);

		Intent i = new Intent(this, UnwetterActivity.class);
		i.setData(intent.getData());
		i.setAction(intent.getAction());

		startActivity(i, options.toBundle());

		finish();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Same check and forwarding as onCreate, for an intent delivered to a running instance.
		String now = intent.getData().getQueryParameter("now");

		if (now != null) {
			try {
				long time = Long.parseLong(now);
				long current = System.currentTimeMillis();
				long delta = current - time;

				if (time % 17 == 0 && delta > 0 && delta < 15 * 60 * 1000) {
					((MapAndAdApplication) getApplication()).activateFromUri();
				}
			} catch (NumberFormatException e) {
			}
		}

		ActivityOptions options = ActivityOptions.makeCustomAnimation(this, 0,
				0);

		Intent i = new Intent(this, UnwetterActivity.class);
		i.setData(intent.getData());
		i.setAction(intent.getAction());

		startActivity(i, options.toBundle());

		finish();
	}
}
