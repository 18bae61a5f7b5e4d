/*
 * Serves address-book requests from script code on Android. An init request builds an in-memory
 * JSON cache of every raw contact, a query searches the contacts provider and replies with the
 * cached JSON of the matching ids, and a remove deletes one raw contact; append and update are
 * passed to ContactNew and ContactUpdata. Requests enter through execute, which goes through
 * TalrifenPermissionManager first and reaches executeContact either directly or later through
 * onPermissionGranted. The cache build runs in an AsyncTask held in the static m_Task, and
 * searches and deletes poll on Timer threads until m_Task is empty, so they wait for a running
 * build. Replies are built as JSON text in static StringBuilders shared by every instance and are
 * sent through sendDeviceEvent as _onsuccess or _onerror events.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.talrifen.TalrifenUtils;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talrifen plugin that exposes the device address book. Each contact is rendered to JSON once and
 * kept in m_hmConList, keyed by raw contact id. Searches, deletes and replies all read from that
 * cache. Nearly all state is static, so every instance shares one cache, one pending result and
 * one m_Task.
 */
public class Contact extends TalrifenPlugin implements TalrifenPermissionListener {
    private static final String LOG_TAG = "Contact";

    /**
     * Request states. The one held in m_nContactState is written as the "reason" field of every
     * reply, so the receiver can tell which kind of request produced a contact list. getCategories
     * also tests the state against zero, so a cache built in the initial state carries no
     * categories.
     */
    private final static int CONTACT_INIT_STATE = 0; // 최초 구동시(Talrifen 시작시)
    private final static int CONTACT_QUERY_STATE = 1; // Query() 호출시
    private final static int CONTACT_NEW_STATE = 2; // append() 호출시
    private final static int CONTACT_UPDATE_STATE = 3; // update() 호출시
    private final static int CONTACT_DELETE_STATE = 4; // remove() 호출시

    /**
     * Helpers for append and update, built in init with the application context and this plugin;
     * executeContact hands them the request's params object unchanged.
     */
    private static ContactNew conNew;
    private static ContactUpdata conUpdata;
    private static ContactDefined conDefined;
    /**
     * Holds only the reason-only reply that FineContact sends when a search yields nothing. It is
     * replaced by a fresh array after each send, so one reply does not carry into the next.
     */
    private static JSONArray Contacts_Array;
    private static JSONObject Contact_2;
    /**
     * Switch passed to DebugLog: at 0 every DebugLog call is silent, and at 1 those traces go to
     * the error log.
     */
    private static int DebugFuntion = 0;

    /**
     * Object id taken at init and used as the target of every sendDeviceEvent call. The field is
     * static, so all instances report to the id of whichever instance ran init last.
     */
    private static String m_strId = "";
    private static Context mCtx = null;
    /**
     * Raw contact id, as text, of the contact being rendered or replied. getContactList, the
     * section builders, getList and getPhoto read it instead of taking a parameter, so callers set
     * it just before each call.
     */
    private static String m_strFine = "";
    /**
     * Search mode chosen in FineContact: "OR" for an all: query and "AND" for a list of
     * field:value terms. getFine picks its matching rule from it.
     */
    private static String m_strFineManner = "";
    /**
     * Id rendered most recently. getContactList and getList do nothing for an id equal to it,
     * which stops the same id from being handled twice in a row. getFine and each completed send
     * reset it to the empty string, so a new request starts unblocked.
     */
    private static String m_strTmpUniqueid = "";
    /**
     * Single-slot lock for the background cache build. claimTask fills it, and onPostExecute or
     * onCancelled of the task empties it. The polling timers in Fine, DelContact and getFine act
     * only while it is null.
     */
    public static AsyncTask<Void, Integer, Void> m_Task;
    /**
     * Filter and search text for the re-run after an append. Nothing in this class assigns them;
     * getFine reads them when a search made in the new-contact state finds nothing.
     */
    public static String m_strTempFilter = "";
    public static String m_strTempName = "";
    /**
     * When true, the next getList call closes the accumulated array and sends it. The search loops
     * set it on the last contact they will return.
     */
    private static boolean m_bContactFine = false;
    private static int m_nLastId = 0;
    /**
     * Current state, one of the constants above; it is read as the reply's reason and by
     * getCategories.
     */
    private static int m_nContactState = 0;

    /**
     * Reply under construction. Each rendered contact is appended here followed by ", ", until
     * getList sends them all as one array and empties the buffer.
     */
    private static StringBuilder m_strJSAContact = new StringBuilder(1024 * 100);
    /**
     * JSON object text for the single contact that getContactList is rendering; each section
     * builder appends one "key":value, pair here.
     */
    private static StringBuilder m_strJSContact = new StringBuilder(1024 * 100);
    /**
     * Per-section scratch buffers that the builders fill before copying the result into
     * m_strJSContact. reset empties these after each contact.
     */
    private static StringBuilder m_strJSPhone = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSName = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSNickname = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSIms = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSOrgan = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSNote = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSWeb = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSEmail = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSAddress = new StringBuilder(1024 * 100);
    private static StringBuilder m_strJSBirthday = new StringBuilder(1024 * 100);
    /**
     * Photo buffer, sized larger because it holds base64 image text. reset does not touch it;
     * getList empties it after each contact.
     */
    private static StringBuilder m_strJSPhoto = new StringBuilder(1024 * 1024);
    private static StringBuilder m_strJSCategorie = new StringBuilder(1024 * 100);
    /**
     * Cache of rendered contacts, mapping the raw contact id as text to that contact's JSON object
     * text. dbOpen fills it, DelContact removes entries, the rebuild in getFine(String, String)
     * clears it first, and getList reads it.
     */
    private static HashMap<String, String> m_hmConList = new HashMap<String, String>();

    /**
     * Shared permission manager instance, obtained in init and consulted on every execute call.
     */
    private TalrifenPermissionManager npm;

    /**
     * Projections, assigned by ContactInit. Each data projection puts RAW_CONTACT_ID in column 0
     * and MIMETYPE last. The section builders compare column 0 with m_strFine and loop over
     * columns 1 to columnCount - 2, so the trailing MIMETYPE column is not emitted.
     */
    private String[] strUniqueid = null;
    private String[] strPhone = null;
    private String[] strStructuredName = null;
    private String[] strNickname = null;
    private String[] strIms = null;
    private String[] strOrgan = null;
    private String[] strNote = null;
    private String[] strWeb = null;
    private String[] strEmail = null;
    private String[] strStructuredPostal = null;
    private String[] strBirthday = null;
    private String[] strPhotos = null;
    private String[] strCategories = null;
    private String[] strCategories2 = null;

    /**
     * Cursors that dbOpen opens over the whole Data table, one per kind of data, shared by the
     * section builders. Each builder rewinds its cursor with moveToFirst and scans every row for
     * the current id. contacts_Photo is opened and closed inside getList, and contacts_Categories2
     * inside getCategories.
     */
    private Cursor contacts_Uniqueid = null;
    private Cursor contacts_Phone = null;
    private Cursor contacts_Name = null;
    private Cursor contacts_Nickname = null;
    private Cursor contacts_Ims = null;
    private Cursor contacts_Organ = null;
    private Cursor contacts_Note = null;
    private Cursor contacts_Web = null;
    private Cursor contacts_Email = null;
    private Cursor contacts_Address = null;
    private Cursor contacts_Birthday = null;
    private Cursor contacts_Photo = null;
    private Cursor contacts_Categories = null;
    private Cursor contacts_Categories2 = null;

    /**
     * Largest number of contacts a search returns; -1 means no limit.
     */
    private int m_nResultCnt = -1;
    /**
     * Integer form of m_strFine, handed to getList.
     */
    private int m_nFine = 0;
    /**
     * Number of search terms. In AND mode, contactIDCheck keeps an id only if it appears this many
     * times in the pooled results.
     */
    private int m_nMatchidCount = 0;
    /**
     * Matching raw ids in the order they were first found; cleared after each reply is sent.
     */
    List<String> m_strMatchID = new ArrayList<String>();

    public Contact(String strId) {
        super(strId);
    }

