/*
 * Launch activity built on TalrifenUpdatorActivity. The constructor picks bootstrap and project
 * URLs from TalrifenActivityExt's isOper and isMfcm flags, and onCreate may replace them with
 * intent extras that pass isServerUrl. It records in the static sStartQr whether the app was
 * opened by a link, and clears a handled intent's data so the same link is not reported again.
 * onNewIntent repeats that for intents arriving later.
 */
package com.calnovia.mfcm.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talrifen.TalrifenUpdatorActivity;

/**
 *  MainActivity 앱 시작
 */
public class MainActivity extends TalrifenUpdatorActivity {

    /**
     * Static, so it holds the result for the most recently handled intent.
     */
    public static String sStartQr = "N";  // 링크(QR)로 실행되었는지 여부. Y:링크로 실행, N:일반 실행

    public MainActivity() {
        // isOper picks the prod or dev hosts; within each, isMfcm changes only the bootstrap host,
        // and the project URL is the same.
        if (TalrifenActivityExt.isOper)  {
            if(TalrifenActivityExt.isMfcm)   {
                setBootstrapURL("https://prod-app.example/nxui/_android_/start_android.json");
                setProjectURL("https://prod.example/nxui/");
            } else {
                setBootstrapURL("https://prod.example/nxui/_android_/start_android.json");
                setProjectURL("https://prod.example/nxui/");
            }
        } else {
            if(TalrifenActivityExt.isMfcm)  {
                setBootstrapURL("https://dev-app.example/nxui/_android_/start_android.json");
                setProjectURL("https://dev.example/nxui/");
            } else {
                setBootstrapURL("https://dev.example/nxui/_android_/start_android.json");
                setProjectURL("https://dev.example/nxui/");
            }
        }

        // Set in the constructor, so these settings exist before onCreate runs.
        setStartupClass(TalrifenActivityExt.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All intent handling comes before super.onCreate, so the parent's onCreate is called with
        // the URLs already set and, on first creation, with the intent's data cleared.
        Intent intentLink = getIntent();
        if(intentLink != null) {
            String bootstrapURL = intentLink.getStringExtra("bootstrapURL");
            String projectUrl = intentLink.getStringExtra("projectUrl");
            // Intent extras replace the defaults only if bootstrapURL is https on one of the four
            // known hosts and projectUrl is absent or passes the same check. An absent projectUrl
            // keeps the default.
            if(bootstrapURL != null && isServerUrl(bootstrapURL)
                    && (projectUrl == null || isServerUrl(projectUrl))) {
                setBootstrapURL(bootstrapURL);
                if(projectUrl != null) { setProjectURL(projectUrl); }
            }

            if (isLaunchedByLink(intentLink)) {
                sStartQr = "Y";
            } else { sStartQr = "N"; }

            // intent 초기로딩했을때 적용된 이후 플래그 날려줌
            if(savedInstanceState == null) { handleLaunch(getIntent()); }
        }

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // region [초기로딩]
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // endregion
    }
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    // 새 Intent 수신 시 링크 실행 여부를 다시 처리함
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; unlike onCreate, the URL
        // extras are not read here.
        setIntent(intent);
        handleLaunch(intent);
    }

    private void handleLaunch(Intent intent) {
        if (isLaunchedByLink(intent)) {
            sStartQr = "Y";
        } else { sStartQr = "N"; }

        // 한번 처리한 Intent는 data 를 초기화
        intent.setData(null);
        // With data null and action MAIN, isLaunchedByLink on this intent returns false
        // afterwards.
        intent.setAction(Intent.ACTION_MAIN);
    }

    // 앱 서버(운영/개발) 주소인지 확인
    private boolean isServerUrl(String url) {
        Uri uri = Uri.parse(url);
        // The scheme check ignores case but the host check does not; a plain http URL fails on
        // scheme, while a subdomain of an allowed host or a null host fails the host comparison.
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return "prod-app.example".equals(host) || "prod.example".equals(host)
                || "dev-app.example".equals(host) || "dev.example".equals(host);
    }

    private boolean isLaunchedByLink(Intent intent) {
        // Return false when launched from history
        if (intent != null) {
            // Relaunching from recents delivers the old intent again, so it is not treated as a
            // new link.
            if (0 != (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) return false;

            String action;
            Uri data = intent.getData();
            action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action) && data !=null) {
                String scheme = data.getScheme();
                String host = data.getHost();
                // Either an app host or a custom scheme is enough: a VIEW intent with scheme
                // mfcmprodandr counts whatever its host, and any scheme on dev-app.example counts
                // too.
                if (("dev-app.example".equals(host)) || ("prod-app.example".equals(host)) || ("mfcmdevandr".equals(scheme)) || ("mfcmprodandr".equals(scheme))) { return true; }
            }
        }

        return false;
    }
}
