/*
 * Tests the screens started for signing, the chatbot page, the map page and the Google map, plus
 * helpers shared by other test classes. open() builds an activity from name, value extras,
 * dialogMessage() reads the latest dialog's message, and waitFor() polls while idling the main
 * looper. pageSends() calls a page's JavaScript bridge method rstUpData through reflection and
 * returns the result intent the screen set.
 */
package com.calnovia.mfcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnovia.mfcm.R;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The screens that callMethod starts for RegSign, CHATBOT, NAVERMAPPRJ and GoogleMapCall. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Builds the screen with the extras callMethod puts in its intent. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the main thread run until done (background downloads post their results to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline (10_000_000_000 ns); the loop ends quietly on timeout, so callers
        // assert afterwards.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            // The real sleep lets background threads progress before idle() runs what they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs tasks due in that span, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls the page's rstUpData as its script would. */
    private static Intent pageSends(Activity activity, String name, String data) throws Exception {
        // Looks up the object registered on the WebView under this JavaScript interface name.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface(name);
        Method rstUpData = bridge.getClass().getMethod("rstUpData", String.class);
        // Lets invoke succeed even when the bridge's class is not public.
        rstUpData.setAccessible(true);
        rstUpData.invoke(bridge, data);
        // Gives work the call posted time to run and set the screen's result.
        idle(200);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void regSignReturnsTheDrawnSignatureAsBase64() {
        SignActivity sign = open(SignActivity.class);
        // Runs tasks already due on the looper before the first press.
        idle(0);
        sign.findViewById(R.id.btnReg).performClick();
        // Registering with nothing drawn gives a prompt dialog, not a result.
        assertEquals("서명 후 등록해주세요.", dialogMessage());

        View pad = ((ViewGroup) sign.findViewById(R.id.cansign)).getChildAt(0);
        // A touch down at (10,10) and a move at event time 10 to (80,60) draw one stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        sign.findViewById(R.id.btnReg).performClick();
        // Lets the registration's posted work run before reading the result.
        idle(1);

        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // signimg carries the signature as Base64-encoded image bytes.
        byte[] jpeg = Base64.decode(shadowOf(sign).getResultIntent().getStringExtra("signimg"), Base64.DEFAULT);
        Bitmap signature = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(pad.getWidth(), signature.getWidth());
        assertEquals(pad.getHeight(), signature.getHeight());
        // the stroke from (10,10) to (80,60), dark on the pad's white
        assertTrue(Color.red(signature.getPixel(45, 35)) < 0x40);
        // (45,35) is the midpoint of the stroke, ((10+80)/2, (10+60)/2); this pixel near the
        // top-right corner lies away from it and must stay near white, the 0xe0 threshold leaving
        // room for compression noise.
        assertTrue(Color.red(signature.getPixel(pad.getWidth() - 10, 10)) > 0xe0);
    }

    @Test
    public void chatbotReturnsThePageResult() throws Exception {
        String url = "https://dev-app.example/chatbot/index.html";
        ChatbotActivity chatbot = open(ChatbotActivity.class, "pCode", "report", "chatboturl", url);
        assertEquals("현장답사 어시스턴트", ((TextView) chatbot.findViewById(R.id.title)).getText().toString());
        assertEquals(url, shadowOf((WebView) chatbot.findViewById(R.id.webView)).getLastLoadedUrl());

        // The data string's fields split on "^|^" into progress, rstCode, pCode and authToken; the
        // returned pCode comes from the page, not the "report" extra.
        Intent result = pageSends(chatbot, "MFCM_Chatbot", "ai end^|^200^|^jqpr^|^token-1");
        assertEquals("ai end", result.getStringExtra("progress"));
        assertEquals("200", result.getStringExtra("rstCode"));
        assertEquals("jqpr", result.getStringExtra("pCode"));
        assertEquals("token-1", result.getStringExtra("authToken"));
    }

    @Test
    public void naverMapPageGetsThePositionAndReturnsItsResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        String url = "https://dev-app.example/map/near.do?prj=12";
        NavermapPrjActivity map = open(NavermapPrjActivity.class, "mapurl", url);
        // The asserted URL carries latitude as hogiid, longitude as jisa and an empty srchstr.
        assertEquals(url + "&hogiid=37.5&jisa=127.25&srchstr=",
                shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadedUrl());
        // "200" is expected as rstCode although the data sent holds only "done" and "1".
        assertEquals("200", pageSends(map, "MFCM_NAVERMAPPRJ", "done^|^1").getStringExtra("rstCode"));
    }

    @Test
    public void googleMapCallShowsThePlace() {
        MapActivity map = open(MapActivity.class,
                "title", "주소 검색", "addr", "서울시 중구 세종대로 110", "lat", "37.5663", "lng", "126.9779");
        assertEquals("주소 검색", ((TextView) map.findViewById(R.id.title)).getText().toString());
        assertEquals("서울시 중구 세종대로 110", ((TextView) map.findViewById(R.id.addr)).getText().toString());
        // The map is expected as a SupportMapFragment in the R.id.map container.
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
    }
}
