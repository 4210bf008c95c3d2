/*
 * Hosts the settings screen for the active contact. It loads that contact from
 * ContactDatabaseHelper in onCreate, offers edit and delete actions in the menu, and lets the
 * embedded FakeTimeSettingFragment decide whether Back may leave. Editing opens
 * ContactCRUDActivity for a result, and on return the active contact is reloaded from the store.
 * The store is opened in onCreate and closed in onDestroy, so the contact field and the menu both
 * depend on onCreate having run first.
 */
package com.ralnelor.totalk.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact.ContactCRUDActivity;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.photo.ContactPhotoLoader;

import app.util.Logger;

public class FakeTimeSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * When null, onCreateOptionsMenu inflates no menu.
     */
    Contact contact;
    ContactDatabaseHelper contactStore;


    /**
     * Opens ContactCRUDActivity for the current contact, passing it as an extra keyed by the
     * Contact class name, and waits for a result under request code 0. For a source that matches
     * no case, the intent stays null and nothing starts.
     */
    private void editContact() {
        Intent intent = null;
        switch (contact.getSource()) {
            case asset:
                intent = new Intent(this, ContactCRUDActivity.class);
                break;
            case user:
                if (ContactPhotoLoader.hasPhotoFile(contact) & ContactPhotoLoader.hasVideoFile(contact)) {
                    intent = new Intent(this, ContactCRUDActivity.class);
                } else {
                    intent = new Intent(this, ContactCRUDActivity.class);
                }
                break;
            case drm:
                intent = new Intent(this, ContactCRUDActivity.class);
                break;
        }
        if (intent != null) {
            intent.putExtra(Contact.class.getName(), contact);
            startActivityForResult(intent, 0);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the request or result code, so changes saved by the editor appear here.
        contact = contactStore.getActiveContact();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Asks the fragment first so it can consume Back, for example by moving its pager. The
        // layout must hold a FakeTimeSettingFragment under fragmentSetting.
        boolean canProcess = ((FakeTimeSettingFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSetting)).canLeavePager();
        if (canProcess) {
            super.onBackPressed();
            // The slide animation runs only when the activity actually goes back.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onClick(View view) {
        // The click comes from the contact area, whose listener the fragment sets to this
        // activity.
        editContact();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facetime_setting);
        ActionBar ab = getSupportActionBar();
        ab.setElevation(0);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setTitle(getString(R.string.app_name));
        contactStore = new ContactDatabaseHelper(getApplicationContext());
        contact = contactStore.getActiveContact();
        AnalyticsTrackers.sendScreen(getString(R.string.analytic_screen_setting));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Asset and drm contacts get an edit-only menu, and user contacts also get delete. With no
        // contact, returning false shows no menu.
        if (contact != null) {
            switch (contact.getSource()) {
                case asset:
                case drm:
                    getMenuInflater().inflate(R.menu.contact_edit_only_action, menu);
                    break;
                case user:
                    getMenuInflater().inflate(R.menu.contact_delete_edit_action, menu);
                    break;
            }
            return true;

        }
        return false;
    }

    @Override
    protected void onDestroy() {
        contactStore.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_contact: {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Delete " + contact.getName());
                dialog.setMessage("This contact will be deleted");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asset contacts are never deleted. For other sources the row is
                                // removed, and then files no longer in use are cleaned up through
                                // a second helper instance.
                                if (contact.getSource() != ContactDatabaseHelper.ContactSource.asset) {
                                    Logger.log("FAKETIME:Contact", "delete " + contactStore.deleteContact(contact) + " contact");
                                    new ContactDatabaseHelper(getApplicationContext()).deleteUnusedFiles();
                                }
                                dialog.dismiss();
                                // After OK the screen leaves as if Back were pressed, still
                                // subject to the fragment's check.
                                onBackPressed();
                            }
                        });
                dialog.show();
                break;
            }
            case R.id.action_edit_contact:
                editContact();
                break;
            default:
                // Any other item, such as the up arrow, behaves like Back, and every item is
                // reported as handled.
                onBackPressed();
        }
        return true;
    }

}
