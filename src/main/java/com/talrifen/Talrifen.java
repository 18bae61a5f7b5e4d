package com.talrifen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.talrifen.common.AlertManager;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.ConnectionDetector;
import com.talrifen.util.Constant;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.Version;
import com.talrifen.view.TalrifenView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Java interface for Talrifen-JS
 */
public class Talrifen {

    /// 로그 태그
    private static final String LOG_TAG = new String("NX");

    /// Talrifen 싱글톤
    private static Talrifen INSTANCE = null;

    /**
     * getter getInstance함수 Talrifen 인스턴스를 리턴한다.
     * @Title getInstance
     * @Return synchronized Talrifen
     */
    public static synchronized Talrifen getInstance() {
        return INSTANCE;
    }

    /**
     * getter getInstance함수 Talrifen 인스턴스를 리턴한다. 없으면 생성한다.
     * @Title getInstance
     * @Param context
     * @Return Talrifen
     */
    public static Talrifen getInstance(Context context) {
        // The check and assignment share the class lock with the synchronized static methods, so
        // only one instance is ever built. The Context argument is ignored once it exists.
        synchronized (Talrifen.class) {
            if(INSTANCE == null){
                INSTANCE = new Talrifen(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * createInstance함수 Talrifen 생성해서 리턴한다.
     * @Title createInstance
     * @Param context
     * @Return synchronized Talrifen
     */
    public static synchronized Talrifen createInstance(Context context) {
        if(INSTANCE == null){
            INSTANCE = new Talrifen(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /// Talrifen 초기화 여부 (initialize 에서 nativeStart 호출 후 설정된다.)
    private boolean initialized = false;
    /**
     * isInitialized함수 Nexacro가 초기화됐는지 확인한다.
     * Talrifen 클래스가 관리하지 않는, TalrifenResourceManager와 같은 클래스는 초기화가 돼었는지 알 수 없다.
     * @Title isInitialized
     * @Return boolean
     */
    public boolean isInitialized() {
        return initialized;
    }

    /// 앱에 대한 이름, 퍼미션 등의 설정을 파일(res/xml/talrifen_config) 로 부터 불러와 관리
    private TalrifenConfig config;

    /**
     * existConfig함수 프로젝트의 res/xml/talrifen_config파일 존재여부 리턴
     * @Title existConfig
     * @Return false일 경우 코드 상에서 TalrifenConfig 클래스를 사용해 설정 등록 할 수 있게 된다.
     */
    private boolean existConfig = false;
    public boolean existConfig(){return existConfig;}

    /// 어플리케이션 Context
    private Context context;
    /**
     * getConfig함수 설정클래스를 반환해준다.
     * @Title getConfig
     * @Return TalrifenConfig
     */
    public TalrifenConfig getConfig() {
        return config;
    }

    /**
     * getContext함수 어플리케이션 Context를 반환해준다.
     * @Title getContext
     * @Return Context
     */
    public Context getContext(){
        return context;
    }

    /// targetSdkVersion
    private int targetSdkVersion;

    /**
     * getTargetSdkVersion함수 sdk버전
     * @Title getTargetSdkVersion
     * @Return int
     */
    public int getTargetSdkVersion(){
        return targetSdkVersion;
    }

    /// 앱 경로 데이터관련 경로들.
    private String appPath;
    private String cachePath;
    private String tmpPath;
    private String externalStoragePath;

    /**
     * Talrifen 전용 App 경로 반환
     * @return
     */
    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    /**
     * Talrifen 전용 Cache 경로 반환
     * @return
     */
    public String getCachePath() {
        return cachePath;
    }

    /**
     * Talrifen 전용 Cache 경로 설정
     * @param cachePath
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Talrifen 전용 Tmp 경로 반환
     * @return
     */
    public String getTmpPath() {
        return tmpPath;
    }

    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    /**
     * Talrifen 전용 외부(External) 경로 반환
     * @return
     */
    public String getExternalStoragePath() {
        return externalStoragePath;
    }

    public void setExternalStoragePath(String externalStoragePath) {
        this.externalStoragePath = externalStoragePath;
    }

    /// 생성자 생성자는 버전 확인, 설정, 캐쉬 및 각종 매니져들을 생성해주고, NDK 정보 설정을 해준다.
    private Talrifen(Context context) {

        this.context = context; /// Context 설정 Context 는 Talrifen 각종로직에서 사용됨.

        config = new TalrifenConfig(); /// 설정정보는 talrifen_config.xml에서 불러와서 사용(혹은 프로그램 로직에서 설정할 수 있음.)
        applications = new HashMap<String, TalrifenApplication>();

        /// targetsdk 설정
        targetSdkVersion = Build.VERSION_CODES.KITKAT;
        try {
            PackageInfo pk = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = pk.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        /// 설정 cache, tmp 경로
        appPath = context.getFilesDir().getAbsolutePath() + "/";
        cachePath = context.getCacheDir().getAbsolutePath() + "/";
        tmpPath = cachePath + "tmp/";
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        /// 설정 talrifen_config.xml 설정 파일을 읽는다.
        int configResId = context.getResources().getIdentifier("talrifen_config", "xml", context.getPackageName());
        if (configResId > 0) {
            try {
                // A parse error leaves existConfig false, and the config may then be partly
                // loaded. Callers can then register settings in code.
                loadConfig(context.getResources().getXml(configResId));
                existConfig = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "config error", e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "config error", e);
            }
        }

        /* Icu data 복사 (AssetManager icu_data -> filesDir/talrifen) */
        copyAssets();

        /// 각종 엔진들 설정
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build()); /// 스레드 정책 (모두 허용)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); /// VM 정책

        // The Handler is bound to the calling thread's Looper, and this thread is recorded as the
        // UI thread that initialize checks. The first getInstance(Context) or createInstance call
        // must therefore come from the main thread, or initialize will always throw.
        ThreadUtils.setUiThread(Thread.currentThread(), new Handler()); /// UI Thread 설정

        ResourceUtils.createInstance(context); /// 리소스 정보 생성

        TalrifenPermissionManager.createInstance(context); /// 퍼미션 매니져
        TalrifenPluginManager.createInstance(context); /// 플러그인 매니져
        TalrifenExtendedAPIManager.createInstance(context); /// 확장 함수 매니져 
        SystemManager.createInstance(context); /// 시스템 매니져
        TimerManager.createInstance(); /// 타이머
        AlertManager.createInstance(); /// Alert
        FileDownload.createInstance(context); /// File Download
        FileUpload.createInstance(context); /// File Upload
        TalrifenResourceManager.createInstance(context); /// 리소스 매니져

        NetworkUtils.setTLSProtocols();

        // This runs last, so the native side sees a context whose managers, config and ICU files
        // are already in place. The application context is passed, never an Activity.
        nativeSetup(Talrifen.class, context, Context.class, context.getResources().getAssets(), AssetManager.class); /// 여기서 context는 어플리케이션의 Context를 의미함.
    }

    /// 설정 로드
    /* XmlResourceParser */
    public void loadConfig(XmlResourceParser xrp) throws XmlPullParserException, IOException {
        config.load(xrp);
    }

    /* InputStream */
    public void loadConfig(InputStream xrp) throws ParserConfigurationException, SAXException, IOException {
        config.load(xrp);
    }

    /* InputSource */
    public void loadConfig(InputSource xrp) throws ParserConfigurationException, SAXException, IOException {
        config.load(xrp);
    }

    /* File */
    public void loadConfig(File xrp) throws ParserConfigurationException, SAXException, IOException {
        config.load(xrp);
    }

    /* String */
    public void loadConfig(String configPath) throws ParserConfigurationException, SAXException, IOException {
        config.load(configPath);
    }

    /// 키별 어플리케이션과 메인 어플리케이션
    private Map<String, TalrifenApplication> applications;
    private TalrifenApplication mainApplication;

    @Deprecated
    public TalrifenResourceManager getResourceManager() {
        // This returns null when no application has been made yet, or after the last one was
        // released.
        if (mainApplication == null) {
            return null;
        }

        return mainApplication.getResourceManager();
    }

    /**
     * initialize 네이티브 엔진을 시작한다. UI 스레드에서만 호출할 수 있다.
     */
    public synchronized void initialize() {
        if (!ThreadUtils.isUiThread()) {
            Log.e(LOG_TAG, "initialize: Not on the main thread");
            throw new IllegalStateException("Not on the main thread");
        }

        if (isInitialized()) {
            return;
        }

        nativeStart();

        initialized = true;
    }

    /**
     * destroy 네이티브 엔진을 정지한다.
     */
    public synchronized void destroy() {
        // The flag is cleared even if initialize never ran, so a later initialize starts the
        // engine again.
        nativeStop();

        initialized = false;
    }

    /**
     * 새로운 Application을 만든다. 키는 앱 라벨(없으면 "default")이 된다.
     */
    public TalrifenApplication newApplication() {
        return newApplication(null);
    }

    public TalrifenApplication newApplication(String key) {
        return newApplication(key, false); /// activity 분리
    }

    /**
     * key 하나의 activity에 대한 generation 부분
     * @param key Application의 키값. 이미 있으면 기존 Application을 반환한다.
     * @param sharedResource
     * @return
     */
    public TalrifenApplication newApplication(String key, boolean sharedResource) {
        // Applications can only be made after initialize. Until then this throws instead of
        // creating an entry.
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }

        /// key가 액티비티 구분자 역할
        if (key == null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo.labelRes != 0) {
                key = context.getString(appInfo.labelRes);
            }
            else {
                key = "default";
            }

            File userDir = new File(TalrifenUtils.completePath(
                    getAppPath(), Constant.TALRIFEN_NAME.toUpperCase()));
            TalrifenUtils.createDirectory(userDir);
        }

        /// 중복 처리
        if (applications.containsKey(key)) {
            return applications.get(key);
        }

        /// sharedResource 일 때 기존 리소스 매니져를 공유한다.
        TalrifenApplication application;
        // The resource manager is reused only when sharedResource is true and one already exists.
        // Otherwise the application gets its own.
        TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance(); /// 기존 리소스 매너저로 부터 Resource를 가져와서 사용한다.
        if (sharedResource) {
            if (resourceManager != null) {
                application = new TalrifenApplication(context, key, resourceManager);
            }
            else {
                application = new TalrifenApplication(context, key);
            }
        }
        else {
            application = new TalrifenApplication(context, key);
        }
        applications.put(key, application);

        // The first application in an empty map always becomes main, even when sharedResource was
        // false. Later ones become main only when sharedResource is true.
        if (applications.size() == 1) {
            sharedResource = true;
        }

        if (sharedResource ) {
            mainApplication = application;
        }

        return application;
    }

    /// 액티비티 구분해주는 맵 Key : Activity id, value : TalrifenApplication
    public Map<String, TalrifenApplication> getApplications() {
        return applications;
    }

    /// 앱 데이터를 가져온다.
    public TalrifenApplication getApplication(String key) {
        // A missing key gives null rather than throwing.
        if (!applications.containsKey(key)) {
            return null;
        }

        return applications.get(key);
    }

    /// 메인 어플리케이션 반환 Talrifen 내부에서 관리, 컨트롤해야하는 어플리케이션 앱을 반환해준다.
    public TalrifenApplication getMainApplication() {
        return mainApplication;
    }

    /// Application 해제. 메인 어플리케이션이면 남은 것 중 하나로 교체된다.
    public void releaseApplication(TalrifenApplication application) {
        // Releasing by object is the same as releasing by its key, so a different instance with
        // the same key is removed too.
        releaseApplication(application.getKey());
    }

    public void releaseApplication(String key) {
        if (!applications.containsKey(key)) {
            return;
        }

        applications.remove(key);

        // mainApplication is never null while the map is non-empty: the first insert makes it
        // main, and removing the main promotes a remaining entry. So this dereference only sees
        // null after the last application was released, and then containsKey has already returned.
        if (key.equals(mainApplication.getKey())) {
            if (applications.values().size() > 0) {
                // The replacement is whichever entry the HashMap iterator yields first. That is
                // neither insertion order nor the most recent application.
                mainApplication = applications.values().iterator().next();
            }
            else {
                mainApplication = null;
            }
        }
    }

    /// View 로부터 키 가져오기 (플러그인으로 등록된 것과 아닌 것.(Talrifen))
    private String getKeyByView(View view) {
        // The key is null for views that are neither TalrifenView nor TalrifenPluginView, and for
        // views with no application.
        TalrifenApplication application = null;
        if (view instanceof TalrifenView) { /// Talrifen view의 경우 TalrifenView로 형 변환해서 Application을 얻는다.
            application = ((TalrifenView)view).getApplication();
        }
        else if (view instanceof TalrifenPluginView) {/// 플러그인 view의 경우 TalrifenPluginView로 형 변환해서 Application을 얻는다.
            application = ((TalrifenPluginView)view).getApplication();
        }

        if (application == null) {
            return null;
        }

        return application.getKey();
    }

    /// 국가 (ex:한국 KR, 미국 US)
    private String getCountry() {
        // This reads the locale at call time, so it follows system locale changes.
        return this.context.getResources().getConfiguration().locale.getCountry();
    }

    /// 언어(ex:한국어 ko, 영어 en)
    private String getLanguage() { 
        return this.context.getResources().getConfiguration().locale.getLanguage();
    }

    private String getOsVersion() {
        String os = com.talrifen.common.SystemManager.getOsVersion();
        Log.i(LOG_TAG, "getOsVersion : " + os);
        return os;
    }

    private String getLibraryVersion() {
        Version version = new Version();
        return "1.0";
    }

    private String getDeviceModel() { /// 모델 명
        return SystemManager.getDeviceModelName();
    }

    private String getProductType() { /// 단말 명
        return SystemManager.getProductType();
    }

    @Deprecated
    private String getPhoneUniqueID() {
        return SystemManager.getPhoneUniqueID();
    }

    @Deprecated
    private String getPhoneNumber() {
        return SystemManager.getPhonenumber();
    }

    @Deprecated
    private String getUserAppPath() { /// 데이터 폴더에서 Talrifen Application 경로 세팅
        String userAppPath = TalrifenUtils.completePath(
                getAppPath(), Constant.TALRIFEN_NAME.toUpperCase());

        Log.i(LOG_TAG, "getUserAppPath : " + userAppPath);

        return userAppPath;
    }
    
    private void getSDCardPath() { /// 외부 접근 경로 get
    	SystemManager.getsdCardPath();
    }
    
    private boolean getAccessibilityStatus() {
    	return SystemManager.getAccessibilityStatus();
    }

    private String computername() { /// Device Name
        return SystemManager.getDevicename();
    }
    
    public String loginuser() { /// User Name
    	return SystemManager.getUserName();
    }
    
    private int[] getScreenInfo() { /// 화면 정보
    	return SystemManager.getScreenInfo();
    }
    
    private int[] getScreenDP() { /// dpi 크기
    	return SystemManager.getScreenDP();
    }
    
    private int getTaskBarSize() {
    	int taskBar = SystemManager.getTaskBarSize();
        Log.i(LOG_TAG,"getTaskBarSize : "+taskBar);
        return taskBar;
    }

    /// api 레벨. (ex : 19 - KitKat)
    private int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /// 진동올 수 있는 단말인지
    @SuppressLint("NewApi")
    private boolean hasVibrator() {
        // Below HONEYCOMB there is no hasVibrator API, so a vibrator is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            return vibrator.hasVibrator();
        }
        else {
            return true;
        }
    }

    private Boolean isLargeTablet;
    private Boolean isSmallTablet;
    private Boolean isTelevision;
    private Boolean hasMenuButton;

    protected boolean isPhone() {
        return !isTablet() && !isTelevision();
    }

    protected boolean isTablet() {
        return isLargeTablet() || isSmallTablet();
    }

    @SuppressLint("NewApi")
    private boolean isLargeTablet() {
        // The result is computed once and cached in the Boolean. Later configuration changes are
        // not reflected.
        if (isLargeTablet == null) {
            final int screenLayout = context.getResources().getConfiguration().screenLayout;
            // Before HONEYCOMB this is always false. After that, it is true only for the XLARGE
            // screen size bucket; LARGE is counted by isSmallTablet.
            isLargeTablet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        }
        return isLargeTablet;
    }

    @SuppressLint("NewApi")
    private boolean isSmallTablet() {
        if (isSmallTablet == null) {
            final int screenLayout = context.getResources().getConfiguration().screenLayout;
            isSmallTablet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        }
        return isSmallTablet;
    }

    @SuppressLint("NewApi")
    public boolean isTelevision() {
        if (isTelevision == null) {
            isTelevision = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        }
        return isTelevision;
    }

    @SuppressLint("NewApi")
    protected boolean hasMenuButton() {
        // Before HONEYCOMB the answer is true. From HONEYCOMB up to ICE_CREAM_SANDWICH it is
        // false. From ICE_CREAM_SANDWICH on it follows hasPermanentMenuKey. The result is cached
        // after the first call.
        if (hasMenuButton == null) {
            hasMenuButton = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                hasMenuButton = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                hasMenuButton = ViewConfiguration.get(context).hasPermanentMenuKey();
            }
        }

        return hasMenuButton;
    }

    private String getFilesPath() {
        return getContext().getFilesDir().getPath();
    }

    @SuppressLint("NewApi")
    private String getExternalFilesPath() {
        String storageState = Environment.getExternalStorageState();
        // This returns null when external storage is not mounted, so callers must handle null.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return getContext().getExternalFilesDir(null).getPath();
        }

        return null;
    }

    @SuppressLint("NewApi")
    private String getExternalCachePath() {
        String storageState = Environment.getExternalStorageState();
        // This returns null when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return getContext().getExternalCacheDir().getPath();
        }

        return null;
    }

