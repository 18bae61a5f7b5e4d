/*
 * Shows one place on a Google map. onCreate reads the title, address and coordinates from the
 * starting intent, fills the two text views and asks the map fragment for its map. onMapReady
 * later puts a marker at the coordinates and centres the camera there.
 */
package com.calnovia.mfcm.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calnovia.mfcm.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the place given by GoogleMapCall (extras title, addr, lat, lng) on a Google map, with a
 * marker at lat/lng named by the address.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Kept in fields because onMapReady runs after onCreate has returned, once the map fragment
     * calls back.
     */
    private String addr;
    private String lat;
    private String lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        addr = getIntent().getStringExtra("addr");
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");
        ((TextView) findViewById(R.id.addr)).setText(addr);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The coordinates come as text extras, so they are parsed here. Zoom level 16 is applied
        // together with the centre in one camera move.
        LatLng place = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        googleMap.addMarker(new MarkerOptions().position(place).title(addr));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16));
    }
}
