/*
 * Hosts a full-screen barcode scanner built on the ZXing embedded CaptureManager and
 * DecoratedBarcodeView, with an optional torch toggle button. onCreate wires up the view, the
 * capture manager and the torch listener, then starts decoding. Each later lifecycle callback
 * forwards to that same CaptureManager, so the camera follows the activity. The torch button reads
 * switchFlashlightButtonCheck, which only onTorchOn and onTorchOff change, so the icon and the
 * next action follow the torch state the view reports. Every method catches and logs its own
 * exceptions instead of letting them end the activity.
 */
package com.calnovia.mfcm.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.scan.BackPressCloseHandler;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.talrifen.util.Log;

public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private ImageButton switchFlashlightButton;
    private ImageButton setting_btn;
    private BackPressCloseHandler backPressCloseHandler;
    /**
     * True means the next tap turns the torch on. It starts true in onCreate and only the torch
     * callbacks flip it; a tap never does.
     */
    private Boolean switchFlashlightButtonCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_custom_scanner);

            switchFlashlightButtonCheck = true;

            backPressCloseHandler = new BackPressCloseHandler(this);

            setting_btn = (ImageButton) findViewById(R.id.setting_btn);
            switchFlashlightButton = (ImageButton) findViewById(R.id.switch_flashlight);

            // Devices without a camera flash lose the toggle button entirely. hasFlash returns
            // false on any error, so a failed check also hides the button.
            if (!hasFlash()) {
                switchFlashlightButton.setVisibility(View.GONE);
            }

            barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
            // Registered before the torch can be switched, so onTorchOn and onTorchOff keep the
            // button icon and the flag in step with the real torch.
            barcodeScannerView.setTorchListener(this);

            capture = new CaptureManager(this, barcodeScannerView);
            // The launching intent configures the scan, and savedInstanceState lets the manager
            // restore its state after recreation. decode() then starts listening for a result.
            capture.initializeFromIntent(getIntent(), savedInstanceState);
            capture.decode();
        } catch (Exception e) {
            Log.d("onCreate", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // If onCreate failed before capture was assigned, this call throws and the error is
            // only logged, so the activity stays open without a working scanner.
            capture.onResume();
        } catch (Exception e) {
            Log.d("onCreate", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            capture.onPause();
        } catch (Exception e) {
            Log.d("onPause", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            capture.onDestroy();
        } catch (Exception e) {
            Log.d("onDestroy", e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            capture.onSaveInstanceState(outState);
        } catch (Exception e) {
            Log.d("onSaveInstanceState", e.getMessage());
        }

    }

    @Override
    public void onBackPressed() {
        try {
            backPressCloseHandler.onBackPressed();
        } catch (Exception e) {
            Log.d("onBackPressed", e.getMessage());
        }

    }

    public void switchFlashlight(View view) {
        try {
            // The flag is not flipped here. It changes only after the view confirms the switch
            // through the torch listener.
            if (switchFlashlightButtonCheck) {
                barcodeScannerView.setTorchOn();
            } else {
                barcodeScannerView.setTorchOff();
            }
        } catch (Exception e) {
            Log.d("switchFlashlight", e.getMessage());
        }


    }

    /**
     * Check if the device's camera has a Flashlight.
     *
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash() {
        try {
            return getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
            Log.d("hasFlash", e.getMessage());
            return false;
        }
    }

    @Override
    public void onTorchOn() {
        try {
            switchFlashlightButton.setImageResource(R.drawable.ic_flash_on_white_36dp);
            switchFlashlightButtonCheck = false;
        } catch (Exception e) {
            Log.d("onTorchOn", e.getMessage());
        }


    }

    @Override
    public void onTorchOff() {
        try {
            switchFlashlightButton.setImageResource(R.drawable.ic_flash_off_white_36dp);
            switchFlashlightButtonCheck = true;
        } catch (Exception e) {
            Log.d("onTorchOff", e.getMessage());
        }

    }
}
