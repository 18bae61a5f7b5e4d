/*
 * Shows a map web page in a WebView and passes it the device position and a short region name
 * found by reverse geocoding. onCreate reads the base URL from the launching intent's "mapurl"
 * extra and asks for coarse and fine location. It then configures the WebView, appends the GPS
 * coordinates and region prefix as query parameters, and loads the result. Navigation, page
 * permission prompts and file picking go through WebView clients that call back into this
 * activity; currentPermissionRequest and mFilePathCallback carry a pending page request over to
 * the permission and activity-result callbacks. The screen closes with RESULT_OK either from the
 * top-right button (rstCode "100") or when page script calls rstUpData (rstCode "200").
 */
package com.calnovia.mfcm.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.utils.GpsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NavermapPrjActivity extends AppCompatActivity {

    private static final String TAG = "naveremap_example";

    /**
     * onRequestPermissionsResult reacts only to this value 1, and REQUEST_EXTERNAL_STORAGE uses
     * the same value.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    static final int PERMISSIONS_REQUEST = 2;

    private Button btnRight;
    protected Button leftBtn;
    protected Button rightBtn;
    private Animation mAnim;
    private String navermapprjurl;
    /**
     * Decimal text of the GPS coordinates as String.valueOf formats them; set in onCreate and
     * appended to the page URL.
     */
    private String lat;
    private String lng;
    private String authToken;
    /**
     * Starts as the "mapurl" extra and becomes the final loaded address once the position
     * parameters are appended.
     */
    private String WEBVIEW_URL;
    boolean needRequest = false;

    //위치권한 설정
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 110;
    /**
     * Request codes that askForPermission passes to the system for the page's fine and coarse
     * location prompts.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 111;
    private static final int MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 112;
    private static final int GPS_ENABLE_REQUEST_CODE = 102;
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    private ArrayList<PermissionRequest> permissionRequests = new ArrayList<>();
    /**
     * Most recent PermissionRequest from the page. onPermissionRequest sets it and
     * askForPermission grants it when the app already holds the permission, so a newer page
     * request replaces an older one before that one is answered.
     */
    private PermissionRequest currentPermissionRequest = null;

    private WebView mWebView;
    private final static int FILECHOOSER_NORMAL_REQ_CODE = 0;
    /**
     * Pending callback from the page's file chooser. It is answered once, with URIs or null, and
     * then cleared so the page can open another chooser.
     */
    private ValueCallback mFilePathCallback;
    private Context mContext;

    //위치 권한 목록
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    private WebSettings webSettings;
    /**
     * Also has the value 1, so the grant result for this location request reaches the
     * cookie-and-reload branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    // app 사용 위치 권한 설정
    public static void verifyStoragePermissions(Activity activity) {
        // Asks for both location permissions together when either one is missing.
        // requestPermissions does not wait for the user, so onCreate keeps running and reads GPS
        // before the answer arrives.
        int permission1 = ActivityCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_COARSE_LOCATION");
        int permission2 = ActivityCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_FINE_LOCATION");

        if (permission1 != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            // 사용자에게 접근 권한 등록 요청 다이얼로그를 출력.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * All setup runs inside one try block, so an exception at any step is only logged and every
     * later step is skipped. For example, an intent with no extras fails at getString, leaving the
     * WebView unconfigured and nothing loaded.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the display on while this screen is in the foreground.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_navermapprj);

            // 사용자 위치 접근 권한을 설정합니다.
            verifyStoragePermissions(this);

            //SetUp Animation
            mAnim = AnimationUtils.loadAnimation(this, R.anim.rotate2);

            //Top ETC Button Component
            btnRight = findViewById(R.id.activity_pop_content_button_menu2);
            // Plays the rotate animation, then after 200 ms returns rstCode "100" and rstMsg
            // "success" and closes. The delay lets the animation start before the activity
            // finishes.
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        btnRight.startAnimation(mAnim);

                        // A Handler made with no arguments posts to the looper of the thread that
                        // creates it, here the main thread.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("rstCode","100");
                                returnIntent.putExtra("rstMsg","success");

                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        }, 200);
                    } catch (Exception ex) {
                        Log.d("onClick", ex.getMessage());
                    }
                }
            });

            //Intent 전달된 네이버맵주소
            Intent moveintent = getIntent();
            Bundle intentbundle = moveintent.getExtras();
            // An absent "mapurl" key gives the empty string; if getExtras returned null, this call
            // throws and the catch in onCreate ends setup.
            navermapprjurl = intentbundle.getString("mapurl", "");

            //Top Title Text Update
            TextView ttview = (TextView) this.findViewById(R.id.title);
            ttview.setText("인근 현장 보기");

            WEBVIEW_URL= navermapprjurl;

            //Setting WebView
            mWebView = (WebView) findViewById(R.id.webView);
            webSettings = mWebView.getSettings();

            // File and content URLs may load, but pages from file URLs get no access to other file
            // or web origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            // JavaScript is required both by the map page and by the MFCM_NAVERMAPPRJ bridge
            // registered below.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // With the cache off and app cache disabled, each load is fetched from the network
            // rather than served from cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            mWebView.getSettings().setSupportZoom(true);

            // 2. Enable Zoom Controls
            mWebView.getSettings().setBuiltInZoomControls(true);

            //3. Enable Visual +/- Zoom Buttons (Optional)
            mWebView.getSettings().setDisplayZoomControls(true);

            webSettings.setUseWideViewPort(true); //html meta태그의 viewport 프로퍼티를 적용한다.
            webSettings.setLoadWithOverviewMode(true); //컨텐츠가 웹뷰보다 클경우 스크린 크기에 맞게 조정한다.

            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.setWebViewClient(new WebViewClientClass());

            //Setting JavascriptInterface
            mWebView.addJavascriptInterface(new WebAppInterface(), "MFCM_NAVERMAPPRJ");

            // Handles URLs opened inside the page. kakaolink: and market: URLs go to an
            // ACTION_VIEW intent, tel: URLs open the dialer, and everything else loads into this
            // same WebView. Each branch returns true, so the WebView never navigates on its own.
            final WebViewClient intentClient = new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean returnvalue = false;

                    if (url.startsWith("kakaolink:") || url.startsWith("market:")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the scheme; the wrapping client set just before loading catches
                        // it.
                        startActivity(i);
                        returnvalue = true;
                    } else if(url.startsWith("tel:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        returnvalue = true;

                    } else {
                        view.loadUrl(url);
                        returnvalue = true;
                    }
                    return returnvalue;
                }

            };
            mWebView.setWebViewClient(intentClient);

            mWebView.setWebChromeClient(new WebChromeClient(){
               @Override
               public void onPermissionRequest(PermissionRequest req) {
                    // Stored before the loop so that askForPermission can grant this request when
                    // the app already holds the permission.
                    currentPermissionRequest = req;
                    // Each requested resource is checked in turn. The first one that is neither
                    // fine nor coarse location denies the whole request and ends the loop.
                    for (String permission : req.getResources()) {
                        switch (permission) {
                            //Fine 요청한 경우
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                askForPermission(req.getOrigin().toString(), Manifest.permission.ACCESS_FINE_LOCATION, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                                break;
                            //Coarse 권한 요청한 경우
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                askForPermission(req.getOrigin().toString(), Manifest.permission.ACCESS_COARSE_LOCATION, MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
                                break;
                            default:
                                req.deny();
                                return;
                        }
                    }
                }

                /**
                 * File Upload 관련
                 */
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    Log.d("onShowFileChooser", "***** onShowFileChooser()");
                    // A chooser still waiting is answered with null first, so the earlier page
                    // request is closed before the new callback takes its place.
                    if(mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    mFilePathCallback = filePathCallback;
                    // Opens the system picker limited to audio MIME types; the choice arrives in
                    // onActivityResult under FILECHOOSER_NORMAL_REQ_CODE.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("audio/*");
                    startActivityForResult(i, FILECHOOSER_NORMAL_REQ_CODE);
                    // Returning true tells the WebView that the app now owns the callback and will
                    // answer it.
                    return true;
                }

            });
            // Coordinates are read once, right after the permission prompt, and are not refreshed
            // while the page is open.
            GpsUtil gpsUtil = new GpsUtil(NavermapPrjActivity.this);
            double latitude = gpsUtil.getLatitude(); //위도
            double longitude = gpsUtil.getLongitude(); //경도
            String srchstr = getCurrentAddress(latitude, longitude);
            lat = String.valueOf(latitude);
            lng = String.valueOf(longitude);
            // Each parameter is joined with '&', so it extends an existing query only when the
            // base URL already contains '?'. Example: base "map?a=1", latitude 37.5, longitude
            // 127.0 and region "서울" give "map?a=1&hogiid=37.5&jisa=127.0&srchstr=서울".
            WEBVIEW_URL = WEBVIEW_URL + "&hogiid="+lat+"&jisa="+lng+"&srchstr="+srchstr ;
            WEBVIEW_URL = WEBVIEW_URL.replace("http://localhost:9090","https://dev-server.example");
            // This client stays in place when loading starts. It sends each navigation through
            // intentClient's scheme checks.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        return intentClient.shouldOverrideUrlLoading(view, url);
                    } catch (Exception e) {
                        Log.d("shouldOverrideUrlLoading", String.valueOf(e.getMessage()));
                        // Returning true after an exception cancels that navigation, so the page
                        // stays where it was.
                        return true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
            mWebView.loadUrl(WEBVIEW_URL);
        } catch (Exception ex) {
            Log.d("onCreate",ex.getMessage());
        }
    }

    /**
     * Reverse-geocodes the coordinates and returns the first two characters of the first result's
     * admin area. It returns "" when the geocoder fails or finds nothing, or when anything else
     * throws, including a null admin area.
     */
    public String getCurrentAddress( double latitude, double longitude) {
        try {
            //지오코더(Geocoder) : 주소와 좌표 연결 객체
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses;
            try {
                // Up to 7 results are requested, but only the first is used. IOException signals a
                // network or service failure; IllegalArgumentException signals a latitude outside
                // -90..90 or a longitude outside -180..180.
                addresses = geocoder.getFromLocation( latitude, longitude,7);
            } catch (IOException ioException) {
                //네트워크 문제
                return "";
            } catch (IllegalArgumentException illegalArgumentException) {
                return "";
            }

            if (addresses == null || addresses.size() == 0) {
                return "";
            }
            Address address = addresses.get(0);
            String oabstrurl = address.getAdminArea();
            // Example: "경기도" becomes "경기"; a one-character name is returned unchanged.
            if (oabstrurl.length() > 1) {
                oabstrurl = oabstrurl.substring(0, 2);
            }
            Log.d("xxxxxxxxxx", "getCurrentAddress: " + address.getAddressLine(0).toString());
            Log.d("xxxxxxxxxx", "getAdminArea: " + oabstrurl);
            return oabstrurl;
        } catch (Exception ex) {
        }
        return "";
    }


    private boolean checkPermission(){
        return
                ContextCompat
                        .checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(){
        ActivityCompat
                .requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE
                );
    }

    /**
     * When the first result for request code 1 is a grant, cookies are enabled and the page
     * reloads so it runs again with the new permission state. Results for other codes only go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            mWebView.reload();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * When the app lacks the Android permission, it asks the system, unless
     * shouldShowRequestPermissionRationale is true, in which case nothing is requested. When the
     * permission is already held, it grants every resource of currentPermissionRequest, not only
     * the one named.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            PermissionRequest request = currentPermissionRequest;
            request.grant(request.getResources());
        }
    }

    /**
     * Loads every URL the page navigates to into this same WebView and returns true so the default
     * handling is skipped.
     */
    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * 파일 선택 결과를 WebView에 전달
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the file chooser code is handled here. Every path that answers the callback also
        // clears it so the next chooser starts fresh.
        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            try {
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // parseResult builds the URI array from the returned intent's data or clip
                        // data.
                        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                        mFilePathCallback.onReceiveValue(results);
                    } else {
                        mFilePathCallback.onReceiveValue(new Uri[]{intent.getData()});
                    }
                    mFilePathCallback = null;
                } else {
                    // A cancelled picker is answered with null so the page knows no file was
                    // chosen.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                }
            } catch (Exception ex) {}
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //안드로이드 코드를 WebView 화면에 전달해주는 역활
    private class WebAppInterface {
        /**
         * These fields hold the last rstUpData message. rstPcode is not reset at the start, unlike
         * the others, so it keeps its previous value when a message has fewer than three parts.
         */
        String rstCode;
        String rstAuthToken;
        String rstPcode;
        String rstProgress;
        @JavascriptInterface
        public void rstUpData(String sdata) {
            rstCode = "";
            rstAuthToken = "";
            rstProgress = "";

            // A message is split on the literal "^|^". Part 0 is progress, 1 is code, 2 is pcode
            // and 3 is auth token, and further parts are ignored. Example: "50^|^OK^|^P1^|^tok"
            // gives "50", "OK", "P1", "tok". Text without the separator leaves the reset values.
            if (sdata.indexOf("^|^")>-1)
            {
                String[] result = sdata.split("\\^\\|\\^");
                for (int x=0; x<result.length; x++)
                {
                    if (x==0) {
                        rstProgress = result[0];
                    }
                    if (x==1)
                    {
                        rstCode = result[1];
                    }
                    if (x==2)
                    {
                        rstPcode = result[2];
                    }
                    if (x==3)
                    {
                        rstAuthToken = result[3];
                    }
                }
            }

            // Whatever the message held, the screen closes 200 ms later with rstCode "200" and an
            // empty rstMsg.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("rstCode","200");
                    returnIntent.putExtra("rstMsg","");

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }, 200);
        }
    }
}