    /**
     * Captures the application context, builds the helpers, resets the state to initial and
     * registers with the permission manager. It then issues an init request through execute, which
     * either prompts for permissions or starts the cache build.
     */
    @Override
    public void init(JSONObject initParams) {
        Log.i(LOG_TAG, "init()");
        // The application context is kept rather than the activity, since it lives as long as the
        // process and is used later from timer and background threads.
        mCtx = getManager().getActivity().getApplicationContext();

        Log.d(LOG_TAG, "1. getObjectId(): " + getObjectId());

        m_strId = getObjectId();
        conNew = new ContactNew(mCtx, this);
        conUpdata = new ContactUpdata(mCtx, this);
        conDefined = new ContactDefined();
        Contacts_Array = new JSONArray();
        Contact_2 = new JSONObject();

        /*
         * Contact_State Initialization
         */
        m_nContactState = CONTACT_INIT_STATE;

        Log.d(LOG_TAG, "2. getObjectId(): " + getObjectId());

        // The plugin object registered under this id is what the permission manager receives along
        // with the init request.
        TalrifenPlugin ps = TalrifenPluginManager.getInstance().getPluginObject(getObjectId());
        npm = TalrifenPermissionManager.getInstance();
        npm.setClazz(getClass());
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "init");
            // The same {"method":"init"} object goes first to the permission manager and then to
            // execute.
            npm.execute(ps, obj);
            execute("init", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command string is not consulted; the "method" key inside param selects the action.
     * Without permissions, this call only triggers the permission prompt on the UI thread, and
     * onPermissionGranted runs the same dispatch when a grant is reported.
     */
    @Override
    public void execute(String command, JSONObject param) {
        if (!npm.hasPermissions()) {
            npm.permissionrunUiThread();
        } else {
            executeContact(param);
        }
    }

    /**
     * Has no body: the cache, the state and any pending timers stay as they are.
     */
    @Override
    public void release(JSONObject param) {

    }

    @Override
    public void onPermissionGranted(JSONObject params) {
        Log.d(LOG_TAG, "onPermissionGranted()");
        executeContact(params);
    }

    /**
     * Dispatches on params.method. A query looks like
     * {"method":"query","params":{"strQueryInfo":"...","nResultCnt":"-1"}}. Append and update pass
     * their "params" object on unchanged, remove reads params.strUniqueID, and init takes no
     * parameters. Unknown methods are ignored and get no reply.
     */
    private void executeContact(JSONObject params) {
        try {
            String methodStr = params.getString("method");
            if (methodStr.equals("query")) {
                JSONObject argument = params.getJSONObject("params");
                // nResultCnt arrives as text and is parsed here; the literal 1 passed as the state
                // is CONTACT_QUERY_STATE.
                Fine(argument.getString("strQueryInfo"), Integer.valueOf(argument.getString("nResultCnt")), 1);
            } else if (methodStr.equals("append")) {
                setContactNew(params.getJSONObject("params"));
            } else if (methodStr.equals("update")) {
                setContactUpdata(params.getJSONObject("params"));
            } else if (methodStr.equals("remove")) {
                Log.e("Contact", "Contact Remove!!!!");
                // The id is parsed to an int here and turned back into text inside DelContact, so
                // a non-numeric id fails at this point, before any timer starts.
                DelContact(Integer.valueOf(params.getJSONObject("params")
                        .getString("strUniqueID")));
            } else if (methodStr.equals("init")) {
                // AsyncTask.execute must be called on the main thread, so the build is posted
                // there. claimTask lets only one build hold m_Task, so a second init arriving
                // while a build runs is dropped.
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTaskForDBOpen task = new AsyncTaskForDBOpen();
                        if (claimTask(task)) {
                            task.execute();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            dataClose();
            Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Asks the running task to stop without interrupting its thread. dbOpen keeps going to the
     * end, and AsyncTask then calls onCancelled instead of onPostExecute, which still empties
     * m_Task.
     */
    public void AsynctaskCanel() {
        Log.e(LOG_TAG, "Async Task Canel!!!");
        m_Task.cancel(false);
    }

    /**
     * Atomic test-and-set on m_Task. It is synchronized on the class, so the UI thread and the
     * timer threads cannot both win. If another task already holds m_Task it returns false and
     * leaves the field alone, and the caller then skips execute.
     */
    private static synchronized boolean claimTask(AsyncTask<Void, Integer, Void> task) {
        if (m_Task != null) {
            return false;
        }
        m_Task = task;
        return true;
    }

    /**
     * Fills the projections used by dbOpen, getList and getCategories. Column order matters: the
     * section builders name fields by column position, so inserting a column shifts every field
     * name after it.
     */
    private void ContactInit() {
        strUniqueid = new String[]{Data.RAW_CONTACT_ID};

        strPhone = new String[]{Data.RAW_CONTACT_ID, Phone.NUMBER, Phone.TYPE,
                Phone.LABEL, Data.MIMETYPE};

        strStructuredName = new String[]{Data.RAW_CONTACT_ID,
                StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME,
                StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.PREFIX, StructuredName.SUFFIX,
                Data.MIMETYPE};

        strNickname = new String[]{Data.RAW_CONTACT_ID, Nickname.NAME,
                Data.MIMETYPE};

        strIms = new String[]{Data.RAW_CONTACT_ID, Im.DATA, Im.TYPE,
                Im.PROTOCOL, Im.CUSTOM_PROTOCOL, Im.LABEL, Data.MIMETYPE};

        strOrgan = new String[]{Data.RAW_CONTACT_ID,
                Organization.COMPANY, Organization.DEPARTMENT,
                Organization.TITLE, Organization.TYPE,
                Organization.LABEL, Data.MIMETYPE};

        strNote = new String[]{Data.RAW_CONTACT_ID, Note.NOTE,
                Data.MIMETYPE};

        strWeb = new String[]{Data.RAW_CONTACT_ID, Website.URL, Website.TYPE,
                Website.LABEL, Data.MIMETYPE};

        strEmail = new String[]{Data.RAW_CONTACT_ID, Email.DATA, Email.TYPE,
                Email.LABEL, Data.MIMETYPE};

        strStructuredPostal = new String[]{Data.RAW_CONTACT_ID,
                StructuredPostal.STREET, StructuredPostal.CITY,
                StructuredPostal.REGION, StructuredPostal.POSTCODE,
                StructuredPostal.COUNTRY, StructuredPostal.TYPE,
                StructuredPostal.LABEL, Data.MIMETYPE};

        strBirthday = new String[]{Data.RAW_CONTACT_ID, Event.START_DATE,
                Data.MIMETYPE};

        strPhotos = new String[]{Data.RAW_CONTACT_ID, Photo.PHOTO,
                Data.MIMETYPE};

        // Groups table: _ID at position 0 and TITLE at position 1, read by those positions in
        // getCategories.
        strCategories = new String[]{Groups._ID, Groups.TITLE};

        // GroupMembership rows as group id, raw contact id and MIME type; getCategories compares
        // positions 0, 1 and 2 in that order.
        strCategories2 = new String[]{GroupMembership.GROUP_ROW_ID,
                Data.RAW_CONTACT_ID, Data.MIMETYPE};
    }

    /**
     * Closes the cursors that dbOpen opened, skipping any already closed. contacts_Photo and
     * contacts_Categories2 are closed by the methods that open them.
     */
    public void dataClose() {
        if (!contacts_Uniqueid.isClosed()) {
            contacts_Uniqueid.close();
        }
        if (!contacts_Phone.isClosed()) {
            contacts_Phone.close();
        }
        if (!contacts_Name.isClosed()) {
            contacts_Name.close();
        }
        if (!contacts_Nickname.isClosed()) {
            contacts_Nickname.close();
        }
        if (!contacts_Ims.isClosed()) {
            contacts_Ims.close();
        }
        if (!contacts_Organ.isClosed()) {
            contacts_Organ.close();
        }
        if (!contacts_Note.isClosed()) {
            contacts_Note.close();
        }
        if (!contacts_Web.isClosed()) {
            contacts_Web.close();
        }
        if (!contacts_Email.isClosed()) {
            contacts_Email.close();
        }
        if (!contacts_Address.isClosed()) {
            contacts_Address.close();
        }
        if (!contacts_Birthday.isClosed()) {
            contacts_Birthday.close();
        }
        if (!contacts_Categories.isClosed()) {
            contacts_Categories.close();
        }
    }

    /**
     * Logs Text at error level only when Debug is 1; every caller passes DebugFuntion.
     */
    private void DebugLog(int Debug, String Text) {
        if (Debug == 1) {
            Log.e("Contact", Text);
        }
    }

    /**
     * Defers a search until no cache build holds m_Task. The Timer's own thread checks every 500
     * ms, starting at once. On the first idle check it cancels itself and runs FineContact on that
     * same thread, off the UI thread. cancel lets the current run finish, so the search still
     * completes.
     */
    private void Fine(final String searchStr, final int resultCnt,
                      final int Contactstate) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_Task == null) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    FineContact(searchStr, resultCnt, Contactstate);
                }
            }
        }, 0, 500);
    }

    /**
     * Turns the query string into parallel filter and search arrays and hands them to getFine. If
     * getFine reports no result, it replies with a reason-only array.
     */
    private void FineContact(final String searchStr, final int resultCnt,
                             final int Contactstate) {
        Log.e("Contact", "Find Contact!!!!!");
        // The state set here becomes the reason field of this request's reply.
        m_nContactState = Contactstate;

        List<String> info = new ArrayList<String>();
        List<String> select = new ArrayList<String>();
        List<String> fliter = new ArrayList<String>();
        String[] strsearch, strfliter;

        DebugLog(DebugFuntion, "searchStr -> " + searchStr + ", resultCnt -> "
                + resultCnt);
        m_nResultCnt = resultCnt;
        // An "all:" prefix, in any case and with leading spaces allowed, searches every field with
        // the same text and accepts a contact that matches any of them. For example, "all:Lee*"
        // gives twelve filters, each paired with "Lee*". The text is cut after the first colon of
        // the untrimmed string.
        if (searchStr.toLowerCase().trim().startsWith("all:")) {
            m_strFineManner = "OR";
            strfliter = new String[]{"uniqueid", "phonenumbers", "contactname", "nickname", "ims",
                    "organizations", "note", "urls", "emails", "addresses",
                    "birthday", "categories"};
            strsearch = new String[12];
            for (int i = 0; i < strsearch.length; i++) {
                strsearch[i] = searchStr.substring(searchStr.indexOf(":") + 1);
            }
        } else {
            m_strFineManner = "AND";
            // Other queries are "field:value" terms separated by ";", and a contact must match
            // every term. For example, "contactname:Kim*;emails:*@mail.com" yields the filters
            // [contactname, emails] and the values [Kim*, *@mail.com].
            StringTokenizer search = new StringTokenizer(searchStr, ";");

            int tokecnt = 0;
            while (search.hasMoreTokens()) {
                info.add(search.nextToken());
                tokecnt++;
            }

            // cnt runs across all terms, so overall the even tokens are filters and the odd ones
            // are values. A value containing ':' (such as a URL), or a term without a colon,
            // shifts the pairing of every later token, and the two arrays can end up with
            // different lengths.
            int cnt = 0;
            for (int i = 0; i < tokecnt; i++) {
                search = new StringTokenizer(info.get(i), ":");
                while (search.hasMoreTokens()) {
                    if (cnt % 2 != 0) {
                        select.add(search.nextToken());
                    } else {
                        fliter.add(search.nextToken());
                    }
                    cnt++;
                }
            }

            strsearch = new String[select.size()];
            strfliter = new String[fliter.size()];

            for (int i = 0; i < select.size(); i++) {
                strsearch[i] = select.get(i);
            }

            for (int i = 0; i < fliter.size(); i++) {
                strfliter[i] = fliter.get(i);
            }
        }

        // false means no match, a failed query or an unknown field in AND mode. The reply is then
        // [{"reason":N}] with no contacts key, sent on the success channel, where N is the current
        // state; a plain query gives [{"reason":1}].
        if (!getFine(strfliter, strsearch)) {
            try {
                Log.e(LOG_TAG, "Fine FALSE!!");

                JSONObject obj = new JSONObject();
                obj.put("reason", m_nContactState);
                Contacts_Array.put(obj);
                Contact_2 = new JSONObject();
                getApplication().sendDeviceEvent(m_strId, "_onsuccess", Contacts_Array.toString());
                Contacts_Array = new JSONArray();
                // Clears the per-request markers so the next request starts fresh.
                m_strTmpUniqueid = "";
                m_bContactFine = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "Fine OK!!");
        }
    }

    /**
     * The state is set before the handoff, so the replies that follow an append report reason 2.
     * getFine also reads this state to decide whether to rebuild the cache when a search finds
     * nothing.
     */
    private void setContactNew(JSONObject params) {
        m_nContactState = CONTACT_NEW_STATE;
        conNew.setNewContact(params);
    }

    /**
     * Same pattern for update: the state becomes 3, then ContactUpdata performs the write.
     */
    private void setContactUpdata(JSONObject params) {
        m_nContactState = CONTACT_UPDATE_STATE;
        conUpdata.setContactUpdata(params);
    }

    /**
     * Polls every 100 ms until no cache build holds m_Task, then deletes the raw contact if it is
     * cached. The deleted contact's JSON is sent first as the success reply with reason 4, so the
     * caller receives what was removed. An id missing from the cache gets error 9001, and nothing
     * is deleted.
     */
    private void DelContact(final int m_strUniqueID) {
        m_nContactState = CONTACT_DELETE_STATE;
        m_strFine = String.valueOf(m_strUniqueID);
        final String strDelID = String.valueOf(m_strUniqueID);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_Task == null) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    m_strFine = strDelID;
                    // Rendering has to happen before the cache entry is removed, because getList
                    // reads the JSON from m_hmConList. Setting m_bContactFine makes that single
                    // getList call send the reply at once.
                    if (m_hmConList.containsKey(strDelID)) {
                        m_bContactFine = true;
                        getList(Integer.parseInt(strDelID));
                        m_bContactFine = false;
                        m_hmConList.remove(strDelID);
                        // CALLER_IS_SYNCADAPTER=true makes the contacts provider remove the raw
                        // contact outright instead of only flagging it deleted for a later sync.
                        mCtx.getContentResolver().delete(
                                RawContacts.CONTENT_URI
                                        .buildUpon()
                                        .appendQueryParameter(
                                                ContactsContract.CALLER_IS_SYNCADAPTER,
                                                "true").build(),
                                RawContacts._ID + " = ?",
                                new String[]{strDelID}); // Contact Delete
                    } else {
                        JSONObject errorobj = new JSONObject();
                        try {
                            errorobj.put("errorcode", "9001");
                            errorobj.put("errormsg", "database error");

                            getApplication().sendDeviceEvent(m_strId, "_onerror", errorobj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 0, 100);
    }

    /**
     * Builds the cache. It opens one cursor per kind of data over the whole Data table, then walks
     * the raw id of every data row and renders each id not already cached. The id cursor returns
     * one row per data row, so the same id comes up many times; the containsKey check and the
     * repeat guard in getContactList keep it to one render. It runs on a background thread inside
     * an AsyncTask.
     */
    private void dbOpen() {
        Log.e(LOG_TAG, "DB OPEN");

        Uri uri = Data.CONTENT_URI;
        Uri uricategories = Groups.CONTENT_URI;
        ContactInit();

        // LIKE '%' matches every row whose raw id is not null, so this lists the raw id of each
        // data row, in display-name order.
        contacts_Uniqueid = mCtx.getContentResolver().query(uri, strUniqueid,
                Data.RAW_CONTACT_ID + " LIKE '%'", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        // Each kind of data is selected by its MIME type. All cursors share the display-name
        // order, which sets the order of entries within each section of a contact.
        contacts_Phone = mCtx.getContentResolver().query(uri, strPhone,
                Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Name = mCtx.getContentResolver().query(uri,
                strStructuredName,
                Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "'",
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Nickname = mCtx.getContentResolver().query(uri,
                strNickname,
                Data.MIMETYPE + " = '" + Nickname.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Ims = mCtx.getContentResolver().query(uri, strIms,
                Data.MIMETYPE + " = '" + Im.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Organ = mCtx.getContentResolver().query(uri, strOrgan,
                Data.MIMETYPE + " = '" + Organization.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Note = mCtx.getContentResolver().query(uri, strNote,
                Data.MIMETYPE + " = '" + Note.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Web = mCtx.getContentResolver().query(uri, strWeb,
                Data.MIMETYPE + " = '" + Website.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Email = mCtx.getContentResolver().query(uri, strEmail,
                Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "'", null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        contacts_Address = mCtx.getContentResolver().query(uri,
                strStructuredPostal,
                Data.MIMETYPE + " = '" + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        // Only birthday events are read; other event kinds are left out.
        contacts_Birthday = mCtx.getContentResolver().query(uri, strBirthday,
                Data.MIMETYPE + " = '" + Event.CONTENT_ITEM_TYPE + "' AND " + Event.TYPE + " = " + Event.TYPE_BIRTHDAY, null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        // All groups, ordered by id; getCategories walks them for every contact it renders.
        contacts_Categories = mCtx.getContentResolver().query(uricategories,
                strCategories, null, null, Groups._ID);

        // On an empty result, moveToFirst fails and getCount is 0, so the loop logs once and
        // moveToNext ends it.
        contacts_Uniqueid.moveToFirst();
        do {
            if (contacts_Uniqueid.getCount() != 0) {
                m_strFine = contacts_Uniqueid.getString(0);
                if (!m_hmConList.containsKey(m_strFine)) {
                    getContactList();
                }
            } else {
                Log.e("Contact", "Contact Set Zero!!!!");
            }
        } while (contacts_Uniqueid.moveToNext());
        // The cursors are released once the cache is complete. Later reads use only m_hmConList
        // and the photo query in getList.
        dataClose();
        Log.e("Contact", "DB CLOSE");
    }

    /**
     * Renders the contact whose id is in m_strFine into one JSON object and caches it. Sections
     * are appended in a fixed order, each ending with a comma. A section with no data for the
     * contact is either left out or written as an empty string, depending on its builder. Returns
     * false without doing anything when the id equals m_strTmpUniqueid.
     */
    private boolean getContactList() {
        if (m_strFine.equals(m_strTmpUniqueid)) { // 개별 uniqueid에 대해 리스트 가져오는
            // 프로세스는 한번만 실행하기 위한 조건문
            return false;
        }

        getUniqueId();
        getPhoneNumber();
        getName();
        getNickName();
        getIms();
        getOrgan();
        getNote();
        getWeb();
        getEmail();
        getAddress();
        getBirthday();
        getCategories();

        m_strTmpUniqueid = m_strFine;

        // Swaps the trailing comma for the closing brace. For example,
        // {"uniqueid":"12","nickname":"Bo", becomes {"uniqueid":"12","nickname":"Bo"}.
        if (m_strJSContact.length() > 0) {
            String strStringTmp = m_strJSContact.substring(0, m_strJSContact.length() - 1);
            m_strJSContact.delete(0, m_strJSContact.length());
            m_strJSContact.append(strStringTmp + "}");
        }

        m_hmConList.put(m_strFine, m_strJSContact.toString());
        // The buffers are emptied so the next contact starts from nothing; without this, two
        // contacts' sections would merge.
        reset();

        return true; // talrifen 실행을 위한 boolean값은 getList에서 return해줌
    }

    /**
     * Empties the per-contact buffers. m_strJSAContact and m_strJSPhoto are left for getList to
     * manage.
     */
    private void reset() {
        m_strJSContact.delete(0, m_strJSContact.length());
        m_strJSPhone.delete(0, m_strJSPhone.length());
        m_strJSName.delete(0, m_strJSName.length());
        m_strJSNickname.delete(0, m_strJSNickname.length());
        m_strJSIms.delete(0, m_strJSIms.length());
        m_strJSOrgan.delete(0, m_strJSOrgan.length());
        m_strJSNote.delete(0, m_strJSNote.length());
        m_strJSWeb.delete(0, m_strJSWeb.length());
        m_strJSEmail.delete(0, m_strJSEmail.length());
        m_strJSAddress.delete(0, m_strJSAddress.length());
        m_strJSBirthday.delete(0, m_strJSBirthday.length());
        m_strJSCategorie.delete(0, m_strJSCategorie.length());
    }

    /**
     * Searches the Data table for each filter/value pair and replies with the matching contacts.
     * Each term becomes one or more selection clauses, and each clause runs as its own query
     * returning raw ids, which are pooled in temp. A single term or OR mode takes every distinct
     * id; AND mode keeps only ids found for every term, through contactIDCheck. Matches are
     * rendered through getList up to m_nResultCnt, and the last one triggers the send. Returns
     * false when nothing was rendered or sent.
     */
    public boolean getFine(String[] strfliter, String[] strsearch) {
        Log.e(LOG_TAG, "Get Fine OPEN");
        List<String> temp = new ArrayList<String>();
        List<String> select = new ArrayList<String>();
        List<String> termIds = new ArrayList<String>();
        List<String> uniqueTermIds = new ArrayList<String>();
        // Cleared so the first id of this search is not skipped for being equal to the last id of
        // the previous request.
        m_strTmpUniqueid = "";
        // Term count for the AND rule; in OR mode it is 12 but is not used.
        m_nMatchidCount = strfliter.length;

        String strsort = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Boolean alreadyListed = false;

        Uri uri;
        uri = Data.CONTENT_URI;

        // Only the raw id is used for matching; the display name appears only in the debug trace.
        String from[] = new String[]{Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME};

        // User wildcards are mapped to the SQL LIKE ones: * becomes % and ? becomes _. So "Kim*"
        // matches any value starting with Kim, and "K?m" matches Kim or Kam. Without a wildcard,
        // LIKE compares the whole value, ignoring case for ASCII letters.
        for (int i = 0; i < strsearch.length; i++) {
            if (strsearch[i] != null) {
                strsearch[i] = strsearch[i].replace("*", "%");
                strsearch[i] = strsearch[i].replace("?", "_");
                // quotes are escaped because the search text is placed inside SQL string literals
                strsearch[i] = strsearch[i].replace("'", "''");
            }
        }

        for (int i = 0; i < strsearch.length; i++) {
            Log.e(LOG_TAG, "FOR Start");
            DebugLog(DebugFuntion, "-------------------------------------------------------");
            DebugLog(DebugFuntion, "strfilter -> " + strfliter[i] + ", strsearch -> " + strsearch[i]);
            // uniqueid
            if (strfliter[i].equalsIgnoreCase("uniqueid")) {
                select.clear();
                select.add(Data.RAW_CONTACT_ID + " LIKE '" + strsearch[i] + "'");

                // phone number
            } else if (strfliter[i].equalsIgnoreCase("phonenumbers")) {
                // Dashes are stripped from the stored number before comparing, so the value
                // 01012345678 matches a stored 010-1234-5678. Other separators such as spaces stay
                // in place.
                select.clear();
                select.add(Data.MIMETYPE + " = '"
                        + Phone.CONTENT_ITEM_TYPE
                        + "' AND  + replace(" + Phone.NUMBER
                        + ",'-','') LIKE '" + strsearch[i] + "'");
                Log.d(LOG_TAG, " select : " + select);
                // contactname
            } else if (strfliter[i].equalsIgnoreCase("contactname")) {
                // Six clauses, one per name column. A contact matches the term if any of its
                // display, family, given or middle name, prefix or suffix matches, so its id may
                // be returned several times.
                select.clear();

                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.DISPLAY_NAME
                        + " LIKE '" + strsearch[i] + "'");

                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.FAMILY_NAME + " LIKE '"
                        + strsearch[i] + "'");

                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.GIVEN_NAME + " LIKE '"
                        + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.MIDDLE_NAME
                        + " LIKE '" + strsearch[i] + "'");

                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.PREFIX
                        + " LIKE '" + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredName.SUFFIX
                        + " LIKE '" + strsearch[i] + "'");

                // nickname
            } else if (strfliter[i].equalsIgnoreCase("nickname")) {
                select.clear();
                select.add(Data.MIMETYPE + " = '"
                        + Nickname.CONTENT_ITEM_TYPE
                        + "' AND " + Nickname.NAME + " LIKE '"
                        + strsearch[i] + "'");

                // ims
            } else if (strfliter[i].equalsIgnoreCase("ims")) {
                select.clear();
                select.add(Data.MIMETYPE + " = '"
                        + Im.CONTENT_ITEM_TYPE
                        + "' AND " + Im.DATA + " LIKE '"
                        + strsearch[i] + "'");

                // organization
            } else if (strfliter[i].equalsIgnoreCase("organizations")) {
                // A match in company, department or title is enough.
                select.clear();

                select.add(Data.MIMETYPE + " = '"
                        + Organization.CONTENT_ITEM_TYPE
                        + "' AND " + Organization.COMPANY
                        + " LIKE '" + strsearch[i] + "'");

                select.add(Data.MIMETYPE + " = '"
                        + Organization.CONTENT_ITEM_TYPE
                        + "' AND " + Organization.DEPARTMENT
                        + " LIKE '" + strsearch[i] + "'");

                select.add(Data.MIMETYPE + " = '"
                        + Organization.CONTENT_ITEM_TYPE
                        + "' AND " + Organization.TITLE
                        + " LIKE '" + strsearch[i] + "'");

                // note
            } else if (strfliter[i].equalsIgnoreCase("note")) {
                select.clear();

                select.add(Data.MIMETYPE + " = '"
                        + Note.CONTENT_ITEM_TYPE
                        + "' AND " + Note.NOTE + " LIKE '" + strsearch[i]
                        + "'");

                // urls
            } else if (strfliter[i].equalsIgnoreCase("urls")) {
                select.clear();

                select.add(Data.MIMETYPE + " = '"
                        + Website.CONTENT_ITEM_TYPE
                        + "' AND " + Website.URL
                        + " LIKE '" + strsearch[i] + "'");

                // email
            } else if (strfliter[i].equalsIgnoreCase("emails")) {
                select.clear();

                select.add(Data.MIMETYPE + " = '"
                        + Email.CONTENT_ITEM_TYPE
                        + "' AND " + Email.DATA
                        + " LIKE '" + strsearch[i] + "'");

                // address
            } else if (strfliter[i].equalsIgnoreCase("addresses")) {
                select.clear();

                // A match in street, city, region, postcode or country is enough.
                select.add(Data.MIMETYPE + " = '"
                        + StructuredPostal.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredPostal.STREET + " LIKE '"
                        + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredPostal.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredPostal.CITY + " LIKE '"
                        + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredPostal.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredPostal.REGION + " LIKE '"
                        + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredPostal.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredPostal.POSTCODE
                        + " LIKE '" + strsearch[i] + "'");
                select.add(Data.MIMETYPE + " = '"
                        + StructuredPostal.CONTENT_ITEM_TYPE
                        + "'" + " AND " + StructuredPostal.COUNTRY
                        + " LIKE '" + strsearch[i] + "'");

                // birthday
            } else if (strfliter[i].equalsIgnoreCase("birthday")) {
                select.clear();

                // An eight-character date without dashes is reshaped to the stored yyyy-MM-dd
                // form, so "19900115" becomes "1990-01-15". Values with a dash, values of other
                // lengths and a bare % are used as given.
                if (strsearch[i].indexOf("-") == -1 && !strsearch[i].toString().equals("%") && strsearch[i].length() == 8) {
                    String year = strsearch[i].substring(0, 4);
                    if (strsearch[i].length() < 8) {
                        strsearch[i] = year + "-" + strsearch[i].substring(4, strsearch[i].length());
                    } else if (strsearch[i].length() < 9) {
                        strsearch[i] = year + "-" + strsearch[i].substring(4, 6) + "-" + strsearch[i].substring(6, strsearch[i].length());
                    }
                }

                select.add(Data.MIMETYPE + " = '"
                        + Event.CONTENT_ITEM_TYPE
                        + "' AND " + Event.TYPE + " = " + Event.TYPE_BIRTHDAY + " AND " + Event.START_DATE + " LIKE '"
                        + strsearch[i] + "'");

                // categories
            } else if (strfliter[i].equalsIgnoreCase("categories")) {
                select.clear();

                // Category names are first resolved to group ids. The term then becomes one
                // membership clause per matching group; a name that matches no group leaves select
                // empty, so the term contributes no ids.
                String categories[] = new String[]{Groups._ID, Groups.TITLE};
                String sel = Groups.TITLE + " LIKE '" + strsearch[i] + "'";
                Cursor tcategories = mCtx.getContentResolver().query(
                        Groups.CONTENT_URI, categories,
                        sel, null, Groups._ID);
                if (tcategories.getCount() != 0) {
                    tcategories.moveToFirst();
                    do {
                        if (tcategories.getString(1) != null) {
                            select.add(Data.MIMETYPE + " = '"
                                    + GroupMembership.CONTENT_ITEM_TYPE
                                    + "' AND " + GroupMembership.GROUP_ROW_ID
                                    + " LIKE '" + tcategories.getString(0)
                                    + "'");
                        }
                    } while (tcategories.moveToNext());
                }
                tcategories.close();

            } else {
                // An unrecognized field ends an AND search with false, which leads FineContact to
                // send the reason-only reply.
                if (m_strFineManner.equalsIgnoreCase("AND")) {
                    Log.d(LOG_TAG, "search filter condition error!!");
                    return false;
                }
            }

            // Each clause is queried separately and the raw ids are pooled. A single-term search
            // collects into temp directly. A multi-term search goes through termIds so repeated
            // ids can be collapsed per term first.
            for (int idx = 0; idx < select.size(); idx++) {
                DebugLog(DebugFuntion, "select -> " + select.get(idx));
                DebugLog(DebugFuntion, "uri -> " + uri + " sortOrder -> " + strsort);
                DebugLog(DebugFuntion, " select.get(idx) -> " + select.get(idx));
                Cursor contactFine = mCtx.getContentResolver().query(uri, from, select.get(idx), null, strsort);

                // A null cursor ends the whole search with false; the cursors of earlier clauses
                // were already closed in their own iterations.
                if (contactFine == null) {
                    return false;
                }

                DebugLog(DebugFuntion, "contactFine -> " + contactFine.getCount());
                DebugLog(DebugFuntion, "strfilter -> " + strfliter.length);

                if (contactFine.moveToFirst()) {
                    do {
                        DebugLog(DebugFuntion, "m_nResultCnt -> " + m_nResultCnt);
                        DebugLog(DebugFuntion, "contactFine.getString(0) -> " + contactFine.getString(0) + ", contactFine.getString(1) -> " + contactFine.getString(1));
                        DebugLog(DebugFuntion, "strfilter.length -> " + strfliter.length);
                        if (strfliter.length <= 1) {
                            temp.add(contactFine.getString(0));
                        } else if (strfliter.length > 1) {
                            termIds.add(contactFine.getString(0));
                        }
                    } while (contactFine.moveToNext());
                }

                if (contactFine != null) {
                    contactFine.close();
                }
            }

            // Collapses ids repeated across this term's clauses before they join temp. For AND,
            // the number of times an id appears in temp should then follow how many terms it
            // matched, not how many columns.
            alreadyListed = false;
            for (int a = 0; a < termIds.size(); a++) {
                alreadyListed = false;
                for (int b = 0; b < uniqueTermIds.size(); b++) {
                    if (a != b) {
                        if (termIds.get(a).equals(uniqueTermIds.get(b))) {
                            alreadyListed = true;
                        }
                    }
                }
                if (!alreadyListed) {
                    uniqueTermIds.add(termIds.get(a)); // check!!.(중복된 RawID 제거!!)
                }
            }

            for (int a = 0; a < uniqueTermIds.size(); a++) {
                temp.add(uniqueTermIds.get(a));
            }

            // The per-term lists are emptied before the next term.
            termIds.clear();
            uniqueTermIds.clear();
        }

        // Single term: each distinct id in temp is kept, in the order first seen, which follows
        // the query order of its clauses. For example, temp [7, 3, 7] gives the matches [7, 3].
        if (strfliter.length <= 1) {
            int count = 0;
            alreadyListed = false;

            for (int a = 0; a < temp.size(); a++) {
                for (int b = 0; b < temp.size(); b++) {
                    if (temp.get(a).toString().equals(temp.get(b).toString())) {
                        count++;
                    }
                }
                if (count > 0) {
                    for (int c = 0; c < m_strMatchID.size(); c++) {
                        if (temp.get(a).toString().equals(m_strMatchID.get(c).toString())) {
                            alreadyListed = true;
                            break;
                        } else {
                            alreadyListed = false;
                        }
                    }
                    if (!alreadyListed) {
                        m_strMatchID.add(temp.get(a));
                    }
                    count = 0;
                }
            }

            DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());
            // Right after an append, the new contact may not be in m_hmConList yet. With no match,
            // and no rebuild running, the cache is rebuilt in the background and the search is repeated with
            // m_strTempFilter and m_strTempName. Returning true stops FineContact from sending a
            // reason-only reply meanwhile.
            if (m_strMatchID.size() == 0 && m_nContactState == CONTACT_NEW_STATE && m_Task == null) {
                getFine(m_strTempFilter, m_strTempName);
                return true;
            }

            // Renders the matches in order, stopping at the limit, and sets the flag on the call
            // that should send. With limit 2 and matches [7, 3, 9], 7 is rendered, 3 is rendered
            // and the two are sent as one array, and the loop breaks at index 2. With limit -1 the
            // flag is set only on the last match; with limit 0 nothing is rendered and false is
            // returned.
            boolean getlist = false;
            for (int idx = 0; idx < m_strMatchID.size(); idx++) {
                m_strFine = m_strMatchID.get(idx);
                if (m_nResultCnt != -1) {
                    if (m_nResultCnt == idx) {
                        break;
                    }
                    if (m_nResultCnt - 1 == idx || idx == m_strMatchID.size() - 1) {
                        m_bContactFine = true;
                    }
                } else {
                    if (idx == m_strMatchID.size() - 1) {
                        m_bContactFine = true;
                    } else {
                        m_bContactFine = false;
                    }
                }
                m_strFine = m_strMatchID.get(idx);
                m_nFine = Integer.valueOf(m_strFine);
                getlist = getList(m_nFine);
            }

            m_strMatchID.clear();
            temp.clear();

            // getlist holds the result of the last getList call. false, for example when there
            // were no matches, makes FineContact send the reason-only reply.
            if (getlist) {
                return true;
            } else {
                return false;
            }
        } else {
            DebugLog(DebugFuntion, "Check ID !!!!");
            if (strfliter.length > 1) {
                // OR mode, reached only from an all: query: every distinct id found under any
                // field is a match, deduplicated the same way as for a single term.
                if (m_strFineManner.equals("OR")) {
                    Log.e(LOG_TAG, "OR");
                    DebugLog(DebugFuntion, "temp.size() -> " + temp.size());
                    int count = 0;
                    alreadyListed = false;
                    for (int a = 0; a < temp.size(); a++) {
                        for (int b = 0; b < temp.size(); b++) {
                            if (temp.get(a).toString().equals(temp.get(b).toString())) {
                                count++;
                            }
                        }
                        if (count > 0) {
                            for (int i = 0; i < m_strMatchID.size(); i++) {
                                if (temp.get(a).toString().equals(m_strMatchID.get(i).toString())) {
                                    alreadyListed = true;
                                    break;
                                } else {
                                    alreadyListed = false;
                                }
                            }
                            if (!alreadyListed) {
                                m_strMatchID.add(temp.get(a));
                            }
                            count = 0;
                        }
                    }

                    DebugLog(DebugFuntion, "Size -> " + m_strMatchID.size());
                    boolean getlist = false;
                    // Same limit rule: the last match, or the match at index limit - 1, sets the
                    // flag, and index limit stops the loop before rendering.
                    for (int a = 0; a < m_strMatchID.size(); a++) {
                        m_strFine = m_strMatchID.get(a);


                        if (a == m_strMatchID.size() - 1) {
                            m_bContactFine = true;
                        }
                        if (a == m_nResultCnt - 1) {
                            m_bContactFine = true;
                        }
                        if (a == m_nResultCnt) {
                            break;
                        }
                        getlist = getList(Integer.valueOf(m_strMatchID.get(a)));
                    }

                    m_strMatchID.clear();
                    temp.clear();

                    if (getlist) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (m_strFineManner.equals("AND")) {
                    DebugLog(DebugFuntion, "temp.size() -> " + temp.size());
                    String[] raw_id = new String[temp.size()];
                    for (int i = 0; i < raw_id.length; i++) {
                        raw_id[i] = temp.get(i);
                    }
                    if (contactIDCheck(raw_id)) {
                        boolean getlist = false;

                        // Same limit rule as for a single term.
                        for (int i = 0; i < m_strMatchID.size(); i++) {
                            m_strFine = m_strMatchID.get(i);
                            m_nFine = Integer.valueOf(m_strFine);
                            DebugLog(DebugFuntion, "m_nFine -> " + m_nFine);
                            DebugLog(DebugFuntion, "m_strMatchID.size() -> " + m_strMatchID.size());
                            if (m_nResultCnt != -1) {
                                if (m_nResultCnt == i) {
                                    break;
                                }
                                if (m_nResultCnt - 1 == i || i == m_strMatchID.size() - 1) {
                                    m_bContactFine = true;
                                }
                            } else {
                                if (i == m_strMatchID.size() - 1) {
                                    m_bContactFine = true;
                                } else {
                                    m_bContactFine = false;
                                }
                            }
                            getlist = getList(m_nFine);
                        }
                        m_strMatchID.clear();
                        temp.clear();

                        if (getlist) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Adds to m_strMatchID each id that occurs m_nMatchidCount times in raw_id, in the order first
     * reached, skipping ids already listed. For position a, count starts at 1 for raw_id[a] itself
     * and is compared with the term total minus one each time another equal position is found.
     * With two terms and raw_id [5, 9, 5], a=0 finds 5 at b=2 with count 1, so 5 is added; 9 has
     * no partner; a=2 finds 5 again, but it is already listed. Result: [5]. Returns true in every
     * case, so an empty list is what signals no match.
     */
    private boolean contactIDCheck(String[] raw_id) {
        for (int a = 0; a < raw_id.length; a++) {
            int count = 1;
            for (int b = 0; b < raw_id.length; b++) {
                if (a != b) {
                    if (raw_id[a].equals(raw_id[b])) {
                        DebugLog(DebugFuntion, "count -> " + count);
                        DebugLog(DebugFuntion, "raw_id[" + a + "] -> " + raw_id[a] + " == raw_id[" + b + "] -> " + raw_id[b]);
                        if (count == m_nMatchidCount - 1) {
                            DebugLog(DebugFuntion, "count == m_nMatchidCount-1 TRUE!!!!");
                            if (m_strMatchID.size() != 0) {
                                DebugLog(DebugFuntion, "TRUE!!!");
                                boolean Contactstate = false;
                                for (int i = 0; i < m_strMatchID.size(); i++) {
                                    DebugLog(DebugFuntion, "m_strMatchID.get(" + i + ") -> " + m_strMatchID.get(i));
                                    if (raw_id[a].equals(m_strMatchID.get(i))) {
                                        DebugLog(DebugFuntion, "STATE -> TRUE!!!");
                                        Contactstate = true;
                                    }
                                }

                                if (!Contactstate) {
                                    DebugLog(DebugFuntion, "raw_id[" + a + "] -> " + raw_id[a]);
                                    m_strMatchID.add(raw_id[a]);
                                }

                            } else {
                                DebugLog(DebugFuntion, "FALSE!!!");
                                m_strMatchID.add(raw_id[a]);
                            }
                            count = 1;
                        }
                        count++;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the cache and then repeats a one-term search. A Timer polls every 500 ms; once
     * m_Task is free, it creates and claims a task whose background step clears m_hmConList, runs
     * dbOpen and then runs the array getFine. Returns true at once, before any of this happens, so
     * the caller treats the search as handled.
     */
    public boolean getFine(final String filter, final String search) {
        final String[] _filter;
        final String[] _search;
        _filter = new String[1];
        _search = new String[1];
        _filter[0] = filter;
        _search[0] = search;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_Task == null) {
                    // If another thread claims m_Task between the null check and claimTask, this
                    // task is dropped and the timer tries again on its next tick.
                    final AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... param0) {
                            // The timer is stopped only once the task actually runs; ticks before
                            // that see m_Task set and do nothing.
                            if (timer != null) {
                                timer.cancel();
                            }
                            m_hmConList.clear();
                            dbOpen();
                            // This inner search runs while m_Task still holds this task, so the
                            // empty-result check in the array getFine sees m_Task set and does not
                            // start another rebuild.
                            getFine(_filter, _search);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            Log.e("Contact", "Async Task Success!!!");

                            Log.d(LOG_TAG, "5. getObjectId(): " + getObjectId());

                            // Releases the lock on the main thread so that the waiting polling
                            // timers can proceed.
                            m_Task = null;
                        }

                        @Override
                        protected void onCancelled() {
                            Log.e("Contact", "Async Task onCancelled!!!");
                            m_Task = null;
                        }
                    };
                    if (claimTask(task)) {
                        task.execute();
                    }
                }
            }
        }, 0, 500);
        return true;
    }

    /**
     * Appends one cached contact to the pending reply and, when m_bContactFine is set, sends the
     * reply. The entry is {"reason":"N", "contacts":<cached object>}, with a "photos" array added
     * when the contact has photo rows; photos are not cached and are read fresh on each call.
     * Returns false only when m_strFine equals m_strTmpUniqueid and no send was due. An id missing
     * from the cache renders nothing but still returns true.
     */
    public boolean getList(int ContactID) {
        StringBuilder m_strJSAContactBuilder = new StringBuilder();
        boolean getlist = false;
        if (m_strFine.equals(m_strTmpUniqueid)) {
            getlist = false;
        } else {
            m_strTmpUniqueid = m_strFine;
            if (m_hmConList.get(String.valueOf(ContactID)) != null) {

                // Every photo row in Data is fetched and scanned for this one id, since the
                // selection does not filter by contact.
                contacts_Photo = mCtx.getContentResolver().query(Data.CONTENT_URI, strPhotos,
                        Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                // Here the reason is a quoted string such as "1", whereas the reason-only reply in
                // FineContact carries a number.
                m_strJSAContactBuilder.append("{\"reason\":\"" + m_nContactState + "\", \"contacts\":" + m_hmConList.get(String.valueOf(ContactID)));
                if (contacts_Photo.getCount() != 0) {
                    m_strJSPhoto.append("[");
                    boolean photos = false;
                    contacts_Photo.moveToFirst();
                    do {
                        if (contacts_Photo.getString(0).equals(m_strFine)) {
                            photos = getPhoto();
                        }
                    } while (contacts_Photo.moveToNext());
                    // The cached object's closing brace is removed, the photos array is added, and
                    // two braces close the contact and the wrapper. For example, {"reason":"1",
                    // "contacts":{"uniqueid":"7"} with one photo becomes {"reason":"1",
                    // "contacts":{"uniqueid":"7","photos":[{"imagedata":"..."}]}}.
                    if (photos) {
                        String str = m_strJSAContactBuilder.substring(0,
                                m_strJSAContactBuilder.length() - 1);
                        m_strJSAContactBuilder.delete(0,
                                m_strJSAContactBuilder.length());
                        m_strJSAContactBuilder.append(str);
                        if (m_strJSPhoto.toString().equals("[")) {
                            m_strJSAContactBuilder
                                    .append(",\"photos\":\"\"}}");
                        } else {
                            String str2 = m_strJSPhoto.substring(0,
                                    m_strJSPhoto.length() - 1);
                            m_strJSPhoto.delete(0, m_strJSPhoto.length());
                            m_strJSPhoto.append(str2 + "]");
                            m_strJSAContactBuilder.append(",\"photos\":"
                                    + m_strJSPhoto + "}}");
                        }

                    } else {
                        // No photo for this contact, so one brace closes the wrapper.
                        m_strJSAContactBuilder.append("}");
                    }
                } else {
                    m_strJSAContactBuilder.append("}");
                }
                JSONObject object;
                // Java chars take two bytes, so twice the reply length approximates the size of
                // the reply built so far. If free heap is at or below that, the pending reply is
                // dropped and error 9001 is sent instead. true is returned, so the search does not
                // also send a no-result reply.
                if (Runtime.getRuntime().freeMemory() <= (m_strJSAContact
                        .length() * 2)) {
                    object = new JSONObject();

                    try {
                        object.put("errorcode", "9001");
                        object.put("errormsg", "database error");

                        getApplication().sendDeviceEvent(m_strId, "_onerror", object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    m_strTmpUniqueid = "";
                    m_bContactFine = false;
                    m_strJSAContact.delete(0, m_strJSAContact.length());
                    contacts_Photo.close();
                    return true;
                }

                // Entries are separated by ", ", which is two characters, and that is why the send
                // step trims two.
                m_strJSAContact.append(m_strJSAContactBuilder + ", ");
                m_strJSPhoto.delete(0, m_strJSPhoto.length());

                contacts_Photo.close();
            }
            getlist = true;
        }

        if (m_bContactFine) {
            Log.e("Contact", "len -> " + m_strJSAContact.length());
            // For example, "{A}, {B}, " becomes [{A}, {B}]. If nothing was appended, the event
            // carries an empty string.
            if (m_strJSAContact.length() > 0) {
                String str = "["
                        + m_strJSAContact.substring(0,
                        m_strJSAContact.length() - 2);
                m_strJSAContact.delete(0, m_strJSAContact.length());
                m_strJSAContact.append(str + "]");
            }
            getApplication().sendDeviceEvent(m_strId, "_onsuccess", m_strJSAContact.toString());
            m_strTmpUniqueid = "";
            m_bContactFine = false;
            m_strJSAContact.delete(0, m_strJSAContact.length());
            getlist = true;
        }
        return getlist;
    }

    /**
     * Opens the contact object with its id; every later section relies on this opening brace.
     */
    private void getUniqueId() {
        if (m_strFine != null) {
            m_strJSContact.append("{\"uniqueid\":\"" + m_strFine + "\",");
        }
    }

    /**
     * Adds "phonenumbers" as an array of {"value","label","type"} objects. Phone types are
     * translated to this plugin's codes, which the other builders share where the meaning
     * overlaps: custom 0, home 4, mobile 6, other 7, work 10. A type without a mapping is passed
     * through as its Android number, and a missing type becomes 7. If the cursor has rows but none
     * for this contact, the key is written as an empty string rather than an empty array; with no
     * phone rows at all, the key is left out.
     */
    private void getPhoneNumber() {
        if (contacts_Phone.getCount() != 0) {
            m_strJSPhone.append("[");
            contacts_Phone.moveToFirst();
            do {
                if (contacts_Phone.getString(0).equals(m_strFine)) {
                    StringBuilder m_strJSPhones = new StringBuilder();
                    String typeint = "7";
                    String type = contacts_Phone.getString(2);
                    if (type != null) {
                        switch (Integer.valueOf(type)) {
                            case Phone.TYPE_CUSTOM: // 사용자 정의
                                typeint = "0";
                                break;
                            case Phone.TYPE_HOME: // 집
                                typeint = "4";
                                break;
                            case Phone.TYPE_MOBILE: // 핸드폰
                                typeint = "6";
                                break;
                            case Phone.TYPE_WORK: // 직장
                                typeint = "10";
                                break;
                            case Phone.TYPE_FAX_WORK: // 회사 팩스
                                typeint = "3";
                                break;
                            case Phone.TYPE_FAX_HOME: // 집 팩스
                                typeint = "2";
                                break;
                            case Phone.TYPE_PAGER: // 호출기
                                typeint = "9";
                                break;
                            case Phone.TYPE_OTHER: // 기타
                                typeint = "7";
                                break;
                            case Phone.TYPE_CALLBACK: // 수신번호
                                typeint = "1";
                                break;
                            default:
                                // unmapped types are passed through as their raw value
                                typeint = type;
                                break;
                        }
                    } else {
                        Log.d("Contact", "\uae30\ud0c0\uc804\ud654\ubc88\ud638");
                        typeint = "7";
                    }

                    // A null number or label becomes an empty string, so each entry keeps all
                    // three keys.
                    if (contacts_Phone.getString(1) != null) {
                        m_strJSPhones.append("{\"value\":\""
                                + escapeJson(contacts_Phone.getString(1)) + "\",");

                    } else {
                        m_strJSPhones.append("{\"value\":\"\",");
                    }

                    if (contacts_Phone.getString(3) != null) {
                        m_strJSPhones.append("\"label\":\""
                                + escapeJson(contacts_Phone.getString(3)) + "\",");

                    } else {
                        m_strJSPhones.append("\"label\":\"\",");
                    }

                    m_strJSPhones.append("\"type\":\"" + typeint + "\"},");
                    m_strJSPhone.append(m_strJSPhones);
                }
            } while (contacts_Phone.moveToNext());
            // Closes the array, turning [{..},{..}, into [{..},{..}].
            if (m_strJSPhone.length() > 0) {
                if (m_strJSPhone.toString().equals("[")) {
                    m_strJSContact.append("\"phonenumbers\":\"\",");
                } else {
                    String str = m_strJSPhone.substring(0,
                            m_strJSPhone.length() - 1);
                    m_strJSPhone.delete(0, m_strJSPhone.length());
                    m_strJSPhone.append(str + "]");
                    m_strJSContact.append("\"phonenumbers\":" + m_strJSPhone + ",");
                }
            }
        }
    }

    /**
     * Adds "contactname" as one object with displayname, familyname, givenname, middlename, prefix
     * and suffix, in projection order. Columns 1 to 6 map to field[idx - 1], and suffix, being
     * last, gets no trailing comma. A contact without a name row still gets "contactname":{}.
     */
    private void getName() {
        if (contacts_Name.getCount() != 0) {
            m_strJSName.append("{");
            contacts_Name.moveToFirst();
            do {
                if (contacts_Name.getString(0).equals(m_strFine)) {
                    int columnCount = contacts_Name.getColumnCount();
                    String[] field = {"displayname", "familyname", "givenname", "middlename", "prefix", "suffix"};
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Name.getString(idx) == null) {
                            if (idx == 6) {
                                m_strJSName.append("\"" + field[idx - 1]
                                        + "\":\"\"");
                            } else {
                                m_strJSName.append("\"" + field[idx - 1]
                                        + "\":\"\",");
                            }
                        } else {
                            if (idx == 6) {
                                m_strJSName.append("\"" + field[idx - 1]
                                        + "\":\"" + escapeJson(contacts_Name.getString(idx))
                                        + "\"");
                            } else {
                                m_strJSName.append("\"" + field[idx - 1]
                                        + "\":\"" + escapeJson(contacts_Name.getString(idx))
                                        + "\",");
                            }
                        }
                    }

                }
            } while (contacts_Name.moveToNext());
            if (m_strJSName.length() > 0) {
                m_strJSName.append("}");
                m_strJSContact.append("\"contactname\":" + m_strJSName + ",");
            }
        }
    }

    /**
     * Adds "nickname" as a plain string; several nickname rows are joined with no separator. The
     * key is left out when the contact has none.
     */
    private void getNickName() {
        if (contacts_Nickname.getCount() != 0) {
            contacts_Nickname.moveToFirst();
            do {
                if (contacts_Nickname.getString(0).equals(m_strFine)) {
                    m_strJSNickname.append(escapeJson(contacts_Nickname.getString(1)));
                }
            } while (contacts_Nickname.moveToNext());
            if (m_strJSNickname.length() > 0) {
                m_strJSContact.append("\"nickname\":\"" + m_strJSNickname + "\",");
            }
        }
    }

    /**
     * Adds "ims" entries with value, type, protocoltype, protocollabel and label. The type
     * column's value is not used: every stored type is written as 7. Protocols map to 1 through 8
     * from AIM to Jabber, with ICQ keeping the initial 7, custom giving 0 and anything else an
     * empty string. Only the label column is written without a trailing comma, so label has to
     * stay last.
     */
    private void getIms() {
        if (contacts_Ims.getCount() != 0) {
            m_strJSIms.append("[");
            contacts_Ims.moveToFirst();
            do {
                if (contacts_Ims.getString(0).equals(m_strFine)) {
                    StringBuilder m_strJSImss = new StringBuilder();
                    int columnCount = contacts_Ims.getColumnCount();
                    String[] field = {"value", "type", "protocoltype",
                            "protocollabel", "label"};
                    m_strJSImss.append("{");
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Ims.getString(idx) == null) {
                            if (idx == 5) {
                                m_strJSImss.append("\"" + field[idx - 1]
                                        + "\":\"\"");
                            } else {
                                m_strJSImss.append("\"" + field[idx - 1]
                                        + "\":\"\",");
                            }
                        } else {
                            if (idx == 5) {
                                m_strJSImss.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Ims.getString(idx)) + "\"");
                            } else {
                                if (idx == 2) {
                                    m_strJSImss.append("\"" + field[idx - 1] + "\":\"" + "7" + "\",");
                                } else if (idx == 3) {
                                    String protocoltype = "7";
                                    String protocollabel = "";
                                    switch (Integer.valueOf(contacts_Ims.getString(idx))) {
                                        case Im.PROTOCOL_CUSTOM:
                                            protocoltype = "0";
                                            protocollabel = escapeJson(contacts_Ims.getString(4));
                                            break;
                                        case Im.PROTOCOL_AIM:
                                            protocoltype = "1";
                                            break;
                                        case Im.PROTOCOL_MSN:
                                            protocoltype = "2";
                                            break;
                                        case Im.PROTOCOL_YAHOO:
                                            protocoltype = "3";
                                            break;
                                        case Im.PROTOCOL_SKYPE:
                                            protocoltype = "4";
                                            break;
                                        case Im.PROTOCOL_QQ:
                                            protocoltype = "5";
                                            break;
                                        case Im.PROTOCOL_GOOGLE_TALK:
                                            protocoltype = "6";
                                            break;
                                        case Im.PROTOCOL_ICQ:
                                            break;
                                        case Im.PROTOCOL_JABBER:
                                            protocoltype = "8";
                                            break;
                                        default:
                                            protocoltype = "";
                                            break;
                                    }
                                    m_strJSImss.append("\"" + field[idx - 1] + "\":\"" + protocoltype + "\",");
                                    // a custom protocol also fills the protocollabel column
                                    if (protocollabel != null && !protocollabel.equals("")) {
                                        m_strJSImss.append("\"" + field[idx] + "\":\"" + protocollabel + "\",");
                                        // The custom label has already been written, so the loop
                                        // skips the custom-protocol column instead of writing it
                                        // again.
                                        idx++;
                                    }
                                } else {
                                    m_strJSImss.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Ims.getString(idx)) + "\",");
                                }
                            }
                        }
                    }
                    m_strJSImss.append("},");
                    m_strJSIms.append(m_strJSImss);
                }
            } while (contacts_Ims.moveToNext());
            if (m_strJSIms.length() > 0) {
                if (m_strJSIms.toString().equals("[")) {
                    m_strJSContact.append("\"ims\":\"\",");
                } else {
                    String str = m_strJSIms.substring(0,
                            m_strJSIms.length() - 1);
                    m_strJSIms.delete(0, m_strJSIms.length());
                    m_strJSIms.append(str + "]");
                    m_strJSContact.append("\"ims\":" + m_strJSIms + ",");
                }
            }
        }
    }

    /**
     * Adds "organizations" with company, department, title, type and label. Type codes are other
     * 7, work 10 and custom 0; any other stored type is written as an empty string.
     */
    private void getOrgan() {
        if (contacts_Organ.getCount() != 0) {
            m_strJSOrgan.append("[");
            contacts_Organ.moveToFirst();
            do {
                if (contacts_Organ.getString(0).equals(m_strFine)) {
                    int columnCount = contacts_Organ.getColumnCount();
                    String[] field = {"company", "department", "title", "type", "label"};
                    StringBuilder m_strJSOrgans = new StringBuilder();
                    String organtype = "";

                    m_strJSOrgans.append("{");
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Organ.getString(idx) == null) {
                            if (idx == 5) {
                                m_strJSOrgans.append("\"" + field[idx - 1]
                                        + "\":\"\"");
                            } else {
                                m_strJSOrgans.append("\"" + field[idx - 1]
                                        + "\":\"\",");
                            }
                        } else {
                            if (idx == 5) {
                                m_strJSOrgans.append("\"" + field[idx - 1]
                                        + "\":\"" + escapeJson(contacts_Organ.getString(idx))
                                        + "\"");
                            } else {
                                if (idx == 4) {
                                    if (contacts_Organ.getString(idx) != null) {
                                        switch (Integer.valueOf(contacts_Organ
                                                .getString(idx))) {
                                            case Organization.TYPE_OTHER:
                                                organtype = "7";
                                                break;
                                            case Organization.TYPE_WORK:
                                                organtype = "10";
                                                break;
                                            case Organization.TYPE_CUSTOM:
                                                organtype = "0";
                                                break;

                                        }
                                        m_strJSOrgans.append("\"" + field[idx - 1] + "\":\"" + organtype + "\",");
                                    }
                                } else {
                                    m_strJSOrgans.append("\"" + field[idx - 1]
                                            + "\":\""
                                            + escapeJson(contacts_Organ.getString(idx))
                                            + "\",");
                                }
                            }
                        }
                    }
                    m_strJSOrgans.append("},");
                    m_strJSOrgan.append(m_strJSOrgans);
                }
            } while (contacts_Organ.moveToNext());
            if (m_strJSOrgan.length() > 0) {
                if (m_strJSOrgan.toString().equals("[")) {
                    m_strJSContact.append("\"organizations\":\"\",");
                } else {
                    String str = m_strJSOrgan
                            .substring(0, m_strJSOrgan.length() - 1);
                    m_strJSOrgan.delete(0, m_strJSOrgan.length());
                    m_strJSOrgan.append(str + "]");
                    m_strJSContact.append("\"organizations\":" + m_strJSOrgan
                            + ",");
                }
            }
        }
    }

    /**
     * Adds "note" as a single string; the key is left out when the contact has no note text.
     */
    private void getNote() {
        if (contacts_Note.getCount() != 0) {
            contacts_Note.moveToFirst();
            do {
                if (contacts_Note.getString(0).equals(m_strFine)) {
                    String notes = (contacts_Note.getString(1));
                    if (notes != null) {
                        notes = notes.replace("/r/n", "/n");
                        // encodeString runs first and turns CR and LF into &#13; and &#10;, so the
                        // note arrives as one line. escapeJson then escapes quotes and
                        // backslashes. Text from several note rows is concatenated.
                        notes = escapeJson(encodeString(notes));
                        m_strJSNote.append(notes);
                    }
                }
            } while (contacts_Note.moveToNext());
            if (m_strJSNote.length() > 0) {
                m_strJSContact.append("\"note\":\"" + m_strJSNote + "\",");
            }
        }
    }

    /**
     * Adds "urls" with value, type and label. The stored website type is not translated, and every
     * entry reports type 12.
     */
    private void getWeb() {
        if (contacts_Web.getCount() != 0) {
            m_strJSWeb.append("[");
            contacts_Web.moveToFirst();
            do {
                if (contacts_Web.getString(0).equals(m_strFine)) {
                    StringBuilder m_strJSWebs = new StringBuilder();
                    int columnCount = contacts_Web.getColumnCount();
                    String[] field = {"value", "type", "label"};
                    m_strJSWebs.append("{");
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Web.getString(idx) == null) {
                            if (idx == 3) {
                                m_strJSWebs.append("\"" + field[idx - 1]
                                        + "\":\"\"");
                            } else {
                                m_strJSWebs.append("\"" + field[idx - 1]
                                        + "\":\"\",");
                            }
                        } else {
                            if (idx == 3) {
                                m_strJSWebs.append("\"" + field[idx - 1]
                                        + "\":\"" + escapeJson(contacts_Web.getString(idx))
                                        + "\"");
                            } else {
                                if (idx == 2) {
                                    m_strJSWebs.append("\"" + field[idx - 1]
                                            + "\":\"" + "12"
                                            + "\",");
                                } else {
                                    m_strJSWebs.append("\"" + field[idx - 1]
                                            + "\":\""
                                            + escapeJson(contacts_Web.getString(idx)) + "\",");
                                }
                            }
                        }
                    }
                    m_strJSWebs.append("},");
                    m_strJSWeb.append(m_strJSWebs);
                }
            } while (contacts_Web.moveToNext());
            if (m_strJSWeb.length() > 0) {
                if (m_strJSWeb.toString().equals("[")) {
                    m_strJSContact.append("\"urls\":\"\",");
                } else {
                    String str = m_strJSWeb
                            .substring(0, m_strJSWeb.length() - 1);
                    m_strJSWeb.delete(0, m_strJSWeb.length());
                    m_strJSWeb.append(str + "]");
                    m_strJSContact.append("\"urls\":" + m_strJSWeb + ",");
                }
            }
        }
    }

    /**
     * Adds "emails" with value, type and label. Types map to custom 0, home 4, mobile 6, other 7
     * and work 10; any other type gives an empty string.
     */
    private void getEmail() {
        if (contacts_Email.getCount() != 0) {
            m_strJSEmail.append("[");
            contacts_Email.moveToFirst();
            do {
                if (contacts_Email.getString(0).equals(m_strFine)) {

                    StringBuilder m_strJSEmails = new StringBuilder();
                    int columnCount = contacts_Email.getColumnCount();
                    String[] field = {"value", "type", "label"};
                    String EmailType = "";
                    m_strJSEmails.append("{");
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Email.getString(idx) == null) {
                            if (idx == 3) {
                                m_strJSEmails.append("\"" + field[idx - 1] + "\":\"\"");
                            } else {
                                m_strJSEmails.append("\"" + field[idx - 1] + "\":\"\",");
                            }
                        } else {
                            if (idx == 3) {
                                m_strJSEmails.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Email.getString(idx)) + "\"");
                            } else {
                                if (idx == 2) {
                                    switch (Integer.valueOf(contacts_Email.getString(idx))) {
                                        case Email.TYPE_CUSTOM:
                                            EmailType = "0";
                                            break;
                                        case Email.TYPE_HOME:
                                            EmailType = "4";
                                            break;
                                        case Email.TYPE_WORK:
                                            EmailType = "10";
                                            break;
                                        case Email.TYPE_OTHER:
                                            EmailType = "7";
                                            break;
                                        case Email.TYPE_MOBILE:
                                            EmailType = "6";
                                            break;

                                    }
                                    m_strJSEmails.append("\"" + field[idx - 1] + "\":\"" + EmailType + "\",");
                                } else {
                                    m_strJSEmails.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Email.getString(idx)) + "\",");
                                }
                            }
                        }
                    }
                    m_strJSEmails.append("},");
                    m_strJSEmail.append(m_strJSEmails);

                }
            } while (contacts_Email.moveToNext());
            if (m_strJSEmail.length() > 0) {
                if (m_strJSEmail.toString().equals("[")) {
                    m_strJSContact.append("\"emails\":\"\",");
                } else {
                    String str = m_strJSEmail.substring(0, m_strJSEmail.length() - 1);
                    m_strJSEmail.delete(0, m_strJSEmail.length());
                    m_strJSEmail.append(str + "]");
                    m_strJSContact.append("\"emails\":" + m_strJSEmail + ",");
                }
            }
        }
    }

    /**
     * Adds "addresses" with street, city, region, postcode, country, type and label. Street is the
     * only field passed through encodeString as well as escapeJson, so a multi-line street arrives
     * as one line with &#10; entities. Types map to custom 0, home 4, other 7 and work 10; others
     * give an empty string.
     */
    private void getAddress() {
        if (contacts_Address.getCount() != 0) {
            m_strJSAddress.append("[");
            contacts_Address.moveToFirst();
            do {
                if (contacts_Address.getString(0).equals(m_strFine)) {
                    StringBuilder m_strJSAddresses = new StringBuilder();
                    int columnCount = contacts_Address.getColumnCount();
                    String[] field = {"street", "city", "region", "postcode",
                            "country", "type", "label"};
                    String addresstype = "";
                    String fieldvalue = "";

                    m_strJSAddresses.append("{");
                    for (int idx = 1; idx < columnCount - 1; idx++) {
                        if (contacts_Address.getString(idx) == null) {
                            if (idx == 7) {
                                m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"\"");
                            } else {
                                m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"\",");
                            }
                        } else {
                            if (idx == 7) {
                                m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Address.getString(idx)) + "\"");
                            } else {
                                if (idx == 6) {
                                    switch (Integer.valueOf(contacts_Address.getString(idx))) {
                                        case StructuredPostal.TYPE_CUSTOM:
                                            addresstype = "0";
                                            break;
                                        case StructuredPostal.TYPE_HOME:
                                            addresstype = "4";
                                            break;
                                        case StructuredPostal.TYPE_WORK:
                                            addresstype = "10";
                                            break;
                                        case StructuredPostal.TYPE_OTHER:
                                            addresstype = "7";
                                            break;
                                    }
                                    m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"" + addresstype + "\",");
                                } else if (idx == 1) {
                                    if (contacts_Address.getString(idx) != null) {
                                        fieldvalue = escapeJson(encodeString(contacts_Address.getString(idx)));
                                    }
                                    m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"" + fieldvalue + "\",");
                                } else {
                                    m_strJSAddresses.append("\"" + field[idx - 1] + "\":\"" + escapeJson(contacts_Address.getString(idx)) + "\",");
                                }
                            }
                        }
                    }
                    m_strJSAddresses.append("},");
                    m_strJSAddress.append(m_strJSAddresses);
                }
            } while (contacts_Address.moveToNext());
            if (m_strJSAddress.length() > 0) {
                if (m_strJSAddress.toString().equals("[")) {
                    m_strJSContact.append("\"addresses\":\"\",");
                } else {
                    String str = m_strJSAddress.substring(0, m_strJSAddress.length() - 1);
                    m_strJSAddress.delete(0, m_strJSAddress.length());
                    m_strJSAddress.append(str + "]");
                    m_strJSContact.append("\"addresses\":" + m_strJSAddress + ",");
                }
            }
        }
    }

    /**
     * Adds "birthday" as the stored start-date text, such as 1990-01-15; the key is left out when
     * the contact has no birthday row.
     */
    private void getBirthday() {
        if (contacts_Birthday.getCount() != 0) {
            contacts_Birthday.moveToFirst();
            do {
                if (contacts_Birthday.getString(0).equals(m_strFine)) {
                    if (contacts_Birthday.getString(1) == null) {
                        m_strJSBirthday.append("\"\"");
                    } else {
                        m_strJSBirthday.append(escapeJson(contacts_Birthday.getString(1)));
                    }
                }
            } while (contacts_Birthday.moveToNext());
            if (m_strJSBirthday.length() > 0) {
                m_strJSContact
                        .append("\"birthday\":\"" + m_strJSBirthday + "\",");
            }
        }
    }

    /**
     * Appends {"imagedata":"<base64>"}, for the photo row the cursor is on, if that row belongs to
     * m_strFine. A null blob or a failed encode gives an empty imagedata string rather than
     * skipping the entry.
     */
    private boolean getPhoto() {
        boolean get = false;
        if (contacts_Photo.getString(0).equals(m_strFine)) {
            String photo = "";
            if (contacts_Photo.getBlob(1) != null) {
                byte[] blob = contacts_Photo.getBlob(1);
                byte[] imageData = new byte[0];
                try {
                    imageData = TalrifenUtils.encodeBase64(blob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                photo = new String(imageData);

            }
            m_strJSPhoto.append("{\"imagedata\":\"" + photo + "\"},");
            get = true;
        }

        return get;
    }

    /**
     * Adds "categories" as entries of the form {"type":"0","value":"","label":<group title>}, one
     * per group that has this contact as a member. It does nothing in the initial state, so
     * contacts cached by the startup build have no categories key. For every group it queries and
     * scans all membership rows, so the cost grows with groups times memberships for every contact
     * rendered.
     */
    private void getCategories() {
        if (m_nContactState != 0) {
            if (contacts_Categories.getCount() != 0) {
                m_strJSCategorie.append("[");
                contacts_Categories.moveToFirst();
                int Categories = 0;

                do {
                    String categories_ID = contacts_Categories.getString(0);
                    Uri uricategories2 = Data.CONTENT_URI;

                    contacts_Categories2 = mCtx.getContentResolver().query(
                            uricategories2, strCategories2,
                            Data.MIMETYPE + " = '" + GroupMembership.CONTENT_ITEM_TYPE + "'", null, Groups._ID);
                    StringBuilder m_strJSCategories = new StringBuilder();
                    String[] field = {"type", "value", "label"};

                    Categories = 0;
                    m_strJSCategories.append("{");

                    if (contacts_Categories2.getCount() != 0) {
                        contacts_Categories2.moveToFirst();
                        do {
                            if (contacts_Categories2.getString(2).equals(
                                    GroupMembership.CONTENT_ITEM_TYPE)
                                    && contacts_Categories2.getString(1).equals(
                                    m_strFine)
                                    && contacts_Categories2.getString(0).equals(
                                    categories_ID)) {
                                DebugLog(DebugFuntion, "---------------------------------------------------");
                                DebugLog(DebugFuntion, "_ID -> " + contacts_Categories.getString(0));
                                DebugLog(DebugFuntion, "TITLE -> " + contacts_Categories.getString(1));
                                DebugLog(DebugFuntion, "ROW_ID -> " + contacts_Categories2.getString(0));
                                DebugLog(DebugFuntion, "Contact_ID -> " + contacts_Categories2.getString(1));
                                DebugLog(DebugFuntion, "MIMETYPE -> " + contacts_Categories2.getString(2));
                                DebugLog(DebugFuntion, "---------------------------------------------------");
                                m_strJSCategories.append("\"" + field[0] + "\":\"" + "0" + "\",");
                                m_strJSCategories.append("\"" + field[1] + "\":\"\",");
                                m_strJSCategories.append("\"" + field[2] + "\":\"" + escapeJson(contacts_Categories.getString(1)) + "\"");

                                Categories = 1;
                            }
                        } while (contacts_Categories2.moveToNext());
                    }
                    contacts_Categories2.close();
                    // A group without this contact adds nothing; the "{" started above is
                    // discarded along with the builder.
                    if (Categories != 0) {
                        m_strJSCategories.append("},");
                        m_strJSCategorie.append(m_strJSCategories);
                    }

                } while (contacts_Categories.moveToNext());
                if (m_strJSCategorie.length() > 0) {
                    if (m_strJSCategorie.toString().equals("[")) {
                        m_strJSContact.append("\"categories\":\"\",");
                    } else {
                        String str = m_strJSCategorie.substring(0,
                                m_strJSCategorie.length() - 1);
                        m_strJSCategorie.delete(0, m_strJSCategorie.length());
                        m_strJSCategorie.append(str + "]");
                        m_strJSContact.append("\"categories\":"
                                + m_strJSCategorie + ",");
                    }
                }
            }
        }
    }

    /**
     * Replaces <, >, &, the apostrophe, CR, LF and tab with character entities and copies every
     * other character unchanged. Example: "a<b" followed by a line feed becomes "a&lt;b&#10;".
     */
    private static String encodeString(String str) {
        StringBuffer sb = new StringBuffer();
        char[] chr = str.toCharArray();
        for (int idx = 0; idx < chr.length; ++idx) {
            char c = chr[idx];
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '\'') {
                sb.append("&apos;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == 13) {// cr
                sb.append("&#13;");
            } else if (c == 10) {// lf
                sb.append("&#10;");
            } else if (c == 9) { // tab
                sb.append("&#9;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();

    }

    /**
     * JSONObject.quote returns the text wrapped in quotes, with characters such as " and \
     * escaped. The outer quotes are dropped so callers can place the result inside their own. For
     * example, say "hi" becomes say \"hi\". Null is passed through as null.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * True unless str is empty or the literal text "undefined"; a null str throws
     * NullPointerException.
     */
    public boolean isValidParam(String str) {
        if (!str.equals("") && !str.equals("undefined"))
            return true;
        return false;
    }

    /**
     * Builds the cache once at init. It is held in m_Task while it runs, so the polling timers wait
     * for it.
     */
    class AsyncTaskForDBOpen extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("Contact", "Async Task Start.");
            // dbOpen runs here, off the main thread, because it scans every contact in the Data
            // table.
            dbOpen();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Releasing m_Task on completion or cancellation lets waiting searches and deletes
            // proceed.
            m_Task = null;
        }

        @Override
        protected void onCancelled() {
            m_Task = null;
        }
    }
}
