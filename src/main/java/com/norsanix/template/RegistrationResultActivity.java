package com.norsanix.template;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened from the registration notification of GCMIntentService: shows the registration id it is
 * given in the "registration_id" extra.
 */
public class RegistrationResultActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView registrationText = new TextView(this);
		registrationText.setText("Registration ID:\n" + getIntent().getStringExtra("registration_id"));
		setContentView(registrationText);
	}

}
