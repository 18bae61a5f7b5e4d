/*
 * Shows a web chatbot page in a WebView and returns its outcome to the calling activity as a
 * result intent. onCreate reads the pCode and chatboturl extras, sets the title, then configures
 * and loads the WebView. It also wires a WebViewClient that keeps same-host links inside, a
 * WebChromeClient that handles audio file picks and microphone requests, and a JavaScript bridge.
 * Microphone requests pass through askForPermission and onRequestPermissionsResult, which share
 * currentPermissionRequest. File picks pass through onActivityResult, which shares
 * mFilePathCallback.
 */
package com.calnovia.mfcm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calnovia.mfcm.R;

import java.util.ArrayList;

public class ChatbotActivity extends AppCompatActivity {
    private static final int FILECHOOSER_NORMAL_REQ_CODE = 0;
    private static final int GPS_ENABLE_REQUEST_CODE = 102;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    static final int PERMISSIONS_REQUEST = 2;
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String TAG = "googlemap_example";
    private Animation mAnim;
    private Context mContext;
    private ValueCallback mFilePathCallback;
    private WebView mWebView;
    private WebSettings webSettings;
    /**
     * These are requested together in verifyStoragePermissions; only the first entry's answer is
     * checked for request code 1 in onRequestPermissionsResult.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"};
    boolean needRequest = false;
    /**
     * Filled from the pCode extra, it picks the title and is the default pCode of every result
     * intent.
     */
    private String pCode;
    private String chatboturl;
    private String authToken;
    private String WEBVIEW_URL;
    private Button btnRight = null;
    protected Button leftBtn = null;
    protected Button rightBtn = null;
    private ArrayList<PermissionRequest> permissionRequests = new ArrayList<>();
    /**
     * Holds the single WebView permission request being served. A newer request replaces it, and
     * askForPermission and onRequestPermissionsResult grant or deny whatever it holds at that
     * moment.
     */
    private PermissionRequest currentPermissionRequest = null;

