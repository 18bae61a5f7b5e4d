/*
 * Applies an edited contact, delivered as JSON, to the Android contacts provider by running one
 * update batch per field. setContactUpdata first stores the raw contact id from "uniqueid" in
 * static state. It then walks the list fields and after them the single fields, handing each to an
 * update method. Entries of a list are matched to existing data rows by position through rowId, so
 * only rows already present change and nothing is ever inserted. Every update method reads the
 * shared contact id in its selection, so that id must be set before any of them runs.
 */
package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Log;

import com.talrifen.TalrifenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdata {

    /**
     * Supplies the ContentResolver for every query, batch and group update below.
     */
    private Context mCtx;
    private static ContactDefined conDefind;
    /**
     * Only organization types are put here; the last one stays until ContactUpdateClose clears it.
     */
    private ContentValues mValues = new ContentValues();
    /**
     * Static and rebuilt by each constructor call, so all instances share the one built last; its
     * isValidParam decides which inputs several update methods accept.
     */
    private static Contact Contact;
    /**
     * Raw contact id placed in every selection; it is static, so all instances share it, and it is
     * reset at the start of each setContactUpdata.
     */
    private static String m_strContactId = "";

    /**
     * Only the application is copied from con into a fresh Contact; nothing else of con is read.
     */
    public ContactUpdata(Context ctx, Contact con) {
        super();
        mCtx = ctx;
        Contact = new Contact("");
        Contact.setApplication(con.getApplication());
        conDefind = new ContactDefined();
    }

    /**
     * Empties mValues, which otherwise keeps the last organization type across calls.
     */
    public void ContactUpdateClose() {
        mValues.clear();
    }



    /**
     * All updates run inside one try, so the first JSONException or provider failure skips every
     * remaining field while updates already applied stay in the provider; errors are only printed,
     * never returned to the caller.
     */
    public void setContactUpdata(JSONObject obj) {
        //Contact 정보값 설정
        JSONObject jsonobj;
        try {
            // Reset first so an input without "uniqueid" does not reuse the id left by the
            // previous call.
            m_strContactId = "";
            if(obj.optString("uniqueid").length() > 0){
                m_strContactId = obj.getString("uniqueid");
            }

            // optString gives "" for a missing key, so absent fields are skipped; an empty array
            // prints as "[]", passes the check and runs the loop zero times.
            if(obj.optString("phonenumbers").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("phonenumbers");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    // The loop index is the position of the existing provider row this entry
                    // overwrites; see rowId.
                    updatePhoneNumber(jsonobj, i);
                }
            }

            if(obj.optString("ims").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("ims");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    updateIms(jsonobj, i);
                }
            }

            if(obj.optString("urls").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("urls");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    updateWeb(jsonobj, i);
                }
            }

            if(obj.optString("emails").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("emails");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    updateEmail(jsonobj, i);
                }
            }

            if(obj.optString("addresses").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("addresses");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    updateAddress(jsonobj, i);
                }
            }

            if(obj.optString("organizations").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("organizations");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    updateOrganizations(jsonobj, i);
                }
            }

            if(obj.optString("photos").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("photos");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    // No index is passed, so each photo entry targets the same rows and the last
                    // entry wins.
                    updatePhotos(jsonobj);
                }
            }

            if(obj.optString("categories").length() > 0){
                JSONArray jsonArray = obj.getJSONArray("categories");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonobj = jsonArray.getJSONObject(i);
                    // Each category entry repeats the whole group scan inside updateCategories.
                    updateCategories(jsonobj);
                }
            }

            // ----------------------------------- JSONObject Read --------------------------------------
            if(obj.optString("contactname").length() > 0){
                // contactname must be a JSON object; a plain string makes getJSONObject throw,
                // which ends the whole update.
                updateName(obj.getJSONObject("contactname"));
            }

            if(obj.optString("nickname").length() > 0){
                updateNickname(obj.getString("nickname"));
            }

            if(obj.optString("birthday").length() > 0){
                updateBirthday(obj.getString("birthday"));
            }

            if(obj.optString("note").length() > 0){
                updateNote(obj.getString("note"));
            }

            // Reached only when every update before it finished without throwing.
            Contact.getFine("uniqueid", m_strContactId);

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id of the contact's index-th row of the kind, in the order the rows were added, so that
     * each entry of a list updates its own row. "" when the contact has fewer rows.
     */
    private String rowId(String mimeType, int index) {
        // Sorting by _ID gives a fixed order per kind; e.g. phone rows with ids 41, 57 and 90 give
        // index 1 the id "57".
        Cursor rows = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data._ID},
                ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ", new String[] {m_strContactId, mimeType}, ContactsContract.Data._ID);
        // A null cursor is treated the same as a missing row.
        if (rows == null) return "";
        try {
            return rows.moveToPosition(index) ? rows.getString(0) : "";
        } finally {
            // Closed in finally so the cursor is released even when getString throws.
            rows.close();
        }
    }

    private void updatePhoneNumber(JSONObject obj, int index) throws Exception {
        String value = obj.getString("value");											//number
        String type = obj.getString("type");												//type
        String label = obj.getString("label");												//Label
        int nType = 0;
        String strLabel = "";

        // If isValidParam rejects type, nType stays 0, the value of TYPE_CUSTOM, with an empty
        // label; an accepted code outside the list below becomes TYPE_OTHER.
        if (Contact.isValidParam(type)) {
            if ("4".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            }

            else if ("6".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            }

            else if ("10".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            }

            else if ("3".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            }

            else if ("2".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
            }

            else if ("9".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
            }

            else if ("1".equals(type)) {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
            }

            else if ("0".equals(type)) {
                // Only the custom code keeps the caller's label; e.g. type "0" with label "Gym"
                // stores TYPE_CUSTOM and "Gym", while type "6" stores TYPE_MOBILE and an empty
                // label, clearing any old one.
                strLabel = label;
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
            }

            else {
                nType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            }
        }


        ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
        // The third value pins the update to one row; an update never adds rows, so an entry past
        // the contact's existing phone rows changes nothing.
        String[] params = {m_strContactId, Phone.CONTENT_ITEM_TYPE, rowId(Phone.CONTENT_ITEM_TYPE, index)};

        // The number is written as given, without the isValidParam check that updateEmail and
        // updateWeb apply to their values.
        contactOperList.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, value)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nType)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, strLabel)
                .build());

        ContentResolver cr = mCtx.getContentResolver();
        cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
    }

    private void updateName(JSONObject obj) throws Exception {
        // getString throws when a key is missing, so all six name keys must be present even if
        // empty.
        String displayname = obj.getString("displayname");									//displayName
        String familyname = obj.getString("familyname");										//familyname
        String givenname = obj.getString("givenname");										//givenname
        String middlename = obj.getString("middlename");										//middlename
        String prefix = obj.getString("prefix");												//prefix
        String suffix = obj.getString("suffix");												//suffix

        // A name with all six parts empty leaves the stored name alone; otherwise all six are
        // written, so any empty part clears the stored one.
        if(displayname.length() == 0 && familyname.length() == 0 && givenname.length() == 0 && middlename.length() == 0 && prefix.length() == 0 && suffix.length() == 0)
        {
            return;
        }
        else{
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            String[] params = {m_strContactId, StructuredName.CONTENT_ITEM_TYPE};

            // The selection has no row id, so every StructuredName row of the raw contact receives
            // these values.
            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? ", params)
                    .withValue(StructuredName.DISPLAY_NAME, displayname)
                    .withValue(StructuredName.FAMILY_NAME, familyname)
                    .withValue(StructuredName.GIVEN_NAME, givenname)
                    .withValue(StructuredName.MIDDLE_NAME, middlename)
                    .withValue(StructuredName.PREFIX, prefix)
                    .withValue(StructuredName.SUFFIX, suffix)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
            Log.e("contact", "@@@ update!!!");
        }
    }

    private void updateNickname(String nickname) throws Exception {
        String data = nickname;																				//nickname

        // Rejected text writes nothing; accepted text goes to every Nickname row of the raw
        // contact.
        if(Contact.isValidParam(data))
        {
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            String[] params = {m_strContactId, Nickname.CONTENT_ITEM_TYPE};

            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? ", params)
                    .withValue(Nickname.NAME, data)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
        }
    }

    private void updateIms(JSONObject obj, int index) throws Exception {
        String data = obj.getString("value");												//value
        String type = obj.getString("type");													//type
        String label = obj.getString("label");												//Label
        String pType = obj.getString("ptype");												//Provider Type
        String pLabel = obj.getString("plabel");												//Provider Label

        int nProviderType = 0;

        // the label is only kept for the custom type
        if(Contact.isValidParam(type))
        {
            if(!"0".equals(type))
                label = "";
        }
        else
            label = "";

        // Without an accepted pType, nProviderType stays 0, the value of PROTOCOL_AIM, and the
        // provider label becomes the possibly cleared type label.
        if(Contact.isValidParam(pType))
        {
            nProviderType = Im.PROTOCOL_AIM;
            // Only code "0" keeps the caller's "plabel"; codes "1" to "8" replace it with label,
            // and an unknown accepted code stays PROTOCOL_AIM. Example: pType "3", type "0", label
            // "x" gives PROTOCOL_YAHOO with custom protocol "x".
            if("0".equals(pType))
                nProviderType = Im.PROTOCOL_CUSTOM;
            else
            {
                pLabel = label;
                if("1".equals(pType))
                    nProviderType = Im.PROTOCOL_AIM;
                else if("2".equals(pType))
                    nProviderType = Im.PROTOCOL_MSN;
                else if("3".equals(pType))
                    nProviderType = Im.PROTOCOL_YAHOO;
                else if("4".equals(pType))
                    nProviderType = Im.PROTOCOL_SKYPE;
                else if("5".equals(pType))
                    nProviderType = Im.PROTOCOL_QQ;
                else if("6".equals(pType))
                    nProviderType = Im.PROTOCOL_GOOGLE_TALK;
                else if("7".equals(pType))
                    nProviderType = Im.PROTOCOL_ICQ;
                else if("8".equals(pType))
                    nProviderType = Im.PROTOCOL_JABBER;
            }
        }
        else
            pLabel = label;

        ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
        String[] params = {m_strContactId, Im.CONTENT_ITEM_TYPE, rowId(Im.CONTENT_ITEM_TYPE, index)};

        // TYPE is always written as 0, TYPE_CUSTOM, whatever type was given; the type code only
        // decides whether the label survives.
        contactOperList.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                .withValue(Im.DATA, data)
                .withValue(Im.TYPE, 0)
                .withValue(Im.CUSTOM_PROTOCOL, pLabel)
                .withValue(Im.PROTOCOL, nProviderType)
                .withValue(Im.LABEL, label)
                .build());

        ContentResolver cr = mCtx.getContentResolver();
        cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);

    }

    private void updateOrganizations(JSONObject obj, int index) throws Exception {
        String title = obj.getString("title");												//title
        String org = obj.getString("company");												//company
        String dep = obj.getString("department");											//department
        String type = obj.getString("type");													//type
        String label = obj.getString("label");												//label
        int nType = 0;
        String strLabel = "";

        // Codes: "10" work, "0" custom with the caller's label, any other accepted code other; a
        // rejected type leaves 0, TYPE_CUSTOM, with an empty label.
        if(Contact.isValidParam(type))
        {
            if("10".equals(type))
                nType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
            else if("0".equals(type))
            {
                strLabel = label;
                nType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
            }
            else
                nType = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
            mValues.put(Organization.TYPE, nType);
        }


        ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
        String[] params = {m_strContactId, Organization.CONTENT_ITEM_TYPE, rowId(Organization.CONTENT_ITEM_TYPE, index)};

        // Company, department and title are written even when empty, so an empty value clears the
        // stored one.
        contactOperList.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                .withValue(Organization.COMPANY, org)
                .withValue(Organization.DEPARTMENT, dep)
                .withValue(Organization.TITLE, title)
                .withValue(Organization.TYPE, nType)
                .withValue(Organization.LABEL, strLabel)
                .build());

        ContentResolver cr = mCtx.getContentResolver();
        cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
    }

    private void updateNote(String note) throws Exception {
        String data = note;																					//note

        // Rejected text writes nothing; accepted text replaces every Note row of the raw contact.
        if(Contact.isValidParam(data))
        {
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            String[] params = {m_strContactId, Note.CONTENT_ITEM_TYPE};

            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? ", params)
                    .withValue(Note.NOTE, data)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
        }
    }

    private void updateWeb(JSONObject obj, int index) throws Exception {
        String data = obj.getString("value");												//value
        String type = obj.getString("type");													//type

        int nType = 0;

        // Any accepted type becomes TYPE_HOMEPAGE; a rejected one leaves 0, TYPE_CUSTOM.
        if(Contact.isValidParam(type))
        {
            nType = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
        }

        // A rejected URL skips the write and leaves the row as it was.
        if(Contact.isValidParam(data))
        {
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            String[] params = {m_strContactId, Website.CONTENT_ITEM_TYPE, rowId(Website.CONTENT_ITEM_TYPE, index)};

            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                    .withValue(Website.URL, data)
                    .withValue(Website.TYPE, nType)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
        }
    }

    private void updateEmail(JSONObject obj, int index) throws Exception {
        String data = obj.getString("value");												//value
        String type = obj.getString("type");													//type
        String label = obj.getString("label");												//label

        int nType = 0;
        String strLabel = "";

        // Codes: "10" work, "0" custom with the caller's label, "4" home, "6" mobile, any other
        // accepted code other; a rejected type leaves 0 with an empty label.
        if(Contact.isValidParam(type))
        {
            if("10".equals(type))
                nType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            else if("0".equals(type))
            {
                strLabel = label;
                nType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
            }
            else if("4".equals(type))
                nType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            else if("6".equals(type))
                nType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
            else
                nType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

        }

        // A rejected address value skips the write for this entry.
        if(Contact.isValidParam(data))
        {
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            String[] params = {m_strContactId, Email.CONTENT_ITEM_TYPE, rowId(Email.CONTENT_ITEM_TYPE, index)};

            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                    .withValue(Email.DATA, data)
                    .withValue(Email.TYPE, nType)
                    .withValue(Email.LABEL, strLabel)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
        }
    }

    private void updateAddress(JSONObject obj, int index) throws Exception {
        String formattedAddress = obj.getString("country");									//country
        String postalcode = obj.getString("postcode");										//postcode
        String locality = obj.getString("city");													//city
        String region = obj.getString("region");												//region
        String street = obj.getString("street");													//street
        String type = obj.getString("type");													//type
        String label = obj.getString("label");												//label

        int nType = 0;
        String strLabel = "";

        // Codes: "10" work, "0" custom with the caller's label, "4" home, any other accepted code
        // other; a rejected type leaves 0 with an empty label.
        if(Contact.isValidParam(type))
        {
            if("10".equals(type))
                nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
            else if("0".equals(type))
            {
                strLabel = label;
                nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
            }
            else if("4".equals(type))
                nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
            else
                nType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        }


        ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
        String[] params = {m_strContactId, StructuredPostal.CONTENT_ITEM_TYPE, rowId(StructuredPostal.CONTENT_ITEM_TYPE, index)};

        // The "street" value fills both FORMATTED_ADDRESS and STREET, and the value read from
        // "country" goes to COUNTRY; every field is written even when empty.
        contactOperList.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + ContactsContract.Data._ID + " =? ", params)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, street)
                .withValue(StructuredPostal.STREET, street)
                .withValue(StructuredPostal.CITY, locality)
                .withValue(StructuredPostal.REGION, region)
                .withValue(StructuredPostal.POSTCODE, postalcode)
                .withValue(StructuredPostal.COUNTRY, formattedAddress)
                .withValue(StructuredPostal.TYPE, nType)
                .withValue(StructuredPostal.LABEL, strLabel)
                .build());

        ContentResolver cr = mCtx.getContentResolver();
        cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
    }

    private void updateBirthday(String birthday) throws Exception {
        String data = birthday;																				//birthdate


        // An accepted date replaces START_DATE as given, with no parsing or reformatting.
        if(Contact.isValidParam(data))
        {
            ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
            // Rows are chosen by event type instead of row id, so every existing birthday event of
            // the raw contact changes and other events stay untouched.
            String[] params = {m_strContactId, Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)};

            contactOperList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? AND " + Event.TYPE + " =? ", params)
                    .withValue(Event.START_DATE, data)
                    .build());

            ContentResolver cr = mCtx.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
        }
    }

    private void updatePhotos(JSONObject obj) throws Exception {
        // getString throws when "imagedata" is missing, which ends the whole update.
        String imageData = obj.getString("imagedata");										//photo

        ArrayList<ContentProviderOperation> contactOperList = new ArrayList<>();
        String[] params = {m_strContactId, Photo.CONTENT_ITEM_TYPE};

        // The Base64 text becomes the raw image bytes stored in Photo.PHOTO of every Photo row of
        // the raw contact.
        byte[] decoded = TalrifenUtils.decodeBase64(imageData.getBytes());
        contactOperList.add(ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE +" =? ", params)
                .withValue(Photo.PHOTO, decoded)
                .build());

        ContentResolver cr = mCtx.getContentResolver();
        cr.applyBatch(ContactsContract.AUTHORITY, contactOperList);
    }

    private void updateCategories(JSONObject obj) throws JSONException {
        // "value" and "type" are read only so that a missing key throws JSONException.
        obj.getString("value");																//categories
        obj.getString("type");																//type
        String label = obj.getString("label");												//label
        String strGroupID = "";

        ContentValues values = new ContentValues();
        String[] projection = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
        String[] ContactID = { ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE};

        // All groups in _ID order; for each one, the membership rows that point at it are scanned.
        Cursor allGroups = mCtx.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI, projection, null, null, ContactsContract.Groups._ID);
        allGroups.moveToPosition(-1);

        // find the group the contact belongs to
        while(allGroups.moveToNext()) {
            // Membership rows store the group id in DATA1, so this selects every member of the
            // current group.
            String where = ContactsContract.Data.DATA1 + " = " + allGroups.getString(0) + " AND "
                    + ContactsContract.Data.MIMETYPE + " = '" + GroupMembership.CONTENT_ITEM_TYPE + "'";
            Cursor mCursor = mCtx.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, ContactID, where, null, ContactsContract.Data._ID);
            mCursor.moveToPosition(-1);

            while(mCursor.moveToNext()) {
                String group = mCursor.getString(2);

                if(group.equals(GroupMembership.CONTENT_ITEM_TYPE))
                {
                    // The raw contact id is compared as text; a later matching group overwrites an
                    // earlier one, so with several memberships the group with the highest _ID is
                    // chosen.
                    if(mCursor.getString(1).equals(m_strContactId))
                    {
                        strGroupID = allGroups.getString(0);
                    }
                }
            }
            mCursor.close();
        }
        allGroups.close();

        // Only the group's title changes, not the contact's membership; with several category
        // entries each renames the same group in turn, so the last label wins.
        values.put(ContactsContract.Groups.TITLE, label);
        mCtx.getContentResolver().update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups._ID + " = ?", new String[] { strGroupID });

    }
}
