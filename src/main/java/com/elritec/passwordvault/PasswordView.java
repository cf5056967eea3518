package com.elritec.passwordvault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PasswordView extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_view_landscape);

		// show the password
		final Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.title)).setText(extras.getString("title"));
		((TextView) findViewById(R.id.username)).setText(extras.getString("username"));
		((TextView) findViewById(R.id.password)).setText(extras.getString("password"));
		((TextView) findViewById(R.id.notes)).setText(extras.getString("notes"));

		// Edit this password: hand it back to the Password Vault activity
		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent mIntent = new Intent();
				mIntent.putExtras(extras);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Boolean complete = false;
		switch (keyCode) {

			// if user hits the back key close the view
			case KeyEvent.KEYCODE_BACK:
				Intent mIntent = new Intent();
				setResult(RESULT_CANCELED, mIntent);
				finish();
				complete = true;
				break;
		}

		return complete;
	}
}
