/*
 * Reads the device address book through the ContactsContract provider and passes the results to
 * native code. Observer forwards every change notification on the contacts data table to a native
 * callback. Source starts AsyncTask jobs that count contacts, build one Json.Dict per contact, or
 * fetch one contact's photo bytes. Each job hands its results to native collect() while it runs in
 * the background, and commit() follows on the result thread unless the job was cancelled. Both the
 * counting and the listing jobs read one Data cursor sorted by contact id, so all rows of a
 * contact are adjacent and a contact ends where the id changes.
 */
package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;

import java.util.HashSet;

final class AddressBook {
    /**
     * Log tag shared by every log call in this class and its nested classes.
     */
    private static final Log.Tag TAG = new Log.Tag(AddressBook.class);

    /**
     * Queries the Data table for phone, website, email, structured name, postal address and
     * organization rows. It returns the cursor unopened and unchecked, so callers must handle a
     * null or failing cursor and must close it. Passing a null projection returns all columns.
     */
    private static Cursor prepareDataCursor(ContentResolver contentResolver, String[] projection) {
        final String[] mimeTypes =
                {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                };

        // Each appended clause ORs another mimetype equality test; the mimeTypes array supplies
        // the bound values for the placeholders.
        StringBuilder selection = new StringBuilder("mimetype= ?");
        for (int i = 0; i < mimeTypes.length; i++) {
            selection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append("= ?");
        }
        // Sorting by CONTACT_ID keeps all data rows of one contact together. Counter and Iterator
        // depend on this, because they detect a new contact only when the id differs from the
        // previous row's id.
        Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                selection.toString(),
                mimeTypes,
                ContactsContract.Data.CONTACT_ID + " ASC");
        return c;
    }

    /**
     * Native-backed listener for any change to contact data, including edits to descendant URIs.
     */
    public static final class Observer extends Pointer {
        /**
         * Registration happens in the constructor, so creating an Observer is enough to start
         * receiving callbacks on AndroidUtil.handler's thread. The observer passes true for
         * notifyForDescendants, so changes under any Data sub-URI also trigger it.
         */
        public Observer() {
            AndroidUtil.getContext()
                    .getContentResolver()
                    .registerContentObserver(
                            ContactsContract.Data.CONTENT_URI,
                            true,
                            new ContentObserver(AndroidUtil.handler) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    super.onChange(selfChange);
                                    // Forwards to the outer native onChange; the selfChange flag
                                    // is dropped, so native code cannot tell the two cases apart.
                                    Observer.this.onChange();
                                }
                            }
                    );
        }

        /**
         * Implemented in native code through JNI; it has no Java body.
         */
        private native void onChange();
    }

    /**
     * Entry point for the background address-book jobs. count, iterate and getAvatar each create a
     * fresh task and start it through API, and cancel asks every running task to stop.
     */
    public static final class Source extends Pointer {
        /**
         * Picked once per process. Before Honeycomb it uses the plain AsyncTask.execute path; from
         * Honeycomb on it uses the thread-pool executor, so several tasks can run at the same time
         * instead of queueing on AsyncTask's default serial executor.
         */
        private static final Api10 API = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new Api10() : new Api11());
        /**
         * Added in onPreExecute and removed in onPostExecute or onCancelled, so it holds every
         * started task that has not finished.
         */
        protected final HashSet<Runner> mTasks = new HashSet<Runner>();

        private void count() {
            // Produces exactly one collect() call carrying a dict with the number of distinct
            // contacts.
            API.execute(new Counter());
        }

        private void iterate() {
            // Produces one collect() call for each contact that ends up with a display name.
            API.execute(new Iterator());
        }

        private void getAvatar(String contactId) {
            // contactId must be a decimal long in string form, because AvatarFetcher parses it
            // with Long.parseLong.
            API.execute(new AvatarFetcher(contactId));
        }

        private void cancel() {
            // cancel(false) does not interrupt the worker thread. Counter and Iterator check
            // isCancelled() before each row, so they stop at the next row. A cancelled task gets
            // onCancelled instead of onPostExecute, so commit() is not called for it.
            for (Runner task : mTasks) {
                task.cancel(false);
            }
        }

        /**
         * Returns the raw thumbnail blob from the contact's photo sub-directory. It returns null
         * when the query yields no cursor, when there is no photo row, or when the PHOTO column
         * itself is null. The cursor is always closed before returning.
         */
        public byte[] getPhotoThumbnail(ContentResolver contentResolver, long contactId) {
            byte[] rawImage = null;

            // Builds contacts/<id> and then appends the photo directory to get the photo URI.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = contentResolver.query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return null;
            }

            try {
                // Only the first row is read; the projection has one column, so index 0 is PHOTO.
                if (cursor.moveToFirst()) {
                    rawImage = cursor.getBlob(0);
                }
            } finally {
                cursor.close();
            }
            return rawImage;
        }

        /**
         * Each of these three methods is implemented natively. collect receives either a Json.Dict
         * or a byte[], commit is called from onPostExecute, and hash turns thumbnail bytes into
         * the string stored under AVATAR.
         */
        private native void collect(Object obj);
        private native void commit();
        private native String hash(byte[] data);

        /**
         * Strategy for starting a task; Api11 overrides it for newer platforms.
         */
        private static class Api10 {
            public void execute(Runner task) {
                // default implementation for pre-honeycomb devices
                task.execute();
            }
        }

        /**
         * TargetApi only silences lint; Source.API instantiates this class only when SDK_INT is at
         * least Honeycomb.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static class Api11 extends Api10 {
            @Override
            public void execute(Runner task) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Counts distinct contact ids among the matching data rows.
         */
        private class Counter extends Runner {
            public static final String COUNT = "count";

            /**
             * Counts id changes along the sorted cursor and adds one for the first contact. For
             * ids 3,3,5,7,7 the changes at 5 and 7 give 2, and the final increment makes 3. It
             * returns 0 when there is no resolver, no rows, or the first move fails, for example
             * without contacts permission.
             */
            private long count() {
                ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
                if (contentResolver == null) {
                    return 0;
                }
                // Passing a null projection fetches every column, although only CONTACT_ID is read
                // here.
                Cursor c = prepareDataCursor(contentResolver, null);
                // moveToFirst() without permissions throws exception
                try {
                    if (!c.moveToFirst()) {
                        c.close();
                    }
                } catch (Exception e) {
                    c.close();
                }
                // A closed cursor at this point means it was empty or unreadable.
                if (c.isClosed()) {
                    return 0;
                }

                long count = 0;

                int contactIdDataCol = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                // Seeds the comparison with the first row's id, so that row never counts as a
                // change; the increment after the loop accounts for it.
                long contactId = c.getLong(contactIdDataCol);

                try {
                    // The loop ends when the cursor is closed (end of data or a move error) or
                    // when the task is cancelled. A cancelled count still returns the partial
                    // number plus one.
                    for (long contactIdData = contactId; !c.isClosed() && !isCancelled(); ) {
                        contactId = c.getLong(contactIdDataCol);

                        if (contactId != contactIdData) {
                            contactIdData = contactId;
                            ++count;
                        }
                        // this can throw an exception - we don't have addressbook permission and so moveToNext will fail
                        try {
                            if (!c.moveToNext()) {
                                c.close();
                            }
                        } catch (Exception e) {
                            c.close();
                        }
                    }
                    // Counts the first contact group. It is reached only with at least one row,
                    // since an empty cursor returned 0 earlier.
                    ++count;
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
                return count;
            }

            @Override
            public void run() {
                // Any exception while counting, including a null cursor from the query, is
                // reported as a count of 0, so collect() always receives a dict.
                Json.Dict countDict = new Json.Dict();
                try {
                    countDict.put(COUNT, count());
                } catch (Exception e) {
                    countDict.put(COUNT, 0);
                }
                collect(countDict);
            }
        }

        /**
         * Walks the sorted Data cursor and emits one Json.Dict per contact. The dict holds name
         * parts, company, address fields and avatar hash as top-level keys. Phone numbers, emails
         * and URLs go into a CONTACT_ENTRIES array of dicts with ENTRY_ID, URI, TYPE and an
         * optional LABEL.
         */
        private class Iterator extends Runner {
            public static final String DISPLAY_NAME = "displayName";
            public static final String BIRTHDAY = "birthday";
            public static final String FIRST_NAME = "fname";
            public static final String MIDDLE_NAME = "mname";
            public static final String LAST_NAME = "lname";
            public static final String PHONETIC_FIRST_NAME = "fnamePhonetic";
            public static final String PHONETIC_MIDDLE_NAME = "mnamePhonetic";
            public static final String PHONETIC_LAST_NAME = "lnamePhonetic";
            public static final String NAME_PREFIX = "namePrefix";
            public static final String NAME_SUFFIX = "nameSuffix";
            public static final String CONTACT_ENTRIES = "contactEntries";
            public static final String ENTRY_ID = "entryId";
            public static final String TYPE = "type";
            public static final String URI = "uri";
            public static final String LABEL = "label";
            public static final String CONTACT_ID = "contactId";
            public static final String NICK = "nick";
            public static final String COMPANY = "company";
            public static final String ADDR_STREET = "street";
            public static final String ADDR_CITY = "city";
            public static final String ADDR_STATE = "state";
            public static final String ADDR_COUNTRY = "country";
            public static final String ADDR_COUNTRY_CODE = "countryCode";
            public static final String CHECKSUM = "checksum";
            public static final String AVATAR = "avatar";
            public static final String DEVICE_ID = "deviceId";
            public static final String BLOCK_ID = "blockId";
            public static final String ENTRY_TYPE_TEL = "tel";
            public static final String ENTRY_TYPE_EMAIL = "email";
            public static final String ENTRY_TYPE_URL = "url";
            public static final String SORT_KEY = "sortKey";
            public static final String CONTACTS = "contacts";
            public static final String CURI = "curi";

            /**
             * Each projection lists the columns that its matching getX method reads. run merges
             * them all into one query, so one Data cursor serves every mime type.
             */
            private final String[] mAddressProjection = {ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.Data.CONTACT_ID
            };
            private final String[] mPhoneProjection = {ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            };
            private final String[] mEmailProjection = {ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
            };
            private final String[] mOrganizationProjection = {ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.CONTACT_ID
            };
            public final String[] mWebsiteProjection = {ContactsContract.CommonDataKinds.Website.URL,
                    ContactsContract.CommonDataKinds.Website.TYPE,
                    ContactsContract.CommonDataKinds.Website.LABEL,
                    ContactsContract.CommonDataKinds.Website.CONTACT_ID
            };
            public final String[] mNameProjection = {ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX
            };

            /**
             * Reads the merged projection, opens the cursor and collects contacts one group at a
             * time. It returns without collecting anything when there is no resolver, the cursor
             * is empty, or the first move fails.
             */
            @Override
            public void run() {

                // A set removes columns that appear in several projections, such as CONTACT_ID,
                // before the projection array is built.
                HashSet<String> projectionSet = new HashSet<>();
                projectionSet.add("" + ContactsContract.Data.MIMETYPE);
                addProjection(mNameProjection, projectionSet);
                addProjection(mPhoneProjection, projectionSet);
                addProjection(mEmailProjection, projectionSet);
                addProjection(mAddressProjection, projectionSet);
                addProjection(mWebsiteProjection, projectionSet);
                addProjection(mOrganizationProjection, projectionSet);

                // The column order follows HashSet iteration and is not fixed. That is why every
                // reader looks columns up by name with getColumnIndex and never by position.
                String[] projection = new String[projectionSet.size()];
                int idx = 0;
                for (String s : projectionSet) {
                    projection[idx++] = s;
                }

                ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
                if (contentResolver == null) {
                    return;
                }
                Cursor c = prepareDataCursor(contentResolver, projection);
                // The resources are passed to getPhone so that phone type codes become localized
                // labels.
                final Resources res = AndroidUtil.getContext().getResources();
                // Column indexes are looked up before moveToFirst, so they come from the
                // projection, not from row data.
                int contactIdDataCol = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int mimeTypeCol = c.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE);


                // moveToFirst() without permissions throws exception.
                try {
                    if (!c.moveToFirst()) {
                        c.close();
                    }
                } catch (Exception e) {
                    c.close();
                }
                if (c.isClosed()) {
                    return;
                }
                // The first row's contact is initialised before the loop, so the change check
                // below fires only when a later row starts a new contact.
                long contactId = c.getLong(contactIdDataCol);
                Json.Dict contact = initContact(contentResolver, contactId);
                Json.Array contactEntries = new Json.Array();
                // These sets are reset for each contact. A phone number, email or URL that appears
                // in several rows of one contact yields only its first entry, while the same value
                // under different contacts is kept for each.
                HashSet<String> phone_uri_dups = new HashSet<>();
                HashSet<String> email_uri_dups = new HashSet<>();
                HashSet<String> url_uri_dups = new HashSet<>();
                // begin measures the time between collected contacts for the per-contact log;
                // iterationBegin measures the whole walk.
                long begin = System.currentTimeMillis();
                long iterationBegin = begin;
                long collections = 0;

                try {
                    long prevContactIdInternal = contactId;
                    // Any reader that hits an exception closes the cursor. That ends this loop,
                    // after which the current contact is still finished and collected.
                    while (!c.isClosed() && !isCancelled()) {
                        contactId = c.getLong(contactIdDataCol);
                        String mimeType;

                        // An id change means the previous contact has no more rows, so it is
                        // finalised and emitted before a new dict and new duplicate sets are
                        // created for this row's contact.
                        if (contactId != prevContactIdInternal) {
                            finishContact(contact, contactEntries);
                            // Contacts without a display name, even after the company and
                            // first-entry fallbacks in finishContact, are logged and dropped.
                            if (contact.containsKey(DISPLAY_NAME)) {
                                collect(contact);
                                ++collections;
                                Log.info(new Location(), TAG, "collected contact %s, diff=%d", contact.get(DISPLAY_NAME).asString(), System.currentTimeMillis() - begin);
                                begin = System.currentTimeMillis();
                            } else {
                                Log.warning(new Location(), TAG, "contact id %d has no display name", contactId);
                            }
                            // initContact runs a photo query and a display-name query, so every
                            // new contact costs two extra provider queries.
                            contact = initContact(contentResolver, contactId);
                            contactEntries = new Json.Array();
                            phone_uri_dups = new HashSet<>();
                            email_uri_dups = new HashSet<>();
                            url_uri_dups = new HashSet<>();
                        }
                        prevContactIdInternal = contactId;

                        mimeType = c.getString(mimeTypeCol);
                        if (mimeType == null) {
                            continue;
                        }

                        // Name, organization and address rows write straight into the contact
                        // dict, while phone, email and website rows append to contactEntries.
                        if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            getName(c, contact);
                        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            getPhone(c, contactEntries, phone_uri_dups, res);
                        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            getEmail(c, contactEntries, email_uri_dups);
                        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                            getUrl(c, contactEntries, url_uri_dups);
                        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                            getOrganization(c, contact);
                        } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                            getAddress(c, contact);
                        }

                        // this can throw an exception - we don't have addressbook permission and so moveToNext will fail
                        try {
                            // Reaching the end of the data closes the cursor, which is the normal
                            // way the while loop ends.
                            if (!c.moveToNext()) {
                                c.close();
                            }
                        } catch (Exception e) {
                            c.close();
                        }
                    }
                    // The last contact is never followed by an id change, so it is finished and
                    // emitted here.
                    finishContact(contact, contactEntries);
                    if (contact.containsKey(DISPLAY_NAME)) {
                        collect(contact);
                        ++collections;
                        Log.info(new Location(), TAG, "collected LAST contact %s", contact.get(DISPLAY_NAME));
                    }
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
                // collections counts only contacts that had a display name and were passed to
                // collect().
                Log.info(new Location(), TAG, "Contact iteration TOOK %d ms, got %d contacts", System.currentTimeMillis() - iterationBegin, collections);
            }

            /**
             * Starts a contact dict with the id as a string, the native hash of its photo
             * thumbnail when one exists and is non-empty, and DISPLAY_NAME from the Contacts table
             * when that value is non-null.
             */
            private Json.Dict initContact(ContentResolver contentResolver, long contactId) {
                final Json.Dict contact = new Json.Dict();

                contact.put(CONTACT_ID, String.valueOf(contactId));
                byte[] thumbnail = getPhotoThumbnail(contentResolver, contactId);
                if (thumbnail != null && thumbnail.length > 0) {
                    contact.put(AVATAR, hash(thumbnail));
                }

                // Display name comes from the aggregate Contacts row whose _ID equals the Data
                // row's CONTACT_ID.
                Cursor c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts._ID + " = ?",
                        new String[]{String.valueOf(contactId)}, null);
                // The cursor is closed on both branches. A missing Contacts row simply leaves
                // DISPLAY_NAME unset for finishContact to fill in.
                if (c != null && c.moveToNext()) {
                    try {
                        String displayName = c.getString(0);
                        if (displayName != null) {
                            contact.put(DISPLAY_NAME, displayName);
                        }
                    } finally {
                        c.close();
                    }
                } else if (c != null) {
                    c.close();
                }

                return contact;
            }

            /**
             * Completes a contact by filling DISPLAY_NAME in order: the existing name, then
             * COMPANY, then the URI of the first entry. For example, a contact with no name or
             * company whose first row was the phone number 555 gets "555" as its display name.
             */
            private void finishContact(Json.Dict contact, Json.Array contactEntries) {
                if (contact.get(DISPLAY_NAME) == null) {
                    // fall back to the company name
                    if (contact.get(COMPANY) != null) {
                        contact.put(DISPLAY_NAME, contact.get(COMPANY));
                    }
                }

                // CONTACT_ENTRIES is added only when there is at least one entry, so contacts
                // without phones, emails or URLs have no such key.
                if (contactEntries.size() > 0) {
                    contact.put(CONTACT_ENTRIES, contactEntries);

                    if (contact.get(DISPLAY_NAME) == null) {
                        // Entries keep cursor row order, so the first entry is whichever phone,
                        // email or website row came first for this contact.
                        String uri = contactEntries.get(0).asDict().get(URI).asString();
                        if (uri != null) {
                            contact.put(DISPLAY_NAME, uri);
                        }
                    }
                }
            }

            private void addProjection(String[] projection, HashSet<String> output) {
                for (String s : projection) {
                    output.add(s);
                }
            }


            /**
             * Adds a tel entry unless this contact already has the same number. Any read error
             * closes the shared cursor, which ends the iteration in run.
             */
            private void getPhone(final Cursor c, Json.Array contactEntries, HashSet<String> uri_dups,
                                  final Resources packageRes) {
                try {
                    String uri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // HashSet.add returns false for a value already seen, so repeats of a number
                    // are skipped. A null number is also stored once.
                    if (!uri_dups.add(uri)) {
                        return;
                    }
                    int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                    Json.Dict contactEntry = new Json.Dict();
                    // The _id column is shared by all Data kinds, so the id found here is the data
                    // row's own id.
                    contactEntry.put(ENTRY_ID, c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                    contactEntry.put(URI, uri);
                    contactEntry.put(TYPE, ENTRY_TYPE_TEL);

                    if (packageRes != null) {
                        // getTypeLabel yields the localized name for standard type codes and uses
                        // the row's custom label text for the custom type.
                        CharSequence displayLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(packageRes, type, label);
                        if (!TextUtils.isEmpty(displayLabel)) {
                            contactEntry.put(LABEL, displayLabel.toString());
                        }
                    }
                    contactEntries.add(contactEntry);
                } catch (Exception e) {
                    c.close();
                }
            }


            /**
             * Copies the non-null name parts of a structured-name row into the contact dict under
             * the short keys. On a read error it closes the cursor.
             */
            private void getName(final Cursor c, Json.Dict contactEntry) {
                try {
                    String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    if (name != null) {
                        contactEntry.put(FIRST_NAME, name);
                    }
                    // middle is before family
                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                    if (name != null) {
                        contactEntry.put(MIDDLE_NAME, name);
                    }
                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    if (name != null) {
                        contactEntry.put(LAST_NAME, name);
                    }

                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                    if (name != null) {
                        contactEntry.put(PHONETIC_FIRST_NAME, name);
                    }
                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                    if (name != null) {
                        contactEntry.put(PHONETIC_MIDDLE_NAME, name);
                    }
                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                    if (name != null) {
                        contactEntry.put(PHONETIC_LAST_NAME, name);
                    }

                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                    if (name != null) {
                        contactEntry.put(NAME_PREFIX, name);
                    }
                    name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                    if (name != null) {
                        contactEntry.put(NAME_SUFFIX, name);
                    }
                } catch (Exception e) {
                    c.close();
                }
            }

            /**
             * Only a non-empty company is stored. finishContact may later use it as the display
             * name.
             */
            private void getOrganization(final Cursor c, Json.Dict contactEntry) {
                try {
                    String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    if (!TextUtils.isEmpty(name)) {
                        contactEntry.put(COMPANY, name);
                    }
                } catch (Exception e) {
                    c.close();
                }
            }

            /**
             * Stores street, city, region (under the "state" key) and country from a postal row.
             * When a contact has several postal rows, each one puts the same keys again into the
             * one contact dict.
             */
            private void getAddress(final Cursor c, Json.Dict contactEntry) {
                try {
                    int indexStreet = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                    int indexCity = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                    int indexState = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                    int indexCountry = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

                    String name = c.getString(indexStreet);
                    if (name != null) {
                        contactEntry.put(ADDR_STREET, name);
                    }
                    name = c.getString(indexCity);
                    if (name != null) {
                        contactEntry.put(ADDR_CITY, name);
                    }
                    name = c.getString(indexState);
                    if (name != null) {
                        contactEntry.put(ADDR_STATE, name);
                    }
                    name = c.getString(indexCountry);
                    if (name != null) {
                        contactEntry.put(ADDR_COUNTRY, name);
                    }
                } catch (Exception e) {
                    c.close();
                }
            }

            /**
             * Adds an email entry unless this contact already has the same address. Only the
             * free-text label is used; the email type code is not turned into a label.
             */
            private void getEmail(final Cursor c, Json.Array contactEntries, HashSet<String> uri_dups) {
                try {
                    int indexEmailUri = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    int indexEmailLabel = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                    // Email._ID names the same _id column that the phone projection already adds
                    // to the merged projection.
                    int indexEmailId = c.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID);

                    String uri = c.getString(indexEmailUri);
                    // The duplicate check happens before the entry is built, so a repeated address
                    // costs no further work.
                    if (!uri_dups.add(uri)) {
                        return;
                    }
                    Json.Dict contactEntry = new Json.Dict();
                    contactEntry.put(ENTRY_ID, c.getString(indexEmailId));
                    contactEntry.put(URI, uri);
                    contactEntry.put(TYPE, ENTRY_TYPE_EMAIL);

                    String label = c.getString(indexEmailLabel);
                    if (!TextUtils.isEmpty(label)) {
                        contactEntry.put(LABEL, label);
                    }

                    contactEntries.add(contactEntry);
                } catch (Exception e) {
                    c.close();
                }
            }

            /**
             * Adds a url entry unless this contact already has the same URL, and labels it with a
             * fixed English word for the website type.
             */
            private void getUrl(final Cursor c, Json.Array contactEntries, HashSet<String> uri_dups) {

                try {
                    String uri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                    if (!uri_dups.add(uri)) {
                        return;
                    }
                    Json.Dict contactEntry = new Json.Dict();
                    contactEntry.put(ENTRY_ID, c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website._ID)));
                    contactEntry.put(URI, uri);
                    contactEntry.put(TYPE, ENTRY_TYPE_URL);

                    // The TYPE column is read as text only to check that it is set. A type code
                    // without a matching case keeps that text as the label, so a type of 42 gives
                    // the label "42".
                    String label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                    if (!TextUtils.isEmpty(label)) {
                        int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
                                label = "custom";
                                break;
                            case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                                label = "homepage";
                                break;
                            case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                                label = "blog";
                                break;

                            case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                                label = "profile";
                                break;

                            case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                                label = "home";
                                break;

                            case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                                label = "work";
                                break;

                            case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                                label = "ftp";
                                break;

                            case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                                label = "other";
                                break;
                        }
                        // When TYPE is empty or null, the entry is added with no LABEL key at all.
                        contactEntry.put(LABEL, label);
                    }

                    contactEntries.add(contactEntry);
                } catch (Exception e) {
                    c.close();
                }
            }
        }

        /**
         * Shared task lifecycle. changeThread() is called on each callback before run(), commit()
         * or removing the task from mTasks, on both the worker thread and the thread that delivers the result.
         * collect() calls happen during run(); commit() follows only a run that was not cancelled.
         */
        private abstract class Runner extends AsyncTask<Void, Void, Void> implements Runnable {
            @Override
            protected final void onPreExecute() {
                // Runs on the thread that started the task, before doInBackground, so the task is
                // in mTasks before any work is done.
                mTasks.add(this);
            }

            @Override
            protected final Void doInBackground(Void... params) {
                // changeThread() runs before run() so that every collect() call made during run
                // happens after it on this worker thread.
                changeThread();
                run();
                return null;
            }

            @Override
            protected void onCancelled() {
                changeThread();
                mTasks.remove(this);
            }

            @Override
            protected final void onPostExecute(Void result) {
                // commit() runs after removal from mTasks, on the thread that delivers AsyncTask
                // results.
                changeThread();
                mTasks.remove(this);
                commit();
            }
        }

        /**
         * Sends the raw thumbnail bytes of one contact to native collect(), not the hash that
         * Iterator stores.
         */
        private class AvatarFetcher extends Runner {
            private String mContactId;

            /**
             * contact_id is parsed only when the task runs, in the background thread.
             */
            public AvatarFetcher(String contact_id) {
                super();
                mContactId = contact_id;
            }

            @Override
            public void run() {
                ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
                // Unlike initContact, a zero-length thumbnail is still collected here; only null
                // is skipped. If there is no photo, collect() is not called, but commit() still
                // follows in onPostExecute.
                byte[] thumbnail = getPhotoThumbnail(contentResolver, Long.parseLong(mContactId));
                if (thumbnail != null) {
                    collect(thumbnail);
                }
            }
        }
    }
}
