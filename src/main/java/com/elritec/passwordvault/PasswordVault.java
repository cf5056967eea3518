/*
 * Main screen that lists stored passwords by title, reading them from the database behind
 * PasswordsDbAdapter through mPasswordsCursor. onCreate sends the user to FirstRun or MasterEnter
 * depending on the PrefFile flags, then opens the database and fills the list. A tap opens
 * PasswordView, and a long tap opens a menu to edit, move or delete the row held in
 * intListPos/longListid. The options menu creates entries, sorts, opens Settings or logs out.
 * Results from the started screens return through onActivityResult, which writes changes to the
 * database and calls fillData, so later position lookups read a fresh cursor.
 */
package com.elritec.passwordvault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.Arrays;

public class PasswordVault extends ListActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_VIEW=1;
    private static final int ACTIVITY_EDIT=2;
    private static final int ACTIVITY_MASTER_ENTER=3;
    private static final int ACTIVITY_SETTINGS_CHANGED=4;
    /**
     * Menu item ids and dialog ids are separate namespaces, so INSERT_ID and DELETE may share
     * Menu.FIRST; DELETE and LIST_CLICK are used only with showDialog.
     */
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE = Menu.FIRST;
    private static final int SORT_ID = Menu.FIRST +1;
    private static final int CHANGE_ID =  Menu.FIRST +2;
    private static final int LOGOUT_ID =  Menu.FIRST +3;
    private static final int LIST_CLICK=0;
    
    
    
    private PasswordsDbAdapter mDbHelper;
    private Cursor mPasswordsCursor;
    /**
     * Set only by onLongListItemClick and read later by the LIST_CLICK and DELETE dialog handlers,
     * so they refer to the last long-tapped row.
     */
    public int intListPos; // Global position for long click list button
    public long longListid; // Global id
    public static final String PREF_FILE_NAME="PrefFile";
    /**
     * Read from auto_loggout, default true, in onCreate and again after Settings returns; decides
     * whether back and home clear logged_in.
     */
    private boolean bolAutoLoggout;
    ListView lv;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwords_list);
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
        // first_run defaults to true and logged_in to false, so a fresh install with no PrefFile
        // takes the FirstRun path and, with no username stored, skips MasterEnter.
        boolean firstrun = pref.getBoolean("first_run", true);
        boolean loggedin = pref.getBoolean("logged_in",false);
        bolAutoLoggout=pref.getBoolean("auto_loggout", true);
        String masterusername = pref.getString("master_username",null);
        
        //get the current first run settings
        //start the activity if not already
        if(firstrun){
        // FirstRun is started without a request code; it finishes on its own and this activity
        // stays underneath.
        Intent myIntent = new Intent(PasswordVault.this, FirstRun.class);
        PasswordVault.this.startActivity(myIntent);}
        
        // A null master username, left by FirstRun's cancel path or never set, skips the login
        // screen entirely.
        if(!loggedin && masterusername!=null){
        Intent myIntent = new Intent(PasswordVault.this, MasterEnter.class);
        // The rest of onCreate still runs, so the list is filled behind the login screen; a
        // canceled login finishes this activity in onActivityResult.
        startActivityForResult(myIntent, ACTIVITY_MASTER_ENTER);
            }

        
        mDbHelper = new PasswordsDbAdapter(this);
        mDbHelper.open();
        fillData();
        
        lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> av,View v, int pos,long id)
        	{
        		onListItemClick(v, pos, id);
        	}
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
        	public boolean onItemLongClick(AdapterView<?> av,View v, int pos,long id)
        	{
        		onLongListItemClick(v, pos, id);
        		// Returning true consumes the long press, so the ordinary item click does not also
        		// fire.
        		return true;
        	}
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed here because onCreate opened it; fillData and the dialogs rely on it staying open
        // for the life of the activity.
        mDbHelper.close();
    }

    /**
     * showDialog creates each id once and reuses the dialog, so the handlers read intListPos and
     * longListid when clicked rather than capturing them at creation.
     */
    protected  Dialog onCreateDialog(int id) {

    	Dialog dialog = null;
   	
		    switch (id)
		    {
		    	case DELETE:
			        dialog = new AlertDialog.Builder(PasswordVault.this)
			           .setTitle("删除密码")
			           .setMessage("您确认要删除此密码?")
			           .setPositiveButton("是", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int whichButton) {
			            	   // Deletes by row id, then refills so the list and later position
			            	   // lookups reflect the delete.
			            	   mDbHelper.deletePassword(longListid);
			            	   fillData();
			               }
			           })
			           .setNegativeButton("否", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int whichButton) {

			               }
			           })
			           .create();
		        break;
		        
		    	case LIST_CLICK:
		    		dialog = new AlertDialog.Builder(PasswordVault.this)
				    .setTitle(R.string.app_name)
				    .setItems(R.array.select_dialog_items0, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				
				            /* User clicked so do some stuff */
				            switch (which)
				            {
				            	case 0: // Edit password
				            		editPasswordActivity(intListPos, longListid);
				            	break;
				            	case 1: // Move password up
				            		moveUp(intListPos, longListid);
				            	break;
				            	case 2: // Move password down
				            		moveDown(intListPos, longListid);
				            	break;
				            	case 3: // delete password
				            		// Opens the confirmation dialog instead of deleting at once;
				            		// the delete itself happens in DELETE's positive button.
				            		showDialog(DELETE);
				            	break;
				            }
				        }
		    		}).create();
		    	break;
	     }
		    return dialog;
    }
    

    /**
     * This is a long click
     *
     */

    protected void onLongListItemClick(View v, int position, long id) {
    	// Kept in fields because showDialog cannot pass them on to the dialog callbacks.
    	intListPos=position;
    	longListid=id;
	   	showDialog(LIST_CLICK);
    }
    
    @Override
    /**
    * Hard Key Presses
    */
