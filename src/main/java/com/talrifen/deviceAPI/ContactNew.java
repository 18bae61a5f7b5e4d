/*
 * Creates a new Android contact from a JSON object by inserting one empty raw contact and then one
 * ContactsContract data row per field. setNewContact drives the work: it inserts the raw contact,
 * keeps its id in mRawContactId, then walks the JSON sections in a fixed order and hands each
 * entry to a private insert helper. All helpers share the single mValues buffer. Each fills it,
 * inserts it through the context's content resolver and clears it, so helpers must run one at a
 * time and only after the raw contact exists. The helpers turn ContactDefined's string codes into
 * platform type and protocol constants, and they record the last inserted value in static fields
 * of Contact.
 */
package com.talrifen.deviceAPI;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talrifen.TalrifenUtils;
import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the raw contact being built by one setNewContact call. The context and the code table are
 * static, so a later instance replaces them for every instance.
 */
public class ContactNew{

	/**
	 * Shared by every instance and replaced by each constructor call; every content resolver call
	 * in this class goes through it.
	 */
	private static Context mCtx;
	private static final String LOG_TAG = "ContactNew";
	/**
	 * Table of string codes compared against the JSON type and ptype fields; recreated by each
	 * constructor.
	 */
	private static ContactDefined m_cContactdefine;
	/**
	 * Last phone number inserted by any instance, since the field is static; insertPhoneNumber
	 * overwrites it for every phone entry.
	 */
	private static String m_strPhone = "";
	/**
	 * Used for its isValidParam check, which decides whether each JSON value is written, and for
	 * the final log line.
	 */
	private Contact m_cContact = null;
	/**
	 * Single reusable column buffer. It is null until setNewContact runs, and each helper leaves
	 * it empty after its insert so the next row starts clean.
	 */
	private ContentValues mValues = null;
    private Uri mRawContactUri = null;
	/**
	 * Id parsed from mRawContactUri. Every data row points at it through RAW_CONTACT_ID, so it
	 * must be set before any helper runs.
	 */
	private long mRawContactId = 0;
	
	/**
	 * Builds a fresh Contact with an empty argument and copies only the application from aContact;
	 * no contact data is taken from aContact.
	 */
	public ContactNew(Context ctx, Contact aContact) {
		m_cContact = new Contact("");
		m_cContact.setApplication(aContact.getApplication());
		m_cContactdefine = new ContactDefined();
		mCtx = ctx;
	}
	
	/**
	 * Inserts the raw contact and then its data rows, section by section. A section runs only when
	 * optString returns non-empty text. A missing key gives an empty string and is skipped. An
	 * array, even an empty one, gives its JSON text such as "[]" of length 2, so the section is
	 * entered and its loop runs zero times. Any exception stops the remaining sections and is
	 * printed and swallowed; rows already inserted stay in the provider.
	 */
	public void setNewContact(JSONObject joObject)
	{
		JSONArray jArray = null;
		JSONObject joArrayObject = null;
		int size = 0;
		
		mValues = new ContentValues();
        // An empty ContentValues is enough here: the provider creates the raw contact and returns
        // its URI, whose last path segment is the new id.
        mRawContactUri = mCtx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, mValues); 

        
        mRawContactId = ContentUris.parseId(mRawContactUri);
        // The raw contact insert leaves the buffer's contents in place, so it is cleared before
        // the helpers start adding columns.
        mValues.clear();
        
        try{
        	
        	if(joObject.optString("phonenumbers").length()>0)
	        {
	        	// getJSONArray throws if phonenumbers is present but not an array, and that skips
	        	// every later section.
	        	jArray = joObject.getJSONArray("phonenumbers");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		// Static filter shared through Contact, set before each helper call so it
	        		// names the section being written.
	        		Contact.m_strTempFilter = "phonenumbers";
	        		insertPhoneNumber(joArrayObject);
	        	}
	        }
	        
