/*
 * Drives the password vault's activities under Robolectric the way a user would: picking menu
 * items and dialog entries by their visible titles, typing into fields, clicking buttons and
 * pressing back. next() builds the screen a parent launched from the queued Intent, and
 * giveResult() feeds a finished child's result back to the parent, so each flow chains parent,
 * child and result in that order. The master login and the flags first_run, logged_in and
 * auto_loggout live in shared preferences, and the tests check them directly through prefs().
 * setUpVault and vaultWith build the common starting states.
 */
package com.elritec.passwordvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordVaultTest {

    /**
     * The same preferences file PasswordVault uses, named by its PREF_FILE_NAME constant, so tests
     * see exactly what the app stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(PasswordVault.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static PasswordVault startVault() {
        // setup() runs the whole create, start and resume sequence, so any screen the vault
        // launches at startup is already queued when this returns.
        return Robolectric.buildActivity(PasswordVault.class).setup().get();
    }

    /** Starts the oldest activity that parent started and no test has started yet, as Android would. */
    private static <T extends Activity> T next(Activity parent, Class<T> type) {
        // Each call removes one Intent from the parent's queue; if nothing was started the Intent
        // is null and the next line throws.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the queued Intent gives the child the same extras the parent sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands child's result back to parent, as Android does when child finishes. */
    private static void giveResult(Activity parent, Activity child) {
        // A child that never finished would not have handed back a result on a device, so the test
        // stops here.
        assertTrue(child.isFinishing());
        // Passing the child's own Intent lets Robolectric match it to the parent's original
        // request, so the parent's result handler gets the right request code.
        shadowOf(parent).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void back(Activity activity) {
        // Only a key-down event is sent; the screens here react in onKeyDown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void menu(Activity activity, String title) {
        // The menu is filled by the activity's own onCreateOptionsMenu, and items are matched by
        // title so the tests do not depend on item ids.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Routes the chosen item through the same selection path a real tap on the options
                // menu takes.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> titles(PasswordVault vault) {
        ListView list = vault.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, and each
            // row is read as a single TextView.
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs anything the button click posted to the main thread, so the list is up to date
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-clicks the entry at pos and picks label from the dialog. */
    private static void longClick(PasswordVault vault, int pos, String label) {
        ListView list = vault.getListView();
        // Calls the listener directly with a null view and the adapter's id for that row, as a
        // real long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Items are found by label, so the test does not depend on the order of the dialog's
        // entries.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
    }

    /** A vault past its first run, logged in as admin / secret. */
    private static PasswordVault setUpVault() {
        PasswordVault vault = startVault();
        // On a fresh install the vault launches FirstRun at once; the vault is never given
        // FirstRun's result here.
        FirstRun firstRun = next(vault, FirstRun.class);
        type(firstRun, R.id.first_run_username, "admin");
        type(firstRun, R.id.first_run_password, "secret");
        click(firstRun, R.id.first_run_confirm);
        assertTrue(firstRun.isFinishing());
        return vault;
    }

    private static void create(PasswordVault vault, String title, String username, String password, String notes) {
        menu(vault, "创建密码");
        PasswordEdit edit = next(vault, PasswordEdit.class);
        type(edit, R.id.title, title);
        type(edit, R.id.username, username);
        type(edit, R.id.password, password);
        type(edit, R.id.notes, notes);
        click(edit, R.id.confirm);
        giveResult(vault, edit);
    }

    private static PasswordVault vaultWith(String... titles) {
        PasswordVault vault = setUpVault();
        for (String title : titles) {
            // For example, vaultWith("Bank") stores Bank, Bank-user, Bank-pass and Bank-notes,
            // which later tests check field by field.
            create(vault, title, title + "-user", title + "-pass", title + "-notes");
        }
        return vault;
    }

    @Test
    public void freshInstallStartsFirstRunAndListShowsStoredTitles() {
        // Rows are written straight to the database before the vault starts, so the list shows
        // existing rows in insertion order.
        PasswordsDbAdapter db = new PasswordsDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createPassword("Bank", "me", "pw", "");
        db.createPassword("Mail", "me", "pw2", "");
        db.close();

        PasswordVault vault = startVault();

        // first_run is still unset, so FirstRun is launched even though stored rows are already
        // listed.
        assertEquals(FirstRun.class.getName(),
                shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("Bank", "Mail"), titles(vault));
    }

    @Test
    public void firstRunConfirmStoresMasterLogin() {
        setUpVault();

        assertEquals("admin", prefs().getString("master_username", null));
        assertEquals("secret", prefs().getString("master_password", null));
        assertFalse(prefs().getBoolean("first_run", true));
    }

    @Test
    public void firstRunCancelStoresNoLoginAndNextStartAsksNone() {
        PasswordVault vault = startVault();
        FirstRun firstRun = next(vault, FirstRun.class);
        type(firstRun, R.id.first_run_username, "admin");
        click(firstRun, R.id.first_run_cancel);
        // Cancelling FirstRun stores no login, so after the vault is closed and started again
        // nothing is launched and it stays open.
        assertNull(prefs().getString("master_username", null));
        menu(vault, "关闭保险箱");

        PasswordVault again = startVault();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void closedVaultAsksForLoginAndCancelClosesIt() {
        menu(setUpVault(), "关闭保险箱");

        PasswordVault vault = startVault();
        MasterEnter login = next(vault, MasterEnter.class);
        type(login, R.id.master_username, "admin");
        type(login, R.id.master_password, "wrong");
        click(login, R.id.master_confirm);
        // A wrong password shows a toast, keeps the login screen open and leaves logged_in false.
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean("logged_in", false));

        type(login, R.id.master_password, "secret");
        click(login, R.id.master_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs().getBoolean("logged_in", false));
        giveResult(vault, login);
        assertFalse(vault.isFinishing());

        menu(vault, "关闭保险箱");
        PasswordVault again = startVault();
        login = next(again, MasterEnter.class);
        // Cancelling the login makes the vault finish as well.
        click(login, R.id.master_cancel);
        giveResult(again, login);
        assertTrue(again.isFinishing());
    }

    @Test
    public void createAddsEntryAndCancelAddsNone() {
        PasswordVault vault = setUpVault();
        create(vault, "Bank", "me", "pw", "pin 1234");
        assertEquals(Arrays.asList("Bank"), titles(vault));

        menu(vault, "创建密码");
        PasswordEdit edit = next(vault, PasswordEdit.class);
        type(edit, R.id.title, "Mail");
        click(edit, R.id.cancel);
        giveResult(vault, edit);

        menu(vault, "创建密码");
        edit = next(vault, PasswordEdit.class);
        back(edit);
        giveResult(vault, edit);

        // Android ends a screen that sets no result with RESULT_CANCELED and no Intent
        menu(vault, "创建密码");
        edit = next(vault, PasswordEdit.class);
        // Here the Intent handed back is null, so the vault must cope with missing data.
        edit.finish();
        giveResult(vault, edit);
        assertEquals(Arrays.asList("Bank"), titles(vault));
    }

    @Test
    public void editFromLongClickUpdatesRow() {
        PasswordVault vault = vaultWith("Bank", "Mail");
        // Position 1 is "Mail"; the edit screen opens filled with that row's stored fields.
        longClick(vault, 1, "编辑密码");
        PasswordEdit edit = next(vault, PasswordEdit.class);
        assertEquals("Mail-user", text(edit, R.id.username));
        type(edit, R.id.title, "Webmail");
        click(edit, R.id.confirm);
        giveResult(vault, edit);

        assertEquals(Arrays.asList("Bank", "Webmail"), titles(vault));
    }

    @Test
    public void viewShowsEntryAndOkEditsIt() {
        PasswordVault vault = vaultWith("Bank");
        ListView list = vault.getListView();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        PasswordView view = next(vault, PasswordView.class);
        // Backing out of the view returns RESULT_CANCELED, and the vault launches nothing further.
        back(view);
        giveResult(vault, view);
        assertNull(shadowOf(vault).getNextStartedActivity());

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        view = next(vault, PasswordView.class);
        assertEquals("Bank", text(view, R.id.title));
        assertEquals("Bank-user", text(view, R.id.username));
        assertEquals("Bank-pass", text(view, R.id.password));
        assertEquals("Bank-notes", text(view, R.id.notes));

        // OK hands the shown extras back, and the vault then opens the edit screen for that same
        // entry.
        click(view, R.id.ok);
        giveResult(vault, view);
        PasswordEdit edit = next(vault, PasswordEdit.class);
        assertEquals("Bank-pass", text(edit, R.id.password));
        type(edit, R.id.title, "Savings");
        click(edit, R.id.confirm);
        giveResult(vault, edit);

        assertEquals(Arrays.asList("Savings"), titles(vault));
    }

    @Test
    public void moveUpAndDownSwapNeighboursAndStopAtEnds() {
        PasswordVault vault = vaultWith("A", "B", "C");
        // Moving C at position 2 up swaps it with B to give A, C, B; then moving A at position 0
        // down gives C, A, B.
        longClick(vault, 2, "上移密码");
        assertEquals(Arrays.asList("A", "C", "B"), titles(vault));
        longClick(vault, 0, "下移密码");
        assertEquals(Arrays.asList("C", "A", "B"), titles(vault));

        // At either end a move only shows a toast and leaves the order as it was.
        longClick(vault, 0, "上移密码");
        assertEquals("它已经在最顶端, 不能再往上移了", ShadowToast.getTextOfLatestToast());
        longClick(vault, 2, "下移密码");
        assertEquals("它已经在最底端, 不能再往下移了", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("C", "A", "B"), titles(vault));
    }

    @Test
    public void deleteAsksFirst() {
        PasswordVault vault = vaultWith("A", "B");
        longClick(vault, 0, "删除密码");
        // The negative button closes the confirmation without deleting anything.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("A", "B"), titles(vault));

        longClick(vault, 0, "删除密码");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("B"), titles(vault));
    }

    @Test
    public void sortOrdersTitlesAToZ() {
        PasswordVault vault = vaultWith("Mail", "Bank");
        // An empty username and notes plus a tilde in the password check that these values come
        // back unchanged after sorting.
        create(vault, "Phone", "", "1~2", "");
        menu(vault, "排序列表");
        assertEquals(Arrays.asList("Bank", "Mail", "Phone"), titles(vault));
        longClick(vault, 0, "编辑密码");
        // After sorting, row 0 still edits Bank's own password, so the rows stayed tied to their
        // data.
        assertEquals("Bank-pass", text(next(vault, PasswordEdit.class), R.id.password));

        // fields keep a tilde and stay empty
        longClick(vault, 2, "编辑密码");
        PasswordEdit edit = next(vault, PasswordEdit.class);
        assertEquals("", text(edit, R.id.username));
        assertEquals("1~2", text(edit, R.id.password));
        assertEquals("", text(edit, R.id.notes));
    }

    /** Clicks the preference with that title in the settings list, as a user taps it. */
    private static void tap(Settings settings, String title) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are Preference objects, matched on their title text.
            if (title.equals(String.valueOf(((android.preference.Preference) adapter.getItem(i)).getTitle()))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static Settings openSettings(PasswordVault vault) {
        menu(vault, "设置");
        return next(vault, Settings.class);
    }

    @Test
    public void settingsSaveChangedUsernameOnBack() {
        PasswordVault vault = setUpVault();
        Settings settings = openSettings(vault);
        tap(settings, "用户名");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        // The username dialog opens prefilled with the stored master username.
        assertEquals("admin", field.getText().toString());
        field.setText("boss");
        press(AlertDialog.BUTTON_POSITIVE);
        // The changed username is in preferences once the screen is closed with back, and the
        // password is left untouched.
        back(settings);

        assertTrue(settings.isFinishing());
        assertEquals("boss", prefs().getString("master_username", null));
        assertEquals("secret", prefs().getString("master_password", null));
    }

    @Test
    public void settingsRemoveClearsMasterLogin() {
        Settings settings = openSettings(setUpVault());
        // Tapping this entry and closing the screen clears both the stored username and password.
        tap(settings, "移除");
        back(settings);

        assertNull(prefs().getString("master_username", null));
        assertNull(prefs().getString("master_password", null));
    }

    @Test
    public void autoCloseOffKeepsVaultOpenOnBack() {
        PasswordVault vault = setUpVault();
        Settings settings = openSettings(vault);
        tap(settings, "自动关闭");
        back(settings);
        // One tap turns auto close off, stored as auto_loggout false.
        assertFalse(prefs().getBoolean("auto_loggout", true));
        giveResult(vault, settings);

        // With auto close off, back finishes the vault but keeps logged_in true.
        back(vault);
        assertTrue(vault.isFinishing());
        assertTrue(prefs().getBoolean("logged_in", false));
    }

    @Test
    public void closeVaultLogsOut() {
        PasswordVault vault = setUpVault();
        assertTrue(prefs().getBoolean("logged_in", false));
        // The close item logs out and finishes the vault.
        menu(vault, "关闭保险箱");

        assertFalse(prefs().getBoolean("logged_in", true));
        assertTrue(vault.isFinishing());
    }
}
