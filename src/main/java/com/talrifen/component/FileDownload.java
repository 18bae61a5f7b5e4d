/*
 * Downloads a URL into the public Downloads directory through the system DownloadManager, using
 * one shared instance made by createInstance and read back by getInstance. download packs the URL
 * and any headers into a JSONObject and passes it to TalrifenPermissionManager. If permissions are
 * already held, executeDownload runs at once; otherwise it runs later, when the manager calls
 * onPermissionGranted. executeDownload picks a file name, enqueues the request and stores the
 * manager, URL and returned id in fields. FileDownloadReceiver reads those fields, so each new
 * download replaces the id that its broadcasts are matched against.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

// implements TalrifenPermissionListener
public class FileDownload implements TalrifenPermissionListener
{
    private static final String LOG_TAG = "FileDownload";
    private String url = null;
    private String fileName = null;
    /**
     * Nothing in the shown code assigns or reads this list.
     */
    List<String> fileNames =  null;
    private Uri urlToDownload;
    private DownloadManager downloadManager;
    private DownloadManager.Request downloadRequest;

    private BroadcastReceiver completeReceiver = null;
    private BroadcastReceiver notificationclickReceiver = null;

    /**
     * Stays -1 until the first enqueue, then holds the id of the most recent request; both
     * receivers compare broadcast ids with it.
     */
    private long lastedId = -1;

    private Context context;
    private static FileDownload INSTANCE = null;

    private FileDownload(Context context)
    {
        this.context = context;
    }

    public void setDownloadManager(DownloadManager downloadManager)
    {
        this.downloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager()
    {
        return downloadManager;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setLastedId(long lastedId)
    {
        this.lastedId = lastedId;
    }

    public long getLastedId()
    {
        return this.lastedId;
    }

    /**
     * The first call fixes the Context. A later call with another Context still returns the
     * existing instance unchanged.
     */
    synchronized public static FileDownload createInstance(Context context)
    {
        if(INSTANCE == null)
        {
            INSTANCE = new FileDownload(context);
        }

        return INSTANCE;
    }

    /**
     * Returns null until createInstance has run; FileDownloadReceiver checks for that before doing
     * anything.
     */
    synchronized public static FileDownload getInstance()
    {
        return INSTANCE;
    }

    /**
     * If a JSON put throws, only the stack trace is printed and the partly filled object is passed
     * on anyway. A missing "strUrl" later makes executeDownload return without enqueuing anything.
     */
    public void download(String strUrl, String destPath, Map<String, String> headers)
    {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("strUrl",strUrl);
            if(headers != null && headers.size() > 0) {
                JSONObject header = new JSONObject();
                for (String key : headers.keySet()) {
                    header.put(key,headers.get(key));
                }
                jsonobj.put("headers",header);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The object is handed to the manager before the permission check, and onPermissionGranted
        // later receives a JSONObject to feed executeDownload. That is why the URL and headers
        // travel as JSON rather than as arguments.
        TalrifenPermissionManager nexacropermissionManager = TalrifenPermissionManager.getInstance();
        nexacropermissionManager.setClazz(getClass());
        nexacropermissionManager.execute(jsonobj);

        if (!nexacropermissionManager.hasPermissions()) {
            nexacropermissionManager.permissionrunUiThread();
        } else {
            executeDownload(jsonobj);
        }
    }

    /**
     * Unpacks the JSON built by download. A parse failure leaves strUrl null, and a null or empty
     * URL makes the method return without enqueuing or reporting anything.
     */
    private void executeDownload(JSONObject jsonarray) {
        String strUrl = null;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            strUrl = jsonarray.getString("strUrl");

            if(jsonarray.has("headers") == true) {
                JSONObject headerObtain = jsonarray.getJSONObject("headers");
                for (Iterator<String> iterator = headerObtain.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    String value = headerObtain.getString(key);
                    headers.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "strUrl : " + strUrl + " destPath : " + null);
        if(strUrl != null && !strUrl.isEmpty()) {
            urlToDownload = Uri.parse(strUrl);

            fileName = getFilenameFromUri(strUrl, headers);
            if(fileName == null) {
                fileName = lastPathElement(urlToDownload.getLastPathSegment());
            }
            // Both sources gave no usable name, for example a URL ending in "/" with no
            // Content-Disposition, so nothing is enqueued.
            if(fileName == null) {
                return;
            }

            Log.d(LOG_TAG, "fileName :" + fileName);

            downloadManager = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadRequest = new DownloadManager.Request(urlToDownload);

            // The same headers sent for the name lookup go on the real request, so a server that
            // needs them answers both calls alike.
            if(headers.size() > 0) {
                for(String key : headers.keySet()) {
                    downloadRequest.addRequestHeader(key, headers.get(key));
                }
            }

            //allow Notification
            downloadRequest.setDescription("File Downloader");
            downloadRequest.setTitle(fileName);
            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //No Use roming
            downloadRequest.setAllowedOverRoaming(false);

            //파일 mime타입을 구한다
            String strFileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            Log.d(LOG_TAG, " strFileExtension : "+ strFileExtension);

            if(strFileExtension.equalsIgnoreCase("jpg") || strFileExtension.equalsIgnoreCase("jpeg") || strFileExtension.equalsIgnoreCase("gif")
                    || strFileExtension.equalsIgnoreCase("png") || strFileExtension.equalsIgnoreCase("bmp"))
            {
                downloadRequest.setMimeType("image/*");
            }

            if(android.os.Build.VERSION.SDK_INT >= 11) {
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                downloadRequest.setShowRunningNotification(true);
            }

            // fileName has passed through lastPathElement, so it is a single name and the target
            // stays inside Downloads.
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            //경로를 만들어줄라고
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            // enqueue returns the id that later broadcasts carry. The directory is created just
            // before this so the destination set above exists.
            lastedId = downloadManager.enqueue(downloadRequest);

            // These three values are what FileDownloadReceiver reads through the getters. url is
            // only set here, after a successful enqueue.
            setDownloadManager(downloadManager);
            setUrl(strUrl);
            setLastedId(lastedId);
        }
    }

    /**
     * Each call builds a new receiver and overwrites the field. The receiver unregisters itself
     * only when the clicked ids include lastedId; clicks on other downloads leave it registered.
     */
    public void notificationClick_registerReceiver() {
        notificationclickReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");

                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                for(long i : ids){
                    if(i == lastedId) {
                        context.unregisterReceiver(notificationclickReceiver);
                        notificationclickReceiver = null;
                        break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // On API 33 and later the registerReceiver overload that takes a flags argument is used.
        if (Build.VERSION.SDK_INT >= 33)
        {
            context.registerReceiver(notificationclickReceiver, filter, 2);
        }
        else
        {
            context.registerReceiver(notificationclickReceiver, filter);
        }
    }

    /**
     * The field is null when no receiver was made or the click handler already unregistered it;
     * returning then avoids unregistering twice.
     */
    public void notificationClick_unregisterReceiver() {
        if (notificationclickReceiver == null) {
            return;
        }

        context.unregisterReceiver(notificationclickReceiver);
    }

    private static String URLEncoder(String url) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            URI u = new URI(url);

            if(u.getScheme() != null) {
                stringBuffer.append(u.getScheme());
                stringBuffer.append(":");
            }

            if(u.getHost() != null) {
                if(u.getScheme() != null) {
                    stringBuffer.append("//");
                }
                if(u.getUserInfo() != null) {
                    stringBuffer.append(u.getUserInfo());
                    stringBuffer.append('@');
                }
            }

            stringBuffer.append(u.getHost());

            if(u.getPort() != -1) {
                stringBuffer.append(':');
                stringBuffer.append(u.getPort());
            }

            if(u.getPath() != null)
            {
                StringTokenizer segs = new StringTokenizer(u.getPath(), "/") ;
                String path = "";

                String seg;

                while(segs.hasMoreTokens())
                {
                    seg = segs.nextToken();
                    try
                    {
                        path += "/" + URLEncoder.encode(seg, "UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }

                stringBuffer.append(path);
            }

            if(u.getQuery() != null)
            {
                stringBuffer.append('?');
                stringBuffer.append(u.getQuery());
            }

            if(u.getFragment() != null)
            {
                stringBuffer.append('#');
                stringBuffer.append(u.getFragment());
            }
        }
        catch(URISyntaxException e)
        {
            e.printStackTrace();
        }

        return stringBuffer.toString() ;
    }

    /**
     * Splits the decoded query on "&" and keeps the text before the first "=". "a=1&b&a=2" gives
     * {"a", "b"}, and an empty query gives {""}.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        String query = uri.getQuery();
        if(query == null) {
            return new HashSet<>();
        }

        List<String> keys = new ArrayList<>();
        String[] params = query.split("&");
        for (String param : params) {
            keys.add(param.split("=")[0]);
        }

        return new HashSet<>(keys);
    }

    @Override
    public void onPermissionGranted(JSONObject jsonobj) {
        Log.d(LOG_TAG,"onPermissionGranted()");
        executeDownload(jsonobj);
    }

    /**
     * Redirects are not followed, so for a 3xx answer the header is usually absent and the caller
     * falls back to the URL path. Connect and read timeouts are 10 and 15 seconds.
     */
    protected static String getFilenameFromUri(String strUrl, Map<String, String> headers) {

        String fileName = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(strUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);

            if(headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            connection.connect();

            String headerField = connection.getHeaderField("Content-Disposition");
            if(headerField != null) {
                // Splits on ";" and then on "=". Only a part with exactly two pieces whose key is
                // "filename" counts, and a later match overwrites an earlier one. 'attachment;
                // filename="a b.pdf"' gives "a b.pdf". "filename*=..." has a different key, and a
                // value that contains "=" splits into three pieces, so neither is used.
                String[] rfn = headerField.split(";");
                for(String value : rfn) {
                    String[] kv = value.split("=");
                    if(kv.length == 2 && kv[0].trim().equalsIgnoreCase("filename")) {
                        fileName = kv[1].trim();
                        fileName = fileName.replace("\"", "");
                    }
                }
            }

            // Defaults to UTF-8. Otherwise the text after "charset=", up to a ";", is taken with
            // quotes removed, e.g. "text/html; charset=\"EUC-KR\"" gives "EUC-KR".
            String strCharset = "UTF-8";
            String contentTypeCharset = connection.getHeaderField("Content-Type");
            if(contentTypeCharset != null) {
                String[] charSet = contentTypeCharset.split("charset=");
                if(charSet.length > 1) {
                    strCharset = charSet[1].split(";")[0].replace("charset=", "").replace("\"","").trim();
                }
            }

            // Before Lollipop the header text is read back as UTF-8 from its ISO-8859-1 bytes;
            // from Lollipop on, the response charset is used instead. The result is then
            // URL-decoded, so "my%20file.pdf" becomes "my file.pdf". An unknown charset or a bad
            // "%" escape throws before the assignment, so the raw header value is kept.
            if(fileName != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                fileName = URLDecoder.decode(new String(fileName.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8");
            } else if(fileName != null) {
                fileName = URLDecoder.decode(new String(fileName.getBytes(strCharset), "UTF-8"), "UTF-8");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        // Every return, including the null one, goes through lastPathElement, so a header cannot
        // place the file outside Downloads.
        return lastPathElement(fileName);
    }

    /**
     * Keeps only the last path element, so the name cannot leave Downloads: "../x.txt" becomes
     * "x.txt". Null, empty, "." and ".." give null, so the caller's fallback is used.
     */
    private static String lastPathElement(String name) {
        if(name == null) return null;
        name = new File(name).getName();
        if(name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }
}
