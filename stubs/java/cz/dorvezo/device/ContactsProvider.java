// Stand-in for the device's contacts database (ContactsContract, authority com.android.contacts), which
// Robolectric lacks: Data rows in SQLite, Contacts (display name by _ID) and each contact's photo
// directory; every write notifies Data.CONTENT_URI. The harness registers it as a device has it.
package cz.dorvezo.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;
    private long mLastContact = 0;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
        // A contact's display name is the one of its StructuredName row.
        mDb.execSQL("CREATE VIEW contacts AS SELECT DISTINCT contact_id AS _id, (SELECT n.data1 FROM data n"
                + " WHERE n.contact_id = d.contact_id AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM data d");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return mDb.query("data", projection, "contact_id = ? AND mimetype = ?",
                    new String[]{path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null, null, null);
        }
        return mDb.query(path.get(0).equals("contacts") ? "contacts" : "data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A raw contact gets the id of a new contact; a Data row joins the contact of its raw contact. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            return ContentUris.withAppendedId(uri, ++mLastContact);
        }
        if (!values.containsKey(ContactsContract.Data.CONTACT_ID)) {
            values.put(ContactsContract.Data.CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        }
        mLastContact = Math.max(mLastContact, values.getAsLong(ContactsContract.Data.CONTACT_ID));
        long id = mDb.insert("data", null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("data", values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("data", selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }
}