public boolean onKeyDown(int keyCode, KeyEvent msg) {
       // Back logs out or just finishes, depending on bolAutoLoggout; home falls through to the
       // logOut below only when auto logout is on; every path returns false.
       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
    	   if(bolAutoLoggout)
    		   logOut();
    	   else
    		   finish();
         return false;
       case KeyEvent.KEYCODE_HOME:
         break;
       default:
         return false;
       }
       if(bolAutoLoggout)
    	   logOut();
       return false;
     }



    @Override
    /**
    * Create the Menu
    */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, INSERT_ID, 0, "创建密码");
        menu.add(0, SORT_ID, 0, "排序列表");
        menu.add(0, CHANGE_ID, 0, "设置");
        menu.add(0,LOGOUT_ID, 0, "关闭保险箱");
    	return true;
    }
    
    @Override
    /**
    * Menu button actions
    */
	public boolean onMenuItemSelected (int featureId, MenuItem item)
	{
		boolean complete = false;
		Intent i;
		switch (item.getItemId())
		{
			case INSERT_ID:
				createPasswordActivity();
				complete=true;	
			break;
			case SORT_ID:
				sortList();
				complete=true;
			break;
			case CHANGE_ID:
		        i = new Intent(this, Settings.class);
		        startActivityForResult(i, ACTIVITY_SETTINGS_CHANGED);
		        complete=true;	
			break;
			case LOGOUT_ID:
				logOut();
				complete=true;	
			break;
			default:
				complete = super.onMenuItemSelected(featureId, item);
			break;
		}

		return complete;
	}
 
    /**
     * React back from the view and edit windows
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras = intent != null ? intent.getExtras() : null;
        Intent i;
        
        
        switch(requestCode) {
            // Creates the row from the extras PasswordEdit returned; the list is refilled even on
            // cancel.
            case ACTIVITY_CREATE:
            	if(resultCode==RESULT_OK)
            	{
	                String title = extras.getString("title");
	                String username = extras.getString("username");
	                String password = extras.getString("password");
	                String notes = extras.getString("notes");
	                mDbHelper.createPassword(title, username, password, notes);
            	}
                fillData();
                break;
            // PasswordView only hands back the row, and this reopens it in PasswordEdit under
            // ACTIVITY_EDIT, so the save arrives in the edit branch below.
            case ACTIVITY_VIEW:
            	if(resultCode==RESULT_OK)
            	{
	                Long mRowId = extras.getLong("_id");
	            	if (mRowId != null) {
		                String title = extras.getString("title");
		                String username = extras.getString("username");
		                String password = extras.getString("password");
		                String notes = extras.getString("notes");
		                
		                i = new Intent(this, PasswordEdit.class);
		                i.putExtra("_id", mRowId);
		                i.putExtra("title",title);
		                i.putExtra("username",username);
		                i.putExtra("password",password);
		        		i.putExtra("notes",notes);
		                startActivityForResult(i, ACTIVITY_EDIT);
	            	}
            	}
                break;
            // Updates the row in place by its id and refills so the new title shows.
            case ACTIVITY_EDIT:
            	if(resultCode==RESULT_OK)
            	{
	                Long mRowId = extras.getLong("_id");
	                if (mRowId != null) {
		                String title = extras.getString("title");
		                String username = extras.getString("username");
		                String password = extras.getString("password");
		                String notes = extras.getString("notes");
		                mDbHelper.updatePassword(mRowId, title, username, password, notes);
	                }
            	}
                fillData();
                break;
            case ACTIVITY_MASTER_ENTER:
            	// If _RESULT_CANCELED kill the activity
            	if(resultCode==RESULT_CANCELED)	
            		finish();
            	break;
            case ACTIVITY_SETTINGS_CHANGED:
		        // Settings may have changed auto_loggout, so it is re-read with the same default
		        // as onCreate.
		        SharedPreferences pref1 = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
		        bolAutoLoggout=pref1.getBoolean("auto_loggout", true);
		    break;
       }
    }

    protected void onListItemClick(View v, int position, long id) {
    	
   		viewPasswordActivity(position, id);
   	
    }

    private void fillData() {
        // Each call replaces mPasswordsCursor, and the click, move, edit and sort code read rows
        // by list position from it, so every database change is followed by fillData.
        mPasswordsCursor = mDbHelper.fetchAllPasswords();
        // The activity manages the cursor's lifecycle, deactivating, requerying and closing it
        // along with the activity.
        startManagingCursor(mPasswordsCursor);
        // Only the title column is bound, to the text view in each passwords_row.
        String[] from = new String[] { "title", };
        int[] to = new int[] { R.id.text};
        SimpleCursorAdapter passwords = new SimpleCursorAdapter(this, R.layout.passwords_row, mPasswordsCursor, from, to);
        setListAdapter(passwords);
    }

    /**
     * View Password window activity
     *
     * @param position -row of the password index
     * @param id - rowid of the password index
     */

    private void viewPasswordActivity(int position, long id) {
    	Cursor c = mPasswordsCursor;
    	// Positions the shared cursor on the tapped row so the extras come from that row; id comes
    	// from the adapter and is sent as _id.
    	c.moveToPosition(position);
        Intent i = new Intent(this, PasswordView.class);
        i.putExtra("_id", id);
		i.putExtra("title",c.getString(c.getColumnIndexOrThrow("title")));
		i.putExtra("username",c.getString(c.getColumnIndexOrThrow("username")));
		i.putExtra("password",c.getString(c.getColumnIndexOrThrow("password")));
		i.putExtra("notes",c.getString(c.getColumnIndexOrThrow("notes")));
        startActivityForResult(i, ACTIVITY_VIEW);	
    }
    
    /**
     * Create new password
     *
     *
     */
    
    private void createPasswordActivity() {
        Intent i = new Intent(this, PasswordEdit.class);
        // No extras are sent; the result is handled in the ACTIVITY_CREATE branch.
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    /**
     * Edit password
     *
     *
     */
    
    private void editPasswordActivity(int pos, long id) {
    	Cursor c = mPasswordsCursor;
    	// Same lookup as viewPasswordActivity, but the result returns under ACTIVITY_EDIT and
    	// updates the row.
    	c.moveToPosition(pos);
        Intent i = new Intent(this, PasswordEdit.class);
        i.putExtra("_id", id);
		i.putExtra("title",c.getString(c.getColumnIndexOrThrow("title")));
		i.putExtra("username",c.getString(c.getColumnIndexOrThrow("username")));
		i.putExtra("password",c.getString(c.getColumnIndexOrThrow("password")));
		i.putExtra("notes",c.getString(c.getColumnIndexOrThrow("notes")));
        startActivityForResult(i, ACTIVITY_EDIT);	
    }
    
    /**
     * Move password up one slot
     */
    private void moveUp(int pos, long id)
    {
    	String clickRowId,clickTitle, clickUsername, clickPassword, clickNote;
    	String oneUpRowId,oneUpTitle, oneUpUsername, oneUpPassword, oneUpNote;
		
    	// if user list position is 0 dont do anything, its at the top already.
    	if(pos!=0)
    	{
			// Get the whole row of the selected password
			Cursor c = mPasswordsCursor;
			c.moveToPosition(pos);
			clickRowId=c.getString(c.getColumnIndexOrThrow("_id"));
			clickTitle=c.getString(c.getColumnIndexOrThrow("title"));
			clickUsername=c.getString(c.getColumnIndexOrThrow("username"));
			clickPassword=c.getString(c.getColumnIndexOrThrow("password"));
			clickNote=c.getString(c.getColumnIndexOrThrow("notes"));
			
			//Get the the row of the password above the selected password
			c.moveToPosition(pos-1);
			oneUpRowId=c.getString(c.getColumnIndexOrThrow("_id"));
			oneUpTitle=c.getString(c.getColumnIndexOrThrow("title"));
			oneUpUsername=c.getString(c.getColumnIndexOrThrow("username"));
			oneUpPassword=c.getString(c.getColumnIndexOrThrow("password"));
			oneUpNote=c.getString(c.getColumnIndexOrThrow("notes"));
			
			// if the selected password row data exists
			if (clickRowId!=null)
			{
				// Swaps contents, not ids: the row above receives the selected row's fields and
				// the selected row receives those of the row above, so both keep their _id. For
				// pos 3, the rows shown at 2 and 3 trade places after fillData.
				mDbHelper.updatePassword(Long.parseLong(oneUpRowId), clickTitle, clickUsername, clickPassword, clickNote);
			}

			// if the above password row data exists
			if (oneUpRowId!=null)
			{
				mDbHelper.updatePassword(Long.parseLong(clickRowId), oneUpTitle, oneUpUsername, oneUpPassword, oneUpNote);
			}
			
			fillData();		    		
    	}
    	else{
    		Toast.makeText(getBaseContext(), "它已经在最顶端, 不能再往上移了", Toast.LENGTH_LONG).show();
    	}
    }
    
    
    private void moveDown(int pos, long id)
    {
    	
    	String clickRowId,clickTitle, clickUsername, clickPassword, clickNote;
    	String oneDownRowId,oneDownTitle, oneDownUsername, oneDownPassword, oneDownNote;
		boolean bolBottom=false;
		
		// Try to see if there is one below the selected item
		try{
			//If NO, Then Fail
			Cursor c = mPasswordsCursor;
			// Moving past the last row leaves the cursor out of range, so getString throws and the
			// catch marks the row as the bottom one; no database change is made then.
			c.moveToPosition(pos+1);
			oneDownRowId=c.getString(c.getColumnIndexOrThrow("_id"));
			}catch(Exception e){ bolBottom=true;} // its at the bottom
		
    	if(!bolBottom)
    	{
			// Get the whole row of the selected password
			Cursor c = mPasswordsCursor;
			c.moveToPosition(pos);
			clickRowId=c.getString(c.getColumnIndexOrThrow("_id"));
			clickTitle=c.getString(c.getColumnIndexOrThrow("title"));
			clickUsername=c.getString(c.getColumnIndexOrThrow("username"));
			clickPassword=c.getString(c.getColumnIndexOrThrow("password"));
			clickNote=c.getString(c.getColumnIndexOrThrow("notes"));
			
			//Get the the row of the password below the selected password
			c.moveToPosition(pos+1);
			oneDownRowId=c.getString(c.getColumnIndexOrThrow("_id"));
			oneDownTitle=c.getString(c.getColumnIndexOrThrow("title"));
			oneDownUsername=c.getString(c.getColumnIndexOrThrow("username"));
			oneDownPassword=c.getString(c.getColumnIndexOrThrow("password"));
			oneDownNote=c.getString(c.getColumnIndexOrThrow("notes"));
			
			// if the selected password row data exists
			if (clickRowId!=null)
			{
				// Same content swap as moveUp, with the row below; for pos 0 in a list of three,
				// rows 0 and 1 exchange fields.
				mDbHelper.updatePassword(Long.parseLong(oneDownRowId), clickTitle, clickUsername, clickPassword, clickNote);
			}

			// if the below password row data exists
			if (oneDownRowId!=null)
			{
				mDbHelper.updatePassword(Long.parseLong(clickRowId), oneDownTitle, oneDownUsername, oneDownPassword, oneDownNote);
			}
			
			fillData();		    		
    	}
    	else{
    		Toast.makeText(getBaseContext(), "它已经在最底端, 不能再往下移了", Toast.LENGTH_LONG).show();
    	}
    	
    }
    
    /**
     * Sort whole list alphabetically from Title, Username,Password, Notes
     */
    
    private void sortList()
    {
    	int items;
		Cursor c;
		String[] arrayId;
		String[] arrayTitle;
		String[][] arrayRow;
		String id,title,username,password,note;
		long rowid;
		
    	// All deletes and inserts run inside one transaction. setTransactionSuccessful is reached
    	// only after every insert returned a row id, and any exception skips it before
    	// endTransaction runs in finally.
    	mDbHelper.beginTransaction();
    	try{
    		// Get number of items in the list
    		items = lv.getCount();
    		
    		// create the temp arrays to hold all the passwords items
    		arrayId = new String[items];
    		// Each array has one slot per list row; the index pos ties arrayId, arrayRow and the
    		// pos suffix in arrayTitle together.
    		arrayTitle = new String[items];
    		arrayRow = new String[items][];
			
			// Gather all items data in the list
			for(int pos=0; pos<items; pos++){
				c = mPasswordsCursor;
				c.moveToPosition(pos);
				try{
					// The empty-string defaults stand if a column read throws, so one bad column
					// does not drop the whole row.
					id="";title="";username="";password="";note="";
					try{id=c.getString(c.getColumnIndexOrThrow("_id"));}
					catch (Exception e){/*Do nothing*/}
					try{title=c.getString(c.getColumnIndexOrThrow("title"));}
					catch (Exception e){/*Do nothing*/}
	    			try{username=c.getString(c.getColumnIndexOrThrow("username"));}
	    			catch (Exception e){/*Do nothing*/}
	    			try{password=c.getString(c.getColumnIndexOrThrow("password"));}
	    			catch (Exception e){/*Do nothing*/}
	    			try{note=c.getString(c.getColumnIndexOrThrow("notes"));}
	    			catch (Exception e){/*Do nothing*/}
					
	    			// Keep the row's own fields: its position ends its sort key
	    			arrayRow[pos] = new String[] {title, username, password, note};

	    			// Don't allow anything to be empty.
	    			if(title.equalsIgnoreCase("")){title=" ";}
	    			if(username.equalsIgnoreCase("")){username=" ";}
	    			if(password.equalsIgnoreCase("")){password=" ";}
	    			if(note.equalsIgnoreCase("")){note=" ";}
	    			
	    			arrayId[pos]=id;
	    			// The key joins the fields with ~ and ends in a NUL followed by pos, so rows
	    			// with equal fields still get distinct keys and can be found again; for rows
	    			// titled "b" (pos 0) and "a" (pos 1), the keys sort as "a~...\01" then
	    			// "b~...\00".
	    			arrayTitle[pos]=title +"~"+ username +"~"+ password +"~"+ note +"\0"+ pos;
				}catch (Exception e){ 
					/* Do Nothing */
				}
			}
			
			// Sort the array aplhabetically A-Z
			Arrays.sort(arrayTitle);
			
			// Delete all old rows
			for(int id2 = 0; id2<arrayId.length; ++id2){
				String strrowid=arrayId[id2];
				// Every old row is deleted by its parsed id before any insert.
				rowid=Long.valueOf(strrowid);
				mDbHelper.deletePassword(rowid);
			}
			
			// add in the sorted list.
			for (int entryNumber = 0; entryNumber < items; entryNumber++) {
				String key = arrayTitle[entryNumber];
				// The digits after the last NUL are the original position, which picks that row's
				// untouched fields from arrayRow, so the inserted values keep empty strings rather
				// than the spaces used in the key.
				String[] tempArray = arrayRow[Integer.parseInt(key.substring(key.lastIndexOf('\0') + 1))];
				title=tempArray[0];
				username=tempArray[1];
				password=tempArray[2];
				note=tempArray[3];
               	// Inserted in sorted order; a result of -1 is turned into an exception so the
               	// transaction is not marked successful.
               	if (mDbHelper.createPassword(title, username, password,	note) == -1)
               		throw new SQLException("insert failed");
			}
			// keep the deletes only when every row is back
			mDbHelper.setTransactionSuccessful();
			fillData();
		} catch (Exception e2){ 
			// A failure in gathering, deleting or inserting ends here with a toast, and the list
			// is not refilled.
			Toast.makeText(getBaseContext(), "排序列表出错。我不知道发生了什么不过看起来事情已经搞砸了。抱歉", Toast.LENGTH_LONG).show();
		}
		finally {
			mDbHelper.endTransaction();
		}
    }
    
    /**
     * Log out and close the vault
     */
    
    private void logOut()
    {
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME,MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
		// Clearing logged_in makes the next onCreate start MasterEnter if a master username is
		// stored.
		editor.putBoolean("logged_in", false);
		editor.commit();
		Toast.makeText(getBaseContext(), "Password Vault 已关闭", Toast.LENGTH_SHORT).show();
		finish();
    }
}
