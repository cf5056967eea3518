/*
 * Collects the master username and password on first launch and stores them in the private
 * preferences file PrefFile, which MasterEnter and PasswordVault read under the same keys. Confirm
 * writes the typed text. Cancel writes null for both, which leaves master_username unset, so
 * PasswordVault never asks for a login. Either path marks first_run false and logged_in true,
 * returns RESULT_OK and finishes.
 */
package com.elritec.passwordvault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class FirstRun extends Activity {
	
	private EditText mMasterUsernameText;
	private EditText mMasterPasswordText;
	private String strSavedUsername;
	private String strSavedPassword;
	public static final String PREF_FILE_NAME="PrefFile";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_run);

		// find the views
		mMasterUsernameText = (EditText) findViewById(R.id.first_run_username);
		mMasterPasswordText = (EditText) findViewById(R.id.first_run_password);
		
		Button confirmButton = (Button) findViewById(R.id.first_run_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setPassword();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.first_run_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				noPassword();
			}
		});
	
	}
	
	// Set the master username and password
	private void setPassword() {
		// Empty fields are saved as empty strings, not null, so PasswordVault will still start
		// MasterEnter, which then matches only empty input.
		strSavedUsername = mMasterUsernameText.getText().toString();
		strSavedPassword = mMasterPasswordText.getText().toString();
		SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putString("master_username", strSavedUsername);
		editor.putString("master_password", strSavedPassword);
		editor.putBoolean("logged_in", true);
		editor.putBoolean("first_run", false);
		// commit writes synchronously, so the keys are stored before the activity finishes.
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
	
	// Set username and password as null
	private void noPassword() {
		// With null stored, PasswordVault's getString("master_username", null) yields null, which
		// is the value its login check tests for.
		strSavedUsername = null;
		strSavedPassword = null;
		SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putString("master_username", strSavedUsername);
		editor.putString("master_password", strSavedPassword);
		editor.putBoolean("logged_in", true);
		editor.putBoolean("first_run", false);
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
}