    /**
     * If any of the four checks returns a value other than 0 (the granted value), all four are
     * requested at once under code 1; if all are granted, nothing is asked.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        int permission2 = ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");
        int permission3 = ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
        int permission4 = ActivityCompat.checkSelfPermission(activity, "android.permission.MODIFY_AUDIO_SETTINGS");
        if (permission != 0 || permission2 != 0 || permission3 != 0 || permission4 != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(128, 128);
            setContentView(R.layout.activity_chatbot);
            // The user's answer arrives later in onRequestPermissionsResult, which enables cookies
            // and reloads the page when the first permission is granted.
            verifyStoragePermissions(this);
            this.mAnim = AnimationUtils.loadAnimation(this, R.anim.rotate2);
            Button button = (Button) findViewById(R.id.activity_pop_content_button_menu2);
            this.btnRight = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Because the dialog is not cancelable, back or an outside tap does not
                        // dismiss it. Only the positive button ends the screen; the neutral one
                        // just closes the dialog.
                        new AlertDialog.Builder(ChatbotActivity.this).setMessage("내용을 전송하지 않고 종료하시겠습니까?").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // After 200 ms, sets result code -1 (RESULT_OK) with the current
                                // pCode and empty rstCode, authToken and progress, then finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent();
                                        intent.putExtra("pCode", ChatbotActivity.this.pCode);
                                        intent.putExtra("rstCode", "");
                                        intent.putExtra("authToken", "");
                                        intent.putExtra("progress", "");
                                        ChatbotActivity.this.setResult(-1, intent);
                                        ChatbotActivity.this.finish();
                                    }
                                }, 200L);
                            }
                        }).setNeutralButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create().show();
                    } catch (Exception e) {
                        Log.d("onClick", e.getMessage());
                    }
                }
            });
            Intent intent = getIntent();
            // If the activity is started without extras, getExtras() returns null. The exception
            // is caught at the end of onCreate, so the title and WebView are never set up.
            this.pCode = intent.getExtras().getString("pCode", "");
            this.chatboturl = intent.getExtras().getString("chatboturl", "");
            // "report" and "jqpr" each get their own title. Any other value, including the empty
            // default, gets the generic one.
            if (this.pCode.equals("report")) {
                ((TextView) findViewById(R.id.title)).setText("현장답사 어시스턴트");
            } else if (this.pCode.equals("jqpr")) {
                ((TextView) findViewById(R.id.title)).setText("JQPR 어시스턴트");
            } else {
                ((TextView) findViewById(R.id.title)).setText("어시스턴트");
            }
            // The same URL is both the first page loaded and, through isChatbotHost, the reference
            // host for link and permission checks.
            this.WEBVIEW_URL = this.chatboturl;
            WebView webView = (WebView) findViewById(R.id.webView);
            this.mWebView = webView;
            WebSettings settings = webView.getSettings();
            this.webSettings = settings;
            // The page may read file and content URIs, but script running from a file URL cannot
            // reach other files or origins.
            settings.setAllowFileAccess(true);
            this.webSettings.setAllowContentAccess(true);
            this.webSettings.setAllowFileAccessFromFileURLs(false);
            this.webSettings.setAllowUniversalAccessFromFileURLs(false);
            this.webSettings.setJavaScriptEnabled(true);
            // Media may start from script without a tap, and script may open windows on its own.
            this.webSettings.setMediaPlaybackRequiresUserGesture(false);
            this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            this.webSettings.setCacheMode(2);
            this.webSettings.setAppCacheEnabled(false);
            this.webSettings.setSupportZoom(true);
            this.mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            this.mWebView.setWebViewClient(new WebViewClientClass());
            // Makes rstUpData callable from page script as MFCM_Chatbot; this only works because
            // JavaScript was enabled above.
            this.mWebView.addJavascriptInterface(new WebAppInterface(), "MFCM_Chatbot");
            this.mWebView.loadUrl(this.WEBVIEW_URL);
            this.mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    Log.d("onShowFileChooser", "***** onShowFileChooser()");
                    // Any earlier callback still pending is answered with null before the new one
                    // is stored, so the previous file input is not left waiting.
                    if (ChatbotActivity.this.mFilePathCallback != null) {
                        ChatbotActivity.this.mFilePathCallback.onReceiveValue(null);
                        ChatbotActivity.this.mFilePathCallback = null;
                    }
                    ChatbotActivity.this.mFilePathCallback = filePathCallback;
                    // Opens a picker limited to openable audio content. The pick returns to
                    // onActivityResult under code 0, and returning true tells the WebView the app
                    // handles the chooser.
                    Intent intentChooser = new Intent(Intent.ACTION_GET_CONTENT);
                    intentChooser.addCategory(Intent.CATEGORY_OPENABLE);
                    intentChooser.setType("audio/*");
                    ChatbotActivity.this.startActivityForResult(intentChooser, FILECHOOSER_NORMAL_REQ_CODE);
                    return true;
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // A page whose host differs from the chatboturl host is denied at once, before
                    // any state is touched.
                    if (!ChatbotActivity.this.isChatbotHost(request.getOrigin())) {
                        request.deny();
                        return;
                    }
                    ChatbotActivity.this.currentPermissionRequest = request;
                    // Only the audio capture resource is acted on. It goes through
                    // askForPermission with code 101, so the OS answer comes back to
                    // onRequestPermissionsResult.
                    for (String permission : request.getResources()) {
                        if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            ChatbotActivity.this.askForPermission(request.getOrigin().toString(), "android.permission.RECORD_AUDIO", MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d("onCreate", e.getMessage());
        }
    }

    /**
     * Returns true only when the write storage check returns 0, the granted value.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses request code 1, so a grant goes through the same cookie-and-reload branch as
     * verifyStoragePermissions.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
    }

    /**
     * Compares only the host part, ignoring letter case, scheme, port and path. It returns false
     * for a null uri, or when chatboturl has no host, for example when the extra was empty.
     */
    private boolean isChatbotHost(Uri uri) {
        String host = Uri.parse(this.chatboturl).getHost();
        return uri != null && host != null && host.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 comes from the storage requests. If the first listed permission was granted,
        // cookies are enabled and the page reloads. An empty grantResults skips this step.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == 0) {
            CookieManager.getInstance().setAcceptCookie(true);
            this.mWebView.reload();
        }
        // Code 101 settles the pending WebView microphone request: audio capture is granted if the
        // OS granted RECORD_AUDIO, otherwise it is denied. The two ifs are independent, and super
        // runs after both.
        if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO && this.currentPermissionRequest != null) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.currentPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                this.currentPermissionRequest.deny();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void askForPermission(String origin, String permission, int request) {
        Log.d("WebView", "inside askForPermission for" + origin + "with" + permission);
        // When RECORD_AUDIO is not yet granted, the same runtime request is issued whether or not
        // a rationale applies, and the page's request stays open until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, request);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, request);
            return;
        }
        // The OS permission is already held, so the stored page request is granted at once without
        // asking the user.
        this.currentPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 0 matches the audio chooser started in onShowFileChooser. Any exception in
        // delivering the result is swallowed, and super is still called afterwards.
        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            try {
                if (resultCode == RESULT_OK) {
                    // On API 21 and above, parseResult turns the result intent into the Uri array
                    // the page expects. Older builds wrap the single data Uri.
                    if (Build.VERSION.SDK_INT >= 21) {
                        this.mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    } else {
                        Uri[] results = {intent.getData()};
                        this.mFilePathCallback.onReceiveValue(results);
                    }
                    this.mFilePathCallback = null;
                } else {
                    // A cancelled or failed pick still answers the callback with null, so the
                    // page's file input can be used again.
                    if (this.mFilePathCallback != null) {
                        this.mFilePathCallback.onReceiveValue(null);
                        this.mFilePathCallback = null;
                    }
                }
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Decides, for each navigation request, whether it stays in this WebView or goes to another
     * app.
     */
    private class WebViewClientClass extends WebViewClient {
        private WebViewClientClass() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // A link to any other host is handed to the system as ACTION_VIEW. If no app can open
            // it, the error is logged. Either way, returning true keeps this WebView on its
            // current page.
            if (!ChatbotActivity.this.isChatbotHost(uri)) {
                try {
                    ChatbotActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Log.d("shouldOverrideUrlLoading", String.valueOf(e.getMessage()));
                }
                return true;
            }
            // A same-host link is loaded here explicitly, so true is returned to stop the default
            // load.
            view.loadUrl(uri.toString());
            return true;
        }
    }

    /**
     * Bridge object called from page script. Its fields hold the parsed values until the delayed
     * runnable copies them into the result intent.
     */
    private class WebAppInterface {
        String rstAuthToken;
        String rstCode;
        String rstPcode;
        String rstProgress;

        private WebAppInterface() {
        }

        // Parses "progress^|^code^|^pCode^|^authToken" sent from the page and returns it as the activity result.
        @JavascriptInterface
        public void rstUpData(String returnData) {
            // These defaults are used when the input has no delimiter or too few parts: empty
            // strings, and the pCode this activity was started with.
            this.rstCode = "";
            this.rstPcode = ChatbotActivity.this.pCode;
            this.rstAuthToken = "";
            this.rstProgress = "";
            // The regex escapes ^ and |, both regex metacharacters. For example, "50^|^OK^|^jqpr"
            // gives progress "50", rstCode "OK", pCode "jqpr" and an empty authToken. Parts after
            // the fourth are ignored.
            if (returnData.indexOf("^|^") > -1) {
                String[] arrParams = returnData.split("\\^\\|\\^");
                for (int i = 0; i < arrParams.length; i++) {
                    if (i == 0) {
                        this.rstProgress = arrParams[0];
                    }
                    if (i == 1) {
                        this.rstCode = arrParams[1];
                    }
                    if (i == 2) {
                        this.rstPcode = arrParams[2];
                    }
                    if (i == 3) {
                        this.rstAuthToken = arrParams[3];
                    }
                }
            }
            // After 200 ms, returns RESULT_OK with the four parsed values and closes the activity,
            // whether or not the input had any delimiter.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("progress", WebAppInterface.this.rstProgress);
                    intent.putExtra("pCode", WebAppInterface.this.rstPcode);
                    intent.putExtra("rstCode", WebAppInterface.this.rstCode);
                    intent.putExtra("authToken", WebAppInterface.this.rstAuthToken);
                    ChatbotActivity.this.setResult(-1, intent);
                    ChatbotActivity.this.finish();
                }
            }, 200L);
        }
    }
}
