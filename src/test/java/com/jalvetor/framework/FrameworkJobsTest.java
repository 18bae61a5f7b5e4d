package com.jalvetor.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calnovia.mfcm.R;
import com.jalvetor.framework.async.AsyncBulkInsertLoader;
import com.jalvetor.framework.async.AsyncHttpLoader;
import com.jalvetor.framework.async.AsyncMultiFileUploader;
import com.jalvetor.framework.custom.dialog.DatePickerFragment;
import com.jalvetor.framework.custom.dialog.TimePickerFragment;
import com.jalvetor.framework.custom.webview.NWWebview;
import com.jalvetor.framework.custom.webview.OnWebviewDefaultListener;
import com.jalvetor.framework.custom.webview.OnWebviewListener;
import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.module.keyword.NWKeyword;
import com.jalvetor.framework.module.loading.NWLoading;
import com.jalvetor.framework.module.vkeyboard.CustomKeyboardView;
import com.jalvetor.framework.module.vkeyboard.CustomNumberPad;
import com.jalvetor.framework.module.zxing.InitZxing;
import com.jalvetor.framework.parent.NWPrmActivity;
import com.jalvetor.framework.util.FilePBE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FrameworkJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A screen of the app as the library's callers build it: a web view under NWPrmActivity. */
    public static class Caller extends NWPrmActivity implements OnWebviewDefaultListener, OnWebviewListener {
        NWWebview web;
        LinearLayout root;
        HashMap<String, Object> result;
        String date;

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            web = new NWWebview(this);
            root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            setContentView(root);
        }
        @Override public void andrHttpPost(HashMap<String, Object> r) { result = r; sendCallback(r, web); }
        @Override public void andrSelectDatePicker(String el, String cb, String d) { date = el + "|" + cb + "|" + d; }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static String lastUrl(NWWebview web) { return shadowOf(web).getLastLoadedUrl(); }

    private static void tap(CustomKeyboardView view, Keyboard.Key key) {
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Handler catcher(List<Message> got) {
        return new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));
    }

    @Test
    public void filePbeRoundTripsAFile() throws Exception {
        File plain = tmp.newFile("a.txt"), enc = tmp.newFile("a.enc"), dec = tmp.newFile("a.out");
        byte[] text = "사진 목록 zip 0123456789 ".repeat(20).getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        FilePBE.encryptor(plain.getPath(), enc.getPath());
        FilePBE.decryptor(enc.getPath(), dec.getPath());
        assertTrue(!Arrays.equals(text, Files.readAllBytes(enc.toPath())));
        assertArrayEquals(text, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void httpLoaderPostsTheFormOverHttpsAndCallsBackThePage() throws Exception {
        StubServer server = new StubServer(tmp.getRoot()).start();
        try {
            Caller act = Robolectric.setupActivity(Caller.class);
            AsyncHttpLoader loader = new AsyncHttpLoader(act);
            loader.execute("https://dev-app.example/mfcm/echo.do?name=kim&qty=3", "app.onLoad");
            loader.get(20, TimeUnit.SECONDS);
            idle();
            assertEquals("name=kim&qty=3", act.result.get("DATA"));
            assertEquals("javascript:app.onLoad('name=kim&qty=3'); ", lastUrl(act.web));
            assertFalse(NWLoading.getInstance(act).isShowing());
            StubServer.Request req = server.getRequests().get(0);
            assertEquals("POST /mfcm/echo.do", req.method + " " + req.path);
            assertTrue(req.contentType.startsWith("application/x-www-form-urlencoded"));

            // a URL without a query posts an empty form and still calls the page back
            loader = new AsyncHttpLoader(act);
            loader.execute("https://dev-app.example/mfcm/echo.do", "app.onLoad");
            loader.get(20, TimeUnit.SECONDS);
            idle();
            assertEquals("javascript:app.onLoad(''); ", lastUrl(act.web));
        } finally {
            server.stop();
        }
    }

    @Test
    public void multiFileUploaderSendsEachFileAsMultipart() throws Exception {
        Files.write(tmp.newFile("upload.do").toPath(), "{\"RESULT\":\"OK\"}".getBytes());
        File a = tmp.newFile("a.jpg"), b = tmp.newFile("b.jpg");
        Files.write(a.toPath(), "AAAA-image".getBytes());
        Files.write(b.toPath(), "BBBB-image".getBytes());
        StubServer server = new StubServer(tmp.getRoot()).start();
        try {
            HashMap<String, Object> p = new HashMap<>();
            p.put("url", "http://dev-app.example/upload.do");
            p.put("file_path", a.getPath() + "|" + b.getPath());
            p.put("user_id", "u1");
            p.put("upload_type", "IMG");
            List<Message> got = new ArrayList<>();
            new AsyncMultiFileUploader(Robolectric.setupActivity(Caller.class), catcher(got))
                    .execute(p).get(20, TimeUnit.SECONDS);
            idle();
            assertEquals(2, got.size());
            JSONObject second = new JSONObject((String) got.get(1).obj);
            assertEquals("OK|b.jpg", second.get("RESULT") + "|" + second.get("ORG_NM_2"));
            List<StubServer.Request> reqs = server.getRequests();
            assertEquals(2, reqs.size());
            for (int i = 0; i < 2; i++) {
                assertTrue(reqs.get(i).contentType.startsWith("multipart/form-data"));
                assertTrue(new String(reqs.get(i).body).contains(i == 0 ? "AAAA-image" : "BBBB-image"));
            }

            // a reply that is no JSON reaches the caller as a failure
            got.clear();
            p.put("url", "http://dev-app.example/missing.do");
            p.put("file_path", a.getPath());
            new AsyncMultiFileUploader(Robolectric.setupActivity(Caller.class), catcher(got))
                    .execute(p).get(20, TimeUnit.SECONDS);
            idle();
            assertEquals(NWConf.HandlerConfig.HTTP_ERROR, got.get(0).what);
        } finally {
            server.stop();
        }
    }

    @Test
    public void bulkInsertAndKeywordsStoreAndReadBackRows() throws Exception {
        NWProperty.Storage.PATH_DB = tmp.getRoot().getPath();
        NWProperty.Storage.FILE_DB = "nw.db";
        NWProperty.Storage.FILE_SCHEME = "scheme.sql";
        Files.write(tmp.newFile("scheme.sql").toPath(), "CREATE TABLE TB_ITEM (CODE TEXT, NAME TEXT);".getBytes());
        Caller act = Robolectric.setupActivity(Caller.class);

        new AsyncBulkInsertLoader(act).execute("TB_ITEM",
                "{\"LIST\":[{\"CODE\":\"A1\",\"NAME\":\"pen\"},{\"CODE\":\"B2\",\"NAME\":\"ink\"}]}").get(20, TimeUnit.SECONDS);
        JSONArray items = DBAdapter.getInstance(act).open()
                .selectCursorToJSON("SELECT CODE, NAME FROM TB_ITEM ORDER BY CODE").getJSONArray("LIST");
        assertEquals("[{\"CODE\":\"A1\",\"NAME\":\"pen\"},{\"CODE\":\"B2\",\"NAME\":\"ink\"}]", items.toString());

        NWKeyword kw = NWKeyword.getInstance(act);
        assertTrue(kw.save("item", "it's"));
        assertTrue(kw.save("item", "pen"));
        assertTrue(kw.save("item", "pen"));
        JSONArray words = kw.get("item", 10).getJSONArray("LIST");
        assertEquals(2, words.length());
        assertTrue(words.toString().contains("\"KEYWORD\":\"it's\""));
        assertTrue(kw.save("city", "Seoul"));
        assertTrue(kw.get("item", 10).toString().contains("pen"));
        JSONArray cities = kw.get("city", 10).getJSONArray("LIST");
        assertEquals(1, cities.length());
        assertEquals("Seoul", cities.getJSONObject(0).getString("KEYWORD"));
        assertEquals(3, kw.clear());
        assertTrue(new File(tmp.getRoot(), "nw.db").isFile());
    }

    @Test
    public void datePickerAndTimePickerHandBackTheirValues() {
        Caller act = Robolectric.setupActivity(Caller.class);
        new DatePickerFragment(act, "2024-03-07", "day", "app.onDate").show(act.getFragmentManager(), "date");
        idle();
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dd.getDatePicker().getMonth());
        dd.updateDate(2024, 11, 5);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("day|app.onDate|2024-12-05", act.date);

        List<Message> got = new ArrayList<>();
        new TimePickerFragment(catcher(got), "09:05", "time", "app.onTime").show(act.getSupportFragmentManager(), "time");
        idle();
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(8, 7);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(NWConf.HandlerConfig.SELECT_TIME, got.get(0).what);
        assertArrayEquals(new String[] {"app.onTime", "time", "08:07"}, (String[]) got.get(0).obj);
    }

    @Test
    public void pickersOutliveTheActivitysRecreation() {
        ActivityController<Caller> screen = Robolectric.buildActivity(Caller.class).setup();
        new TimePickerFragment(new Handler(Looper.getMainLooper()), "09:05", "time", "app.onTime").show(screen.get().getSupportFragmentManager(), "time");
        new DatePickerFragment(screen.get(), "2024-03-07", "day", "app.onDate").show(screen.get().getFragmentManager(), "date");
        idle();
        screen.recreate();
        idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("time") != null);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("day|app.onDate|2024-03-07", screen.get().date);
    }

    @Test
    public void numberPadKeysAndBarcodeScansReachThePage() {
        Caller act = Robolectric.setupActivity(Caller.class);
        CustomKeyboardView keys = new CustomKeyboardView(act, Robolectric.buildAttributeSet().build());
        keys.setId(View.generateViewId());
        act.root.addView(keys);
        CustomNumberPad pad = new CustomNumberPad(act, R.xml.number_pad);
        pad.setView(act, keys.getId());
        pad.init(act, act.web);
        act.web.customNumberPad = pad;
        CustomNumberPad.show(act, "qty", act.web, 0);
        idle();
        assertTrue(CustomNumberPad.isShow(act.web));
        tap(keys, pad.mKeyboard.getKeys().get(0));
        tap(keys, pad.mKeyboard.getKeys().get(1));
        assertEquals("javascript:$.NWKeyPad.add('qty','12');", lastUrl(act.web));

        InitZxing zxing = InitZxing.getInstance(act);
        zxing.open("barcode1");
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        zxing.put(new Handler(Looper.getMainLooper()), act.web, new Intent().putExtra("SCAN_RESULT", "8801234'5"));
        idle();
        assertEquals("javascript:$.fn.callZxingBarcode('barcode1', '8801234\\u00275'); ", lastUrl(act.web));
    }
}