    private void setFilePermission(String path) {
        TalrifenUtils.changeFilePermission(path);
    }

    private String getRegisterationId() {
        return TalrifenNotificationManager.getInstance().getRegistrationId();
    }

    private boolean isInternetConnection() {
        ConnectionDetector connectionDetector = new ConnectionDetector(getContext());
        return connectionDetector.isConnectingToInternet();
    }

    private String getProxyForURI(String scheme, String host, String path, int port) {
        return NetworkUtils.getProxyForURI(scheme, host, path, port);
    }

    public String getResource(int type, String key) {
        ResourceUtils resourceUtils = ResourceUtils.getInstance();
        int id = resourceUtils.getResourceID(type, key);
        // getString throws Resources.NotFoundException when the ResourceUtils lookup gives an id
        // that does not exist.
        String value = getContext().getString(id);

        return value;
    }

    private String randomUUIDString() {
        return UUID.randomUUID().toString();
    }

    /**
     * 앱 경로 아래 각 디렉토리에서 폰트 리소스 경로 구하기
     * @return 존재하는 폰트 리소스 경로 목록, 없으면 null
     */
    private String[] getCustomFontPath() {
        List<String> fontDirList = new ArrayList<String>();

        Talrifen talrifen = Talrifen.getInstance();
        String appPath = talrifen.getAppPath();

        File dir = new File(appPath);

        // With no app directory or no subdirectories, this returns null rather than an empty
        // array.
        if (!dir.isDirectory()) return null;

        /// 서브 디렉토리 리스트
        File[] fileList = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        if (fileList.length <= 0) return null;

        /// 각 디렉토리 밑에 폰트 리소스가 있는지 확인.
        for (File file : fileList) {
            String fontDirPath = TalrifenUtils.completePath(file.getAbsolutePath(), Constant.FONT_RESOURCE);
            File fontDir = new File(fontDirPath);

            // Only font directories that exist are listed. If none are found, this returns null.
            if (fontDir.exists()) fontDirList.add(fontDirPath);
        }

        if (fontDirList.size() > 0) {
            return fontDirList.toArray(new String[0]);
        }

        return null;
    }

