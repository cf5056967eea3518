/*
 * Shows a settings screen for the master username, the master password and the auto-close flag,
 * built in code. onCreate first builds the preference objects and then loads stored values into
 * them from the private file PrefFile. Pressing Back or Enter saves the fields under
 * master_username, master_password and auto_loggout, sets RESULT_OK and finishes. When the remove
 * box is ticked, both credentials are cleared instead of saved, and empty credentials only raise
 * warnings.
 */
package com.elritec.passwordvault;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

public class Settings extends PreferenceActivity {
    public static final String PREF_FILE_NAME = "PrefFile";
	/**
	 * Working copies of the stored values. LoadSettings fills them and SaveSettings overwrites
	 * them before committing.
	 */
	String strSavedUsername;
	String strSavedPassword;
	boolean bolAutoLoggout;
	/**
	 * Assigned only in createPreferenceHierarchy and null until it runs.
	 */
	EditTextPreference editUsername;
	EditTextPreference editPassword;
	CheckBoxPreference autoLoggout;
	CheckBoxPreference removeLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceScreen(createPreferenceHierarchy());
        // Must follow setPreferenceScreen, because LoadSettings dereferences the preference fields
        // built there.
        LoadSettings();
    }
    
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent msg) { 
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				SaveSettings();
		        Intent intent = new Intent();  
		        setResult(RESULT_OK, intent);
				finish();
	            return true;
			}
	        case KeyEvent.KEYCODE_ENTER: {
	        	SaveSettings();
	        	Intent intent = new Intent();  
	        	setResult(RESULT_OK, intent);
	        	finish();
	        	return true;
	        }
	    }

		return false; 
    }
	private void LoadSettings() {
		// A missing username or password reads as null, and auto close defaults to true when never
		// saved.
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        strSavedUsername = settings.getString("master_username", null);
        strSavedPassword = settings.getString("master_password", null);
        bolAutoLoggout = settings.getBoolean("auto_loggout", true);
        
        editUsername.setText(strSavedUsername);
        editPassword.setText(strSavedPassword);
        autoLoggout.setChecked(bolAutoLoggout);
	}
	private void SaveSettings() {
		// This is only a warning. Saving still goes ahead with auto close off.
		if (autoLoggout.isChecked() == false ) {
            Toast.makeText(getBaseContext(), "自动关闭已禁用。请在操作完成后关闭保险箱否则它将保持打开状态。", Toast.LENGTH_LONG).show();
		}
		if (removeLogin.isChecked() == false) {
			// getText returns null for a field holding no text, so toString throws and the catch
			// stores "". For example, with nothing saved, LoadSettings sets null, and saving
			// without editing stores an empty username.
			try {
	    		strSavedUsername = editUsername.getText().toString();
	    	}
	    	catch(Exception e) {
	    		strSavedUsername = "";
	    	}
	    	try {
	    		strSavedPassword = editPassword.getText().toString();
	    	}
	    	catch(Exception e) {
	    		strSavedPassword = "";
	    	}
	    	
			// An empty value raises a warning but is still saved.
			if (strSavedUsername.equalsIgnoreCase("")) {
	            Toast.makeText(getBaseContext(), "警告: 管理员用户名为空。不建议这样做", Toast.LENGTH_LONG).show();
			}
			if (strSavedPassword.equalsIgnoreCase("")) {
	            Toast.makeText(getBaseContext(), "警告: 管理员密码为空。不建议这样做", Toast.LENGTH_LONG).show();
			}
		}
		else {
  			// Putting a null string through the editor removes the key, so the next LoadSettings
  			// reads the null default again.
  			strSavedUsername = null;
  			strSavedPassword = null;
  			Toast.makeText(getBaseContext(), "警告: 管理员用户名/密码已被移除。不建议这样做", Toast.LENGTH_LONG).show();
		}
    	bolAutoLoggout = autoLoggout.isChecked();
        
		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putString("master_username", strSavedUsername);
    	editor.putString("master_password", strSavedPassword);
    	editor.putBoolean("auto_loggout", bolAutoLoggout);
    	// commit writes synchronously, so the values are on disk before finish() runs.
    	editor.commit();
		Toast.makeText(getBaseContext(), "设置已保存", Toast.LENGTH_SHORT).show();
	}
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Master Username/Password inline preferences
        PreferenceCategory masterInfoPrefCat = new PreferenceCategory(this);
        masterInfoPrefCat.setTitle("管理员用户名/密码");
        root.addPreference(masterInfoPrefCat);
        
        editUsername = new EditTextPreference(this);
        editUsername.setDialogTitle("用户名:");
        editUsername.setKey("edittext_preference");
        editUsername.setTitle("用户名");
        editUsername.setSummary("更改管理员用户名");
        masterInfoPrefCat.addPreference(editUsername);
        
        editPassword = new EditTextPreference(this);
        editPassword.setDialogTitle("密码:");
        editPassword.setKey("edittext_preference");
        editPassword.setTitle("密码");
        editPassword.setSummary("更改管理员密码");
        masterInfoPrefCat.addPreference(editPassword);
        
        // This box has no key and LoadSettings never sets it, so each visit starts with it in its
        // default unchecked state.
        removeLogin = new CheckBoxPreference(this);
        removeLogin.setTitle("移除");
        removeLogin.setSummary("移除管理员用户名/密码");
        masterInfoPrefCat.addPreference(removeLogin);
        
        // Close Vault
        PreferenceCategory closeVaultPrefCat = new PreferenceCategory(this);
        closeVaultPrefCat.setTitle("关闭保险箱设置");
        root.addPreference(closeVaultPrefCat);
        
        // Its checked state is set from PrefFile by LoadSettings and read back by SaveSettings.
        autoLoggout = new CheckBoxPreference(this);
        autoLoggout.setKey("toggle_preference");
        autoLoggout.setTitle("自动关闭");
        autoLoggout.setSummary("退出时自动关闭保险箱");
        closeVaultPrefCat.addPreference(autoLoggout);
        
        return root;
    }
}
