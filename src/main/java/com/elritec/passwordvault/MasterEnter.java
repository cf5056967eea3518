/*
 * Login screen that compares typed credentials with master_username and master_password from
 * PrefFile, both read once in onCreate. A match sets logged_in true and returns RESULT_OK. A
 * mismatch shows a toast and leaves the screen open. Cancel or the back key returns
 * RESULT_CANCELED, and PasswordVault answers that by finishing itself. PasswordVault starts this
 * screen only when a master username is stored.
 */
package com.elritec.passwordvault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MasterEnter extends Activity {
	
	private EditText mMasterUsernameText;
	private EditText mMasterPasswordText;
	private String strSavedUsername;
	private String strSavedPassword;
	private String strMasterUsername;
	private String strMasterPassword;
	public static final String PREF_FILE_NAME="PrefFile";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_enter);

		SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
		// Read once here, so credentials changed while this screen is open are not seen until it
		// is recreated.
		strSavedUsername = pref.getString("master_username",null);
		strSavedPassword = pref.getString("master_password",null);
		
		// find the views
		mMasterUsernameText = (EditText) findViewById(R.id.master_username);
		mMasterPasswordText = (EditText) findViewById(R.id.master_password);
		
		Button confirmButton = (Button) findViewById(R.id.master_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				strMasterUsername = mMasterUsernameText.getText().toString();
				strMasterPassword = mMasterPasswordText.getText().toString();
				// The typed strings are the receivers, so a null saved value makes equals return
				// false rather than throw; both fields must match exactly, case included.
				if ( strMasterUsername.equals(strSavedUsername) &&
					 strMasterPassword.equals(strSavedPassword) )
				{
					goodLogin();
				}
				else
				{
					badLogin();
				}
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.master_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelLogin();
			}
		});
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Only the back key is consumed; returning false for any other key leaves it to the
		// default handling.
		Boolean complete = false;
		switch (keyCode) {
	
			// if user hits the back key kill activity
			 case KeyEvent.KEYCODE_BACK:
				 cancelLogin();
			  complete = true;
			  break;
		}
	
		return complete;
	}
	
	// Go to the Password Vault activity
	public void goodLogin() {
		SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("logged_in", true);
		editor.commit();
		Intent mIntent = new Intent();
		// The empty intent carries no extras; PasswordVault's ACTIVITY_MASTER_ENTER branch looks
		// only at the result code.
		setResult(RESULT_OK, mIntent);	
		finish();
	}
	
	// Wrong username or password, please try again
	public void badLogin() {
		Toast.makeText(getBaseContext(), "Wrong username or password", Toast.LENGTH_SHORT).show();
	}
	
	// User canceled login screen
	public void cancelLogin() {
		Intent mIntent = new Intent();
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}
}
