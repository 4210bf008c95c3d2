/*
 * Edits one contact that arrives as a Serializable extra keyed by Contact's class name. onCreate
 * fills the form and keeps a copy taken before any change. The photo view and the video button
 * open the system picker, and onActivityResult passes the returned intent to a task that works on
 * the same contact object. save copies the text fields into the contact, writes to the database
 * only when ContactPhotoLoader reports a difference from the copy, and always ends with RESULT_OK.
 */
package com.ralnelor.totalk.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.photo.ContactPhotoLoader;
import com.ralnelor.totalk.task.ContactImageTask;
import com.ralnelor.totalk.task.CreateStorageTask;
import com.ralnelor.totalk.task.VideoProcessTask;

/**
 * Contact editor for the contact handed in under Contact's class name: name, number, a photo and a
 * video picked through the system picker. Save stores the contact only when it differs from the
 * one that came in, then closes with RESULT_OK.
 */
public class ContactCRUDActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    static final int PICK_PHOTO = 1;
    static final int PICK_VIDEO = 2;

    /**
     * Changed in place by save and handed to the photo and video tasks.
     */
    private Contact contact;
    /**
     * The baseline save compares against to decide whether a database write is needed.
     */
    private Contact original;
    private EditText nameView;
    private EditText numberView;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        contact = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
        // Must be taken before the form or any task touches contact; a later copy would already
        // hold the edits.
        original = contact.clone();
        nameView = findViewById(R.id.editTextName);
        numberView = findViewById(R.id.editTextNumber);
        photoView = findViewById(R.id.imageViewPhoto);
        nameView.setText(contact.getName());
        numberView.setText(contact.getNumber());
        ContactPhotoLoader.showPhotoOrDefault(this, photoView, contact);
        photoView.setOnClickListener(this);
        findViewById(R.id.buttonPickVideo).setOnClickListener(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        new CreateStorageTask(this).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewPhoto:
                pick("image/*", PICK_PHOTO);
                break;
            case R.id.buttonPickVideo:
                pick("video/*", PICK_VIDEO);
                break;
            case R.id.buttonSave:
                save();
                break;
        }
    }

    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        // ACTION_GET_CONTENT with a MIME type lets any picker app answer, and the result comes
        // back in onActivityResult under the given code.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, leaves the contact as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PHOTO) {
            // The anonymous subclass redraws the photo once the task reports its result, so the
            // view shows the newly picked image.
            new ContactImageTask(this, contact) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    ContactPhotoLoader.showPhotoOrDefault(ContactCRUDActivity.this, photoView, contact);
                }
            }.execute(data);
        } else if (requestCode == PICK_VIDEO) {
            VideoProcessTask task = new VideoProcessTask(this, contact);
            // The type check runs before the size check, so a file failing both gets only the type
            // message. Only a video that passes both checks is processed.
            if (!task.isSupportedVideo(data)) {
                Toast.makeText(this, "Only mp4 or 3gp videos can be used.", Toast.LENGTH_LONG).show();
            } else if (!task.isVideoSizeValid(data)) {
                Toast.makeText(this, "The video must be from 100 KB to 150 MB.", Toast.LENGTH_LONG).show();
            } else {
                task.execute(data);
            }
        }
    }

    private void save() {
        contact.setName(nameView.getText().toString());
        contact.setNumber(numberView.getText().toString());
        // Skips the database write when nothing differs, but the activity still finishes with
        // RESULT_OK.
        if (ContactPhotoLoader.isContactChanged(this, contact, original)) {
            ContactDatabaseHelper helper = new ContactDatabaseHelper(getApplicationContext());
            helper.saveContact(contact, contact.getSource());
            // The helper is opened for this one write and closed right after it.
            helper.close();
        }
        setResult(RESULT_OK);
        finish();
    }
}