    private void copyAssets() {
        String[] bundledFiles = null;

        String targetDir = TalrifenUtils.completePath(getFilesPath(), Constant.TALRIFEN_NAME.toLowerCase());
        File targetDirFile = new File(targetDir);

        if (!targetDirFile.exists()) {
            TalrifenUtils.createDirectory(targetDir);
        }
        AssetManager am = context.getResources().getAssets();
        String source = "icu_data";

        try {
            bundledFiles = am.list(source);
        } catch (IOException e) {
            Log.e("copyAssets", "Failed to get asset file list.", e);
        }
        // A failed asset listing leaves bundledFiles null, and nothing is copied.
        if (bundledFiles != null) {
            for (String filename : bundledFiles) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = am.open(source + File.separator + filename);

                    // Whether or not a file is found, the finally block still closes the asset
                    // stream opened just above.
                    File file = new File(targetDir, filename);
                    // an already existing file is skipped, and the rest are still copied
                    if (file.exists()) {
                        continue;
                    }
                    Log.e("TalrifenResourceManager", "filename=" + filename + ", targetDir=" + targetDir + ", outFile=" + file.toString());
                    // This creates missing parent directories, so filenames with subpaths still
                    // copy.
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    copyFile(in, out);
                } catch (IOException e) {
                    Log.e("copyAssets", "Failed to copy asset file: " + filename, e);
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
        }
    }

