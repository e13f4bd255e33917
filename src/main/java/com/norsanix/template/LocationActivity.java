/*
 * Shows one place on a Google map, with a header title, a call button and a directions button,
 * using longitude, latitude, address, title and phone string extras. The map fragment loads
 * asynchronously; onMapReady parses the coordinates, zooms to them and adds a marker with the
 * title and address. A GoogleApiClient for fused location connects in onResume and disconnects in
 * onPause, and onConnected starts location updates. The directions and my-location actions read
 * the last known location only while that client is connected.
 */
package com.norsanix.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsanix.common.AppProperties;

public class LocationActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener , GoogleMap.OnMyLocationButtonClickListener,  OnMapReadyCallback {
	private SupportMapFragment  mapFragment;
	TextView Direction;
	String Loc_longitude,Loc_latitude,address,title;
	RelativeLayout headerLt;
	TextView head;
	TextView call;
	String phone;
	int latitude,longitude;
	RelativeLayout footerLt;
	ImageView userlocation;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The request asks for updates every 5000 ms, accepts them as often as every 16 ms, and uses
	 * high accuracy. One static instance serves every activity instance.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	int op=0;
	private int customColor = Color.BLACK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		Direction=(TextView)findViewById(R.id.direction);
		headerLt = (RelativeLayout)findViewById(R.id.headerLt);
		footerLt = (RelativeLayout)findViewById(R.id.footerLt);
		head = (TextView)findViewById(R.id.head);
		call = (TextView)findViewById(R.id.call);
		userlocation=(ImageView)findViewById(R.id.userlocation);
		userlocation.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		Loc_longitude=getIntent().getExtras().getString("longitude");
		Loc_latitude=getIntent().getExtras().getString("latitude");
		address=getIntent().getExtras().getString("address");
		title=getIntent().getExtras().getString("title");
		phone=getIntent().getExtras().getString("phone");

		try{
			customColor = AppProperties.getHomeInfo(this).getColorInt();
		}catch (Exception e) {
			customColor = Color.BLACK;
		}

		headerLt.setBackgroundColor(customColor);
		footerLt.setBackgroundColor(customColor);
		head.setText(title);

		//Getting reference to SupportMapFragment
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		// Passing this routes the ready map to onMapReady.
		mapFragment.getMapAsync(this);

		// Location client
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
				builder.setMessage("Would you like to call "+title+" ?");
				// Because the dialog is not cancelable, the back key does not close it, and the
				// user must choose Cancel or Call.
				builder.setTitle("Call "+title+"?").setCancelable(false).setNegativeButton("Cancel",new  DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				}).setPositiveButton("Call", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						call();
					}

				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		//show route
		Direction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the client is not connected, a tap does nothing and shows no message.
				if (mGoogleApiClient.isConnected()) {
					Location myLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
					if(myLoc!=null){
						String url = "https://maps.google.com/maps?saddr=";
						// For example, a position of 59.91,10.75 and a destination of
						// "60.39","5.32" give saddr=59.91,10.75&daddr=60.39,5.32.
						String mylocation = (Double.toString(myLoc.getLatitude()) + "," + Double.toString(myLoc.getLongitude())+ "&daddr=");
						String dest = Loc_latitude+","+Loc_longitude;
						// ACTION_VIEW lets any installed maps app or browser open the route URL.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+mylocation+dest));
						startActivity(intent);
					}else{
						Toast.makeText(getApplicationContext(), "Can not determine your location",Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		userlocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMyLocation();
			}
		});

	}

	private void call() {
		try {

			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			// A failure to start it shows "Call Failed".
			Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phone));
			startActivity(dialIntent);			

		} catch (Exception e) {

			e.printStackTrace();

			Toast.makeText(getApplicationContext(), "Call Failed", Toast.LENGTH_SHORT).show();

		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mGoogleApiClient.connect();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Disconnecting here pairs with connect() in onResume, so updates run only while the
		// screen is in the foreground.
		mGoogleApiClient.disconnect();
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		// The updates arrive at onLocationChanged, which takes no action on them; the buttons read
		// getLastLocation instead.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
	}
	@Override
	public void onConnectionSuspended(int cause) {
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onMapReady(GoogleMap googlemap) {
		try {
			// Any exception here, such as a coordinate string that does not parse, is caught, and
			// the map stays at its default view with no marker.
			LatLng theLocation = new LatLng(Double.parseDouble(Loc_latitude),Double.parseDouble(Loc_longitude));
			googlemap.setMyLocationEnabled(true);
			// Zoom level 13 is used here and in showMyLocation, so both views show the same scale.
			googlemap.animateCamera(CameraUpdateFactory.newLatLngZoom(theLocation, 13));
			googlemap.addMarker(new MarkerOptions().title(title).snippet(address).position(theLocation));
			googlemap.setOnMyLocationButtonClickListener(this);
		} catch (Exception e) {

		}

	}
	@Override
	public boolean onMyLocationButtonClick() {
		showMyLocation();
		// Returning true consumes the click, so the map's own camera move does not run, and
		// showMyLocation handles the click instead.
		return true;
	}

	public void showMyLocation() {
		if (mGoogleApiClient.isConnected()) {
			Location myLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if(myLoc!=null){
				LatLng myLocation = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
				mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 13));
				// Each call adds a new marker at the user's position, and earlier markers stay on
				// the map.
				mapFragment.getMap().addMarker(new MarkerOptions().position(myLocation));
			}else{
				Toast.makeText(getApplicationContext(), "Can not determine your location",Toast.LENGTH_SHORT).show();
			}
		}
	}

}