	        if(joObject.optString("ims").length()>0)
	        {
	        	jArray = joObject.getJSONArray("ims");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "ims";
	        		insertIms(joArrayObject);
	        	}
	        }
	        
	        if(joObject.optString("urls").length()>0)
	        {
	        	jArray = joObject.getJSONArray("urls");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "urls";
	        		insertWeb(joArrayObject);
	        	}
	        	
	        }
	        
	        if (joObject.optString("emails").length()>0) {
	        	jArray = joObject.getJSONArray("emails");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "emails";
	        		insertEmail(joArrayObject);	
	        	}
	        }
	        
	        if(joObject.optString("addresses").length()>0)
	        {
	        	jArray = joObject.getJSONArray("addresses");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "addresses";
	        		insertAddress(joArrayObject);	
	        	}
	        }
	        
	        if (joObject.optString("organizations").length()>0) {
	        	jArray = joObject.getJSONArray("organizations");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "organizations";
	        		insertOrganizations(joArrayObject);	
	        	}
	        }
	        
	        if (joObject.optString("photos").length()>0) {
	        	jArray = joObject.getJSONArray("photos");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		Contact.m_strTempFilter = "photos";
	        		insertPhotos(joArrayObject);
	        	}
	        }
	        
	        
	        // Unlike the other sections, categories do not set Contact.m_strTempFilter, so it
	        // keeps the value from the last section that ran, for example "photos".
	        if(joObject.optString("categories").length()>0)
	        {
	        	jArray = joObject.getJSONArray("categories");
	        	size = jArray.length();
	        	for(int i=0;i<size;i++)
	        	{
	        		joArrayObject = jArray.getJSONObject(i);
	        		insertCategories(joArrayObject);
	        	}
	        }
	        
	        // contactname is a single object, not an array, so it yields exactly one structured
	        // name row.
	        if (joObject.optString("contactname").length()>0) {

	        	joArrayObject = joObject.getJSONObject("contactname");
	        	Contact.m_strTempFilter = "contactname";
	        	insertName(joArrayObject);
	        }
	        
	        if (joObject.optString("nickname").length()>0) {
	        	// nickname is read as plain text rather than as an object or array.
	        	String strNickname = joObject.getString("nickname");
	        	Contact.m_strTempFilter = "nickname";
	        	insertNickname(strNickname);
	        	
	        }
	        
	        // birthday does not set Contact.m_strTempFilter either.
	        if (joObject.optString("birthday").length()>0) {
	        	insertBirthday(joObject.getString("birthday"));	
	        }
	        
	        if(joObject.optString("note").length()>0)
	        {
	        	String strNote = joObject.getString("note");
	        	Contact.m_strTempFilter = "note";
	        	insertNote(strNote);
	        	
	        }

        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        Log.e(LOG_TAG, "setNewContact" + m_cContact.getFine("uniqueid", String.valueOf(mRawContactId)));
	}
	
	/**
	 * Only clears the shared buffer and leaves the inserted rows alone. It needs setNewContact to
	 * have run first, because mValues is null until then.
	 */
	public void ContactClose()
	{
		mValues.clear();
	}
	
	/**
	 * Writes one phone row. The label survives only for code "0" (custom); every other code clears
	 * it. Codes "5" and "8" become TYPE_CUSTOM with an empty label. Code "11" and any unlisted
	 * code, such as "7" or "12", become TYPE_OTHER. getString throws JSONException when value,
	 * type or label is missing, which ends setNewContact's remaining sections.
	 */
	private void insertPhoneNumber(JSONObject joIn) throws JSONException 
    {
        int iType;
    	String strValue = joIn.getString("value");
        String strType = joIn.getString("type");
        String strLabel = joIn.getString("label");
        
        
        // Stored before the type is mapped and the row inserted, so m_strPhone already holds this
        // number if a later step throws.
        m_strPhone = strValue;
        
        if(m_cContactdefine.TYPE_CUSTOM.equals(strType))
        {
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }
        else if(m_cContactdefine.TYPE_HOME.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }
        else if(m_cContactdefine.TYPE_MOBILE.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        else if(m_cContactdefine.TYPE_WORK.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        else if(m_cContactdefine.TYPE_FAX_HOME.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        }
        else if(m_cContactdefine.TYPE_FAX_WORK.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        else if(m_cContactdefine.TYPE_PAGER.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        }
        else if(m_cContactdefine.TYPE_CALLBACK.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
        }
        else if(m_cContactdefine.TYPE_IPHONE.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        else if(m_cContactdefine.TYPE_MAIN.equals(strType) ||
        		m_cContactdefine.TYPE_OTHER_FAX.equals(strType))
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }
        else
        {
        	strLabel = "";
        	iType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        	
        }
        Contact.m_strTempName = strValue;
        // RAW_CONTACT_ID ties this data row to the raw contact created in setNewContact.
        mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        mValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, strValue);
        mValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, iType);
        mValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, strLabel);
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        
        // The returned URI ends with the new data row id, which is only logged.
        long dataId = ContentUris.parseId(dataUri);
        
        Log.e(LOG_TAG, "" + dataId);
        
        mValues.clear();
    }
	
	
	/**
	 * Writes one structured name row holding only the parts that pass isValidParam.
	 * Contact.m_strTempName is overwritten by each accepted part, so it ends with the last one in
	 * the order display, family, given, middle, prefix, suffix. With only a given name and a
	 * prefix accepted, it holds the prefix.
	 */
	private void insertName(JSONObject joIn) throws JSONException
	{
		String strDisplayName = joIn.getString("displayname");
		String strFamilyName =  joIn.getString("familyname");
		String strGivenName = joIn.getString("givenname");
		String strMiddleName = joIn.getString("middlename");
		String strPreFix = joIn.getString("prefix");
		String strSuffix = joIn.getString("suffix");
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);

		if(m_cContact.isValidParam(strDisplayName))
		{
			Contact.m_strTempName = strDisplayName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, strDisplayName);
		}
		
		if(m_cContact.isValidParam(strFamilyName))
		{
			Contact.m_strTempName = strFamilyName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, strFamilyName);
		}
		
		if(m_cContact.isValidParam(strGivenName))
		{
			Contact.m_strTempName = strGivenName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, strGivenName);
		}
		
		if(m_cContact.isValidParam(strMiddleName))
		{
			Contact.m_strTempName = strMiddleName;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, strMiddleName);
		}
		
		if(m_cContact.isValidParam(strPreFix))
		{
			Contact.m_strTempName = strPreFix;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, strPreFix);
		}
		
		if(m_cContact.isValidParam(strSuffix))
		{
			Contact.m_strTempName = strSuffix;
			mValues.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, strSuffix);
		}
        
		// MIMETYPE tells the Data table which data kind the columns above belong to, so it must be
		// in the buffer before the insert.
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        
        
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        long dataId = ContentUris.parseId(dataUri);
        
        mValues.clear();
	}
	
	/**
	 * Writes nothing, and leaves mValues untouched, when the nickname fails isValidParam.
	 */
	private void insertNickname(String roIn)
	{
		if(m_cContact.isValidParam(roIn))
		{
			Contact.m_strTempName = roIn;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, roIn);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			
			
			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long dataId = ContentUris.parseId(dataUri);
			
			mValues.clear();
		}
	}
	
	/**
	 * Writes one instant messaging row. Type "7" becomes TYPE_OTHER; any other accepted type
	 * becomes TYPE_CUSTOM carrying the label. The protocol keeps plabel only for ptype "0". The
	 * listed services map to their platform constants, and any other code, such as "9", "10" or
	 * "11", falls back to PROTOCOL_AIM. CUSTOM_PROTOCOL is always written, empty except in the
	 * custom case.
	 */
	private void insertIms(JSONObject joIn) throws JSONException
	{
		String strValue = joIn.getString("value");
		String strType = joIn.getString("type");
		String strLabel = joIn.getString("label");
		String strPType = joIn.getString("ptype");
		String strPlabel = joIn.getString("plabel");
		
		int iType;
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		
		if(m_cContact.isValidParam(strValue))
		{
			Contact.m_strTempName = strValue;
			mValues.put(ContactsContract.CommonDataKinds.Im.DATA, strValue);
		}
		
		if(m_cContact.isValidParam(strType))
		{
			if(m_cContactdefine.TYPE_OTHER.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
				
			}
			else
			{
				iType = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
				mValues.put(ContactsContract.CommonDataKinds.Im.LABEL, strLabel);
			}
			
			mValues.put(ContactsContract.CommonDataKinds.Im.TYPE, iType);
		}
		
		
		
		// For example, ptype "4" gives PROTOCOL_SKYPE and clears plabel, so CUSTOM_PROTOCOL is
		// stored as an empty string.
		if(m_cContact.isValidParam(strPType))
		{
			if(m_cContactdefine.PTYPE_AIM.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_CUSTOM.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
			}
			else if(m_cContactdefine.PTYPE_GOOGLE_TALK.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_ICQ.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_JABBER.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_MSN.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_QQ.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_SKYPE.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
				strPlabel = "";
			}
			else if(m_cContactdefine.PTYPE_YAHOO.equals(strPType))
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
				strPlabel = "";
			}
			else
			{
				iType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
				strPlabel = "";
			}
			
			mValues.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, iType);
		}
		else
		{
			// With no accepted ptype, no PROTOCOL column is written, but CUSTOM_PROTOCOL is still
			// put as an empty string.
			strPlabel = "";
		}
		
		mValues.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, strPlabel);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		  
		 Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		 long dataId = ContentUris.parseId(dataUri);
		 
		 mValues.clear();

	}
	
	/**
	 * Writes one organization row from company, department and title, each added only when
	 * accepted. Type "10" maps to TYPE_WORK and "7" to TYPE_OTHER. "0" maps to TYPE_CUSTOM and
	 * keeps the label. Any other code maps to TYPE_CUSTOM with an empty label. LABEL is always
	 * written.
	 */
	private void insertOrganizations(JSONObject joIn) throws JSONException
	{
		String strOrg = joIn.getString("title");
		String strCo = joIn.getString("company");
		String strDe = joIn.getString("department");
		String strType = joIn.getString("type");
		String strLabel = joIn.getString("label");
		
		int iType;
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        
        if(m_cContact.isValidParam(strCo))
        {
        	Contact.m_strTempName = strCo;
        	mValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, strCo);
        }
        
        if(m_cContact.isValidParam(strDe))
        {
        	Contact.m_strTempName = strDe;
        	mValues.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, strDe);
        }
        
        if(m_cContact.isValidParam(strOrg))
        {
        	Contact.m_strTempName = strOrg;
        	mValues.put(ContactsContract.CommonDataKinds.Organization.TITLE, strOrg);
        }
        
        if(m_cContact.isValidParam(strType))
        {
        	if(m_cContactdefine.TYPE_WORK.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
        		strLabel = "";
        	}
        	else if(m_cContactdefine.TYPE_CUSTOM.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
        	}
        	else if(m_cContactdefine.TYPE_OTHER.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
        		strLabel = "";
        	}
        	else
        	{
        		iType = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
        		strLabel = "";
        	}
        	
        	mValues.put(ContactsContract.CommonDataKinds.Organization.TYPE, iType);
        }
        else
        {
        	strLabel = "";
        }
		
		mValues.put(ContactsContract.CommonDataKinds.Organization.LABEL, strLabel);
		mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		 
		 Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		 long dataId = ContentUris.parseId(dataUri);
		 
		 mValues.clear();
	}
	
	/**
	 * Converts CRLF line breaks to plain newlines before storing, so "a\r\nb" is saved as "a\nb";
	 * a lone carriage return is left as it is.
	 */
	private void insertNote(String roIn)
	{
		if(m_cContact.isValidParam(roIn))
		{
			String strRet = roIn.replace("\r\n", "\n");
			
			Contact.m_strTempName = strRet;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Note.NOTE, strRet);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			
			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long dataId = ContentUris.parseId(dataUri);
			
			mValues.clear();	
		}
	}
	
	
	/**
	 * Writes one website row. TYPE is set only for code "12" (TYPE_HOMEPAGE); any other code
	 * writes no TYPE column. The label is read, so a missing label key still throws, but it is
	 * never stored.
	 */
	private void insertWeb(JSONObject joIn) throws JSONException 
    {
        String strValue = joIn.getString("value");
        String strType = joIn.getString("type");
        String strLabel = joIn.getString("label");
        
        mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        
        if(m_cContact.isValidParam(strValue))
        {
        	Contact.m_strTempName = strValue;
	        mValues.put(ContactsContract.CommonDataKinds.Website.URL, strValue);
        }
        
        if(m_cContact.isValidParam(strType))
        {
        	if(m_cContactdefine.TYPE_HOMEPAGE.equals(strType))
        	{
        		mValues.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
        	}
        }
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        
        long dataId = ContentUris.parseId(dataUri);
        
        mValues.clear();
    }
	
	/**
	 * Writes one email row. Codes "10", "4", "6" and "7" map to work, home, mobile and other, with
	 * the label cleared. "0" keeps the label as TYPE_CUSTOM, and anything else is TYPE_CUSTOM with
	 * an empty label. Without an accepted type, only an empty LABEL is written.
	 */
	private void insertEmail(JSONObject joIn) throws JSONException 
	{
		String strValue = joIn.getString("value");
		String strType = joIn.getString("type");
		String strLabel = joIn.getString("label");
		int iType;
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        if(m_cContact.isValidParam(strValue))
        {
        	Contact.m_strTempName = strValue;
        	mValues.put(ContactsContract.CommonDataKinds.Email.DATA, strValue);
        }
        	
		if(m_cContact.isValidParam(strType))
		{
			if(m_cContactdefine.TYPE_WORK.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				strLabel = "";
			}
			else if(m_cContactdefine.TYPE_CUSTOM.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			}
			else if(m_cContactdefine.TYPE_HOME.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				strLabel = "";
			}
			else if(m_cContactdefine.TYPE_MOBILE.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				strLabel = "";
			}
			else if(m_cContactdefine.TYPE_OTHER.equals(strType))
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
				strLabel = "";
			}
			else
			{
				iType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
				strLabel = "";
			}
			
			mValues.put(ContactsContract.CommonDataKinds.Email.TYPE, iType);
		}
		else
		{
			strLabel = "";
		}
		
		mValues.put(ContactsContract.CommonDataKinds.Email.LABEL, strLabel);
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        long dataId = ContentUris.parseId(dataUri);
        
        mValues.clear();
    }
	
	
	/**
	 * Writes one postal address row from the accepted parts. The type mapping follows insertEmail
	 * without the mobile case: "10" work, "4" home, "7" other, "0" custom with its label, and
	 * anything else custom with an empty label.
	 */
	private void insertAddress(JSONObject joIn) throws JSONException 
	{
		String strCountry = joIn.getString("country");
		String strPostCode = joIn.getString("postcode");
		String strCity = joIn.getString("city");
		String strRegion = joIn.getString("region");
		String strStreet = joIn.getString("street");
		String strType = joIn.getString("type");
		String strLabel = joIn.getString("label");
		int iType;
		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
		
        if(m_cContact.isValidParam(strStreet))
        {
        	Contact.m_strTempName = strStreet;
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, strStreet);
        }
        
        // The literal text "undefined" is also rejected for the city, so it is never stored as a
        // place name.
        if(m_cContact.isValidParam(strCity) && !strCity.equals("undefined"))
        {
        	Contact.m_strTempName = strCity;
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, strCity);
        }
        
        if(m_cContact.isValidParam(strRegion))
        {
        	Contact.m_strTempName = strRegion;
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, strRegion);
        }
        
        if(m_cContact.isValidParam(strPostCode))
        {
        	Contact.m_strTempName = strPostCode;
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, strPostCode);
        }
        
        if(m_cContact.isValidParam(strCountry))
        {
        	Contact.m_strTempName = strCountry;
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, strCountry);
        }
        
        if(m_cContact.isValidParam(strType))
        {
        	if(m_cContactdefine.TYPE_WORK.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        		strLabel = "";
        	}
        	else if(m_cContactdefine.TYPE_CUSTOM.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
        	}
        	else if(m_cContactdefine.TYPE_HOME.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        		strLabel = "";
        	}
        	else if(m_cContactdefine.TYPE_OTHER.equals(strType))
        	{
        		iType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        		strLabel = "";
        	}
        	else
        	{
        		iType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
        		strLabel = "";
        	}
        	
        	mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, iType);
        }
        else
        {
        	strLabel = "";
        }
		
        mValues.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, strLabel);
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        long dataId = ContentUris.parseId(dataUri);
	        
        mValues.clear();
    }
	
	//TYPE_BIRTHDAY
	private void insertBirthday(String roIn)
	{

		// The date string goes into START_DATE exactly as given, with no parsing or format check,
		// under the birthday event type.
		if(m_cContact.isValidParam(roIn))
		{
			Contact.m_strTempName = roIn;
			mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
			mValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, roIn);
			mValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			
			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long dataId = ContentUris.parseId(dataUri);
			
			mValues.clear();
			
		}
	}
	
	/**
	 * Writes one photo row. The Base64 text in imagedata is decoded by TalrifenUtils.decodeBase64
	 * into the PHOTO bytes. When the text fails isValidParam, the row is still inserted, only
	 * without a PHOTO column. Any exception here reaches setNewContact's catch and ends the
	 * remaining sections.
	 */
	private void insertPhotos(JSONObject joIn) throws Exception 
	{
		

		String strImage  = joIn.getString("imagedata");

		
		mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
	      if(m_cContact.isValidParam(strImage))
	      {
	    	  Log.e(LOG_TAG, "Photo Contact New!!!");
	    	  byte[] oBytes = null;
	    	  
	    	  oBytes = TalrifenUtils.decodeBase64(strImage.getBytes());
	    
	          mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, oBytes);
	      }
	      mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
	      Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
	      
	      long dataId = ContentUris.parseId(dataUri);
	      mValues.clear();
	}
	
    
	
    /**
     * Creates a group titled by the label, looks its id up again and adds a membership row linking
     * the raw contact to that group. The value and type keys are read, so they must exist, but
     * they are not used. A new group is inserted for every category, even when a group with that
     * title already exists.
     */
    private void insertCategories(JSONObject joIn) throws JSONException 
    {
        String type = joIn.getString("value");
        String strDefineType = joIn.getString("type");
        String title = joIn.getString("label");
        
        if(m_cContact.isValidParam(title))
           mValues.put(ContactsContract.Groups.TITLE, title);
        
        mValues.put(ContactsContract.Groups.DELETED, 0);
        mValues.put(ContactsContract.Groups.SHOULD_SYNC, 1);
        mValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        
        // The id from the group insert is not used here; the group id is found again by the query
        // below.
        Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, mValues);
        long dataId = ContentUris.parseId(dataUri);
        
        mValues.clear();
        
        Cursor query;
        String strGroup = "";
	    String[] projection = new String[] {
	            ContactsContract.Groups._ID,
	            ContactsContract.Groups.TITLE,
	            ContactsContract.Groups.SOURCE_ID,
	    };
	    
	    // Rows come back in ascending _ID order and each title match overwrites strGroup, so the
	    // highest matching id wins. For example, groups 3 and 9 both titled Friends give "9".
	    query = mCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, null, null, ContactsContract.Groups._ID);
	    
	    // the cursor starts before the first row, so every group is visited
	    while (query.moveToNext()) {
	    	if(title.equals(query.getString(1)))
	    	{
	    		strGroup = query.getString(0);
	    	}
	    }
	    
	    query.close();

        mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        // The id is put as a string. If no group title matched, strGroup is still the empty
        // string.
        mValues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, strGroup);
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        
        dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
        dataId = ContentUris.parseId(dataUri);
        
        mValues.clear();
    }
	
	/**
	 * Selects the current raw contact's data rows, with the id quoted inside the selection and the
	 * rows sorted by display name with localized collation, then logs only the row and column
	 * counts.
	 */
	private void testQuery()
	{
		Cursor query;
		String select;
	    String[] projection = new String[] {
	            ContactsContract.Data.CONTACT_ID,
	            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
	    };
	    
	    select = ContactsContract.Data.RAW_CONTACT_ID + " = '" + mRawContactId + "'";
	    Log.e(LOG_TAG, "select : " + select);
	    query = mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, select, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	    
	    Log.e(LOG_TAG, "query.getCount(); : " + query.getCount());
	    Log.e(LOG_TAG, "query.getColumnCount(); : " + query.getColumnCount());
	}
}
