/*
 * Collects the title, username, password and notes of one vault entry and returns them to the
 * activity that started it. onCreate prefills the fields from the launching Intent's extras when
 * there are any, and wires the two buttons. Confirm goes through savePassword, which sends the
 * four fields back with RESULT_OK. It adds "_id" only when one arrived, so the caller can tell an
 * edit from a new entry. Cancel and the back key both go through cancelEdit, which returns
 * RESULT_CANCELED. Both paths finish the activity.
 */
package com.elritec.passwordvault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PasswordEdit extends Activity {

	private EditText mTitleText;
	private EditText mUsernameText;
	private EditText mPasswordText;
	private EditText mNotesText;
	/**
	 * Stays null when the launching Intent carried no "_id", which marks a new entry; savePassword
	 * relies on that null to leave "_id" out of the result.
	 */
	private Long mRowId;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_edit);

		// find the views
		mTitleText = (EditText) findViewById(R.id.title);
		mUsernameText = (EditText) findViewById(R.id.username);
		mPasswordText = (EditText) findViewById(R.id.password);
		mNotesText = (EditText) findViewById(R.id.notes);

		// fill the fields when editing an existing password
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The key check is needed because getLong returns 0 for a missing key, which would
			// give a new entry the id 0.
			if (extras.containsKey("_id"))
				mRowId = extras.getLong("_id");
			mTitleText.setText(extras.getString("title"));
			mUsernameText.setText(extras.getString("username"));
			mPasswordText.setText(extras.getString("password"));
			mNotesText.setText(extras.getString("notes"));
		}

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				savePassword();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelEdit();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Only the back key is consumed; every other key returns false, so this method leaves it
		// unhandled.
		Boolean complete = false;
		switch (keyCode) {

			// if user hits the back key kill activity
			case KeyEvent.KEYCODE_BACK:
				cancelEdit();
				complete = true;
				break;
		}

		return complete;
	}

	// Hand the password back to the Password Vault activity
	private void savePassword() {
		Intent mIntent = new Intent();
		// The id goes back as a primitive long under the same key it was read from, so the caller
		// can read it back with getLong.
		if (mRowId != null)
			mIntent.putExtra("_id", mRowId.longValue());
		mIntent.putExtra("title", mTitleText.getText().toString());
		mIntent.putExtra("username", mUsernameText.getText().toString());
		mIntent.putExtra("password", mPasswordText.getText().toString());
		mIntent.putExtra("notes", mNotesText.getText().toString());
		// The result must be set before finish() for the caller to receive it.
		setResult(RESULT_OK, mIntent);
		finish();
	}

	// User canceled the edit screen
	private void cancelEdit() {
		Intent mIntent = new Intent();
		// A cancel sends an Intent with no extras.
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
}