    /**
     * This copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
     * caller owns both.
     */
    static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * getResourceID함수 리소스 ID를 반환해준다.
     * @Param type 
     * 				리소스 타입
     * @Param id
     * 				리소스 이름
     * @Return int 리소스 ID
     */
    public int getResourceID(int type, String id) {
        return ResourceUtils.createInstance(context).getResourceID(type, id);
    }

    /**
     * nativeSetup함수 NDK 관련 5개의 인자를 전달한다.
     * @Return void
     */
    private native void nativeSetup(
            Class<Talrifen> clazz,
            Context context, Class<Context> clazzContext,
            AssetManager am, Class<AssetManager> clazzAm);

    /**
     * nativeStart함수 네이티브 엔진 시작 (initialize 에서 호출)
     * @Return void
     */
    private native void nativeStart();

    /**
     * nativeStop함수 네이티브 엔진 정지 (destroy 에서 호출)
     * @Return void
     */
    private native void nativeStop();

    /**
     * nativeExit함수 네이티브 종료
     * @Return void
     */
    private native void nativeExit();

    /**
     * JNI를 사용하기위해 Load 하는 Library 이름
     */
    static {
        // This runs when the class is first loaded, before any native method can be called. If the
        // library is missing, UnsatisfiedLinkError is thrown here.
        System.loadLibrary("talrifen17");
    }

}
