/*
 * Start screen. On first creation it puts the About fragment into the content view, with an
 * argument asking for a title bar. It also adds two menu items whose ids are their own string
 * resource ids. Choosing import opens the shared contact import dialog. Choosing settings swaps in
 * SettingsView and records the change on the back stack, so Back returns to About.
 */
package quatezo.android.navigation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import quatezo.android.app.About;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ecotel.R;
import quatezo.android.contacts.ContactImportDialog;
import quatezo.android.settings.SettingsView;

/**
 * The start: the About screen, and the contact import and the settings in the options menu.
 */
public class MainPhoneActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones get the up arrow; tablets, meaning the large screen size class and up, do not.
        getActionBar().setDisplayHomeAsUpEnabled(!AppUtility.isTablet());
        // Only on first creation: after a recreation the fragment manager restores the fragment it
        // held, and replacing again would discard that one.
        if (savedInstanceState == null) {
            About about = new About();
            Bundle args = new Bundle();
            args.putBoolean("hasTitleBar", true);
            about.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, about).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string id doubles as the item id, so onOptionsItemSelected can compare getItemId()
        // with R.string values.
        menu.add(Menu.NONE, R.string.settings_android_import_contacts, Menu.NONE, R.string.settings_android_import_contacts);
        menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.settings_android_import_contacts) {
            ContactImportDialog.getInstance().show(this);
            return true;
        }
        if (item.getItemId() == R.string.settings) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsView())
                    .addToBackStack(null).commit();
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
