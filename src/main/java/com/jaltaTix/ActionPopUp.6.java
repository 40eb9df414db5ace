package com.jaltaTix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.MapFragment;
import com.c.AppConfig;
import com.c.ContactInfo;
import com.c.KeyValue;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.InfoWindowAdapter;
import devTools.InfoWindowAdapterV2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup activity that builds several screens: a meeting-type picker with animated selection,
 * calendar export, a location map, a customer form and a message view.
 */
public class ActionPopUp extends BaseActivity2 {

	private KeyValue appointmentType;
	private ContactInfo selectedEmployee;

	LinearLayout appDetailsLayout;
	TextView appointmentWithText, changeEmployeeButton, changeMeetingButton;
	TextView titleText;
	View cellView;
	int collapseHeight, cellHeight2;
	LinearLayout headerLayout;
	ArrayList<KeyValue> categories;
	float endY;
	boolean animated;

	ArrayList<HashMap<String, String>> rowsList;
	final int popupType;
	ArrayList<HashMap<String, Object>> itemsList;

	/**
	 * Bundles one field's widgets with its id, type, label and value. Nothing here fills it, so
	 * any member may still be null.
	 */
	public static class FieldHolder {
		public EditText editText;
		public TextView titleView;
		public TextView valueView;
		public TextView labelView;
		public ImageView imageView;
		public Spinner spinner;
		public RadioGroup radioGroup;
		public String fieldId;
		public String fieldType;
		public String fieldLabel;
		public String fieldValue;
	}

	/**
	 * Clears the container first, so calling this again rebuilds the cells instead of adding
	 * duplicates. Each category gets one cell.
	 */
	public void showMeetings() {
		LinearLayout listsContainer = (LinearLayout) findViewById(R.id.meetingsContainer);
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.cellLayout2);

		listsContainer.removeAllViews();

		for (int i = 0; i < categories.size(); i++) {
			final KeyValue item = categories.get(i);
			final View cell = getLayoutInflater().inflate(
					R.layout.meeting_cell, null);

			// 380 x 200 are raw pixels, not dp, so the cell's physical size changes with screen
			// density.
			LinearLayout.LayoutParams cellPm = new LinearLayout.LayoutParams(
					380, 200);
			cell.setLayoutParams(cellPm);

			final TextView title = (TextView) cell
					.findViewById(R.id.meetingTypeText);

			title.setText(item.getKey());
			title.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// animated is set only when hideMeetingCell's slide ends. So the header is
					// hidden again only after it has fully slid away once.
					if (animated) {
						hideMeetingCell();
						titleText.setVisibility(View.VISIBLE);
					}

					// Activity-wide lookups return the first view in the hierarchy with that id.
					// This is not necessarily the title of the tapped cell, which the inner name
					// shadows.
					final TextView title = (TextView) findViewById(R.id.meetingTypeText);
					final TextView title2 = (TextView) findViewById(R.id.appointmentTypeText);
                    final TextView animatedText = (TextView) findViewById(R.id.meetingTypeTextAnimation);
                    animatedText.setText(item.getKey());
                    animatedText.setTextColor(title2.getCurrentTextColor());

					int[] v1 = new int[2];
					v.getLocationInWindow(v1);

					int[] v2 = new int[2];
					title.getLocationInWindow(v2);

					int[] v3 = new int[2];
					animatedText.getLocationInWindow(v3);

					int[] v4 = new int[2];
					title2.getLocationInWindow(v4);

					int[] v5 = new int[2];
					appointmentWithText.getLocationInWindow(v5);

                    // TranslateAnimation takes offsets from the animated view's own position.
                    // Example: tapped cell at x=400, animated text at x=100 and target at x=40
                    // give fromX 300 and toX -60, so the label flies from the cell to the target.
                    TranslateAnimation bottomUp = new TranslateAnimation(v1[0] - v3[0], v4[0] - v3[0], v1[1] - v3[1], v4[1] - v3[1]);
					bottomUp.setDuration(700);

					AnimationSet atomAnimation = new AnimationSet(false);
					atomAnimation.addAnimation(bottomUp);

					// Bring to front, so that the text are not overlapping!
					animatedText.bringToFront();

					// Hides the tapped cell so the label seems to leave it. It becomes visible
					// again only after the row collapse below finishes.
					v.setVisibility(View.INVISIBLE);

					animatedText.startAnimation(atomAnimation);

					bottomUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
							animatedText.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
							// Once the label arrives, it is hidden and the target text takes the
							// chosen key, so the key is never shown twice.
							animatedText.setVisibility(View.INVISIBLE);
							title2.setText(item.getKey());

							// Collapses the row to a tenth of its current height, e.g. 200 px to
							// 20 px.
							HeightAnimation heightAnimation = new HeightAnimation(scrollView, scrollView.getHeight(), (scrollView.getHeight()/10));
							heightAnimation.setDuration(700);
							scrollView.startAnimation(heightAnimation);

							heightAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation arg0) {

								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationEnd(Animation arg0) {
									v.setVisibility(View.VISIBLE);

									// Runs only after both the flight and the collapse have ended.
									reloadLists(false);
								}
							});
						}
					});

					TextView changeMeetingButton = (TextView) findViewById(R.id.changeMeetingButton);
					changeMeetingButton.setVisibility(View.VISIBLE);

					AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
					alphaAnimation.setDuration(700);
					changeMeetingButton.startAnimation(alphaAnimation);

					// Set at tap time, before any animation ends, so a reset during the animation
					// already sees the selection.
					appointmentType = item;
				}
			});

			listsContainer.addView(cell);
		}
	}

	/**
	 * Clears the employee choice and reverses the employee-side animations.
	 */
	public void resetMeetingView() {

		selectedEmployee = null;
		titleText.setVisibility(View.VISIBLE);
		animated = false;

		// Set alpha on change button
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(700);
		// Fill-after keeps the button at alpha 0 when the fade ends. Its visibility is not
		// changed.
		alphaAnimation.setFillAfter(true);
		changeEmployeeButton.startAnimation(alphaAnimation);

		// Shrink category scrollview
		HorizontalScrollView listsContainer = (HorizontalScrollView) findViewById(R.id.cellLayout);

		HeightAnimation scrollAnimation = new HeightAnimation(listsContainer, listsContainer.getHeight(), collapseHeight);
		scrollAnimation.setDuration(700);
		listsContainer.startAnimation(scrollAnimation);

		// Slide in animation on book with text
		TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f);
		animate.setDuration(700);
		animate.setFillAfter(true);
		appointmentWithText.startAnimation(animate);

		appointmentWithText.setText(AppUtils.getStringPreference("menu_label_213", this));
		ImageView imageView = (ImageView) findViewById(R.id.employeeImagePlaceholder);
		imageView.setVisibility(View.INVISIBLE);

		// selectedEmployee was nulled above, so only appointmentType decides whether the lists
		// reload.
		if(selectedEmployee == null && appointmentType == null) {
			reloadLists(true);
		}
	}

	/**
	 * Mirror of resetMeetingView for the meeting-type side.
	 */
	public void resetAppointmentView() {

		appointmentType = null;
		titleText.setVisibility(View.VISIBLE);
		animated = false;

		changeMeetingButton = (TextView) findViewById(R.id.changeMeetingButton);

		// Set alpha on change button
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(700);
		alphaAnimation.setFillAfter(true);
		changeMeetingButton.startAnimation(alphaAnimation);

		// Shrink category scrollview
		HorizontalScrollView cellLayout2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);

		HeightAnimation scrollAnimation = new HeightAnimation(cellLayout2, cellLayout2.getHeight(), cellHeight2);
		scrollAnimation.setDuration(700);
		cellLayout2.startAnimation(scrollAnimation);

		TextView title = (TextView) findViewById(R.id.appointmentTypeText);
		title.setText(AppUtils.getStringPreference("menu_label_214", this));

		// appointmentType was nulled above, so only selectedEmployee decides whether the lists
		// reload.
		if(selectedEmployee == null && appointmentType == null) {
			reloadLists(true);
		}
	}

	public void hideMeetingCell() {
		TranslateAnimation bottomUp = new TranslateAnimation(
				headerLayout.getX(), headerLayout.getX(), headerLayout.getY(), endY);

		bottomUp.setDuration(700);
		bottomUp.setFillAfter(true);

		bottomUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				headerLayout.setVisibility(View.GONE);
				// Set only at the end of the slide, so taps during the slide do not start another
				// one.
				animated = true;
			}
		});

		headerLayout.startAnimation(bottomUp);
	}

	/**
	 * The cell tag must start with "start,end" in seconds. A non-numeric part throws
	 * NumberFormatException, and fewer than two parts throw ArrayIndexOutOfBoundsException.
	 */
	public void addToCalendar() {

		TextView textDetailsMeeting = (TextView) appDetailsLayout.findViewById(R.id.textDetailsMeeting);
		TextView textDetailsWith = (TextView) appDetailsLayout.findViewById(R.id.textDetailsWith);
		EditText edittextRequest = (EditText) appDetailsLayout.findViewById(R.id.edittextRequest);

		String[] tags = cellView.getTag().toString().split(",");

		// Seconds to milliseconds, e.g. "3600,7200" gives 3,600,000 and 7,200,000 ms.
		Long startTime = Long.parseLong(tags[0]) * 1000;
		Long endTime = Long.parseLong(tags[1]) * 1000;

		startTime = AppUtils.toUtcMillis(startTime);
		endTime = AppUtils.toUtcMillis(endTime);

		// API 14 and later insert the event directly. Older versions hand it to the calendar
		// editor through an intent.
		if (Build.VERSION.SDK_INT >= 14) {
            int calId = 0;
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT,
                    CalendarContract.Calendars.ACCOUNT_NAME
            };

            Uri uri = Uri.parse("content://com.android.calendar/calendars");
            // A null projection returns every column. The array above is used only for column
            // names.
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    int idInx = cursor.getColumnIndex(projection[0]);
                    int emailInx = cursor.getColumnIndex(projection[2]);
                    int nameInx = cursor.getColumnIndex(projection[3]);

                    do {
                        String id = cursor.getString(idInx);
                        String email = cursor.getString(emailInx);
                        String name = cursor.getString(nameInx);

                        // The calId check keeps the first calendar whose owner account equals its
                        // account name. Rows with a null owner or name are skipped.
                        if (calId == 0 && email != null && name != null && email.equals(name)) {
                            calId = Integer.parseInt(id);
                        }

                    } while (cursor.moveToNext());

                    cursor.close();
                }

                Calendar cal = Calendar.getInstance();

                // With no matching calendar, the event goes to calendar id 1.
                if (calId == 0) {
                    calId = 1;
                }

                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startTime);
                values.put(CalendarContract.Events.DTEND, endTime);
                values.put(CalendarContract.Events.TITLE, textDetailsMeeting.getText().toString());
                values.put(CalendarContract.Events.DESCRIPTION, String.format("%s\n%s", textDetailsWith.getText(), edittextRequest.getText()));
                values.put(CalendarContract.Events.CALENDAR_ID, calId);
                values.put(CalendarContract.Events.HAS_ALARM, 1);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, cal.getTimeZone().getID());

                // Without WRITE_CALENDAR the method returns before setResult and finish, so the
                // popup stays open and nothing is written.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // No permission, return
                    return;
                }
                // The returned URI ends in the new event id, which the 15-minute reminder is
                // attached to.
                Uri urik = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                if (urik != null) {
                    Long eventID = Long.parseLong(urik.getLastPathSegment());
                    //set reminder, 15 minutes
                    AppUtils.addCalendarReminder(cr, eventID, 15);
                }
            }
            // Also reached when the calendar query returns no rows, so result 2 does not prove an
            // event was inserted.
            setResult(2, null);
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", startTime);
            intent.putExtra("hasAlarm", 1);
            intent.putExtra("endTime", endTime);
            intent.putExtra("title", textDetailsMeeting.getText().toString());
            intent.putExtra("description", String.format("%s\n%s", textDetailsWith.getText(), edittextRequest.getText()));
            // Request code 8 identifies the editor's result.
            startActivityForResult(intent, 8);
        }
	}

	MapFragment mapFragment;
	GoogleMap mapView;
	String address = "";

	JSONObject detailsJson;

	/**
	 * Both location permissions are required. Otherwise they are requested with request code 1,
	 * and no map or refreshView happens here.
	 */
	public void showMap() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// Within this method mapFragment is assigned only in the first branch and mapView only
			// in the second.
			if(AppUtils.isKindleFire()){
				mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
			}
			else{
				mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
			}

            if (address != null && mapView != null) {

                mapView.a(true);

                Geocoder geoCoder = new Geocoder(ActionPopUp.this, Locale.getDefault());

                double latitude = 0;
                double longitude;

                try {
                    // Only the first geocoder match is used. With none, the marker goes to 0,0.
                    List<Address> addresses = geoCoder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        latitude = addresses.get(0).getLatitude();
                        longitude = addresses.get(0).getLongitude();
                    } else {
                        longitude = 0;
                        latitude = 0;
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                    // The catch leaves latitude at 0 unless the exception came after it was
                    // assigned.
                    longitude = 0;
                }

                LatLng latLong = new LatLng(latitude, longitude);

                ImageLoader imageLoader = new ImageLoader(ActionPopUp.this);

                Bitmap bm = null;

                try {
                    bm = imageLoader.loadBitmap(
                            AppConfig.ThemeSettings.getIconUrl(),
                            String.format("bizImages/%s",
                                    AppConfig.ThemeSettings.getBizId()), 50, 50);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                }

                MarkerOptions markerOptions;

                // If the icon failed to load, bm is null and the default marker is used.
                if (bm != null) {
                    markerOptions = new MarkerOptions()
                            .position(latLong)
                            .a(AppConfig.ThemeSettings.getMarkerTitle())
                            .b(address)
                            .icon(BitmapDescriptorFactory.fromBitmap(bm));
                } else {
                    markerOptions = new MarkerOptions()
                            .position(latLong)
                            .a(AppConfig.ThemeSettings.getMarkerTitle())
                            .b(address);
                }

                mapView.addMarker(markerOptions);

                // Zoom level 14 centred on the geocoded point.
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(latLong, 14);
                mapView.a(zoom);

                mapView.a(new InfoWindowAdapter(getLayoutInflater(), bm));
            }

			if (address != null && mapFragment != null)
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                AmazonMap aMap = mapFragment.getMap();

                // Pick the most accurate last known location of all enabled providers
                Location location = null;
                // Keeps the last-known fix with the smallest accuracy radius. It affects only the
                // warning below, not the marker.
                for (String provider : locationManager.getProviders(true)) {
                    // If both permissions are missing, this returns before the map setup and
                    // refreshView.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    if (location == null || l.getAccuracy() < location.getAccuracy()) {
                        location = l;
                    }
                }
                aMap.a(true);

                if (location == null) {
                    Log.w("ActionPopUp Worning", "Could not obtain location");
                }

                Geocoder coder = new Geocoder(this, Locale.getDefault());

                double latitude = 0;
                double longitude;

                try {
                    List<Address> addresses = coder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        latitude = addresses.get(0).getLatitude();
                        longitude = addresses.get(0).getLongitude();
                    } else {
                        longitude = 0;
                        latitude = 0;
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                    longitude = 0;
                }

                // If geocoding left latitude at 0, the coordinates come from
                // results[0].geometry.location of detailsJson. A JSONException leaves the earlier
                // values.
                if (latitude == 0) {
                    try {
                        longitude = ((JSONArray) detailsJson.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        latitude = ((JSONArray) detailsJson.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                com.amazon.geo.mapsv2.model.LatLng latLong = new com.amazon.geo.mapsv2.model.LatLng(latitude, longitude);



                ImageLoader imageLoader = new ImageLoader(ActionPopUp.this);

                Bitmap bm = null;

                try {
                    bm = imageLoader.loadBitmap(
                            AppConfig.ThemeSettings.getIconUrl(),
                            String.format("bizImages/%s",
                                    AppConfig.ThemeSettings.getBizId()), 50, 50);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                }

                com.amazon.geo.mapsv2.model.MarkerOptions markerOptions;

                if (bm != null) {
                    com.amazon.geo.mapsv2.model.BitmapDescriptor bitmapMarker = com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.fromBitmap(bm);

                    markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions()
                            .position(latLong)
                            .b(AppConfig.ThemeSettings.getMarkerTitle())
                            .a(address)
                            .icon(bitmapMarker);
                } else {
                    markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions()
                            .position(latLong)
                            .b(AppConfig.ThemeSettings.getMarkerTitle())
                            .a(address);
                }

                aMap.addMarker(markerOptions);

                aMap.a(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(latLong, 14));

                aMap.a(new InfoWindowAdapterV2(getLayoutInflater(), bm));
            }

			// Reached only when both location permissions are granted.
			refreshView();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					1);
		}
	}

	LinearLayout formContainer;
	DatabaseHelper database2;
	Cursor customerCursor;
	String customerId;
	String saveMode;

	public void initCustomerForm() {

		LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);

		// Background type "2" tints the overlay. The overlay alpha setting must parse as a float,
		// e.g. "0.6".
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		// Without an explicit customer, the device id serves as the customer key.
		if (customerId == null) {
			customerId = app.device.DeviceInfo.deviceId;
		}

		TextView btnOK = (TextView) findViewById(R.id.btn_ok);

		database2 = new DatabaseHelper(this);
		customerCursor = database2
				.query(String.format(
						"SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
						(AppConfig.ThemeSettings.getBizId()), customerId));
		// An existing row switches the form to update mode. Otherwise saveMode keeps its prior
		// value.
		if (customerCursor.getCount() > 0) {
			saveMode = "update";
			btnOK.setText(AppUtils.getStringPreference("menu_label_177", this));
		} else {
			btnOK.setText(AppUtils.getStringPreference("menu_label_10", this));
		}

		formContainer = (LinearLayout) findViewById(R.id.listBtnFields);
		final HashMap<String, Object> map = AppConfig.ThemeSettings.getCustomerFields();

		int fields = map.size();

		// Fields are looked up by keys "0" to size-1. A missing key passes null to
		// addCustomerField.
		for (int i = 0; i < fields; i++) {
			JSONObject json = (JSONObject) map.get(String.valueOf(i));
			addCustomerField(json);
		}

		refreshView();
	}

	String cardCvv = "";
	String currentCode = "0";
	String appointmentNote;
	String appointmentTime;

	/**
	 * Shows appointmentNote as text and a web view below it.
	 */
	public void showPushMessage2() {

		LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);

		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		LinearLayout mainInclude = (LinearLayout) findViewById(R.id.main_include);

		TextView text = (TextView) findViewById(R.id.txtPush);
		text.setText(appointmentNote);
		text.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

		LinearLayout line = (LinearLayout) findViewById(R.id.line);
		line.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

		WebView webMessageView = new WebView(this);
		webMessageView.setHorizontalScrollBarEnabled(false);
		webMessageView.setVerticalScrollBarEnabled(true);
		webMessageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webMessageView.setScrollbarFadingEnabled(false);

		WebSettings webSettings = webMessageView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Fixed 650 px height, replacing the WRAP_CONTENT set above.
		rlp.height = 650;

		webMessageView.setLayoutParams(rlp);

		// Code "0" renders the local HTML in appointmentTime. Any other code loads the remote page
		// instead.
		if (currentCode.equals("0")) {
			webMessageView.loadDataWithBaseURL(
					null,
					appointmentTime,
					"text/html", "UTF-8", null);

			// Keep showing the message content instead of following links
			webMessageView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any link tap reloads the same HTML, and returning true stops the navigation.
					webMessageView.loadDataWithBaseURL(
							null,
							appointmentTime,
							"text/html", "UTF-8", null);
					return true;
				}

			});

		} else {
			webMessageView.loadUrl(String.format("%s/api/display_push.php?push_id=%s", AppUtils.getStringPreference("paptapUrl", ActionPopUp.this), requestCode));
		}

		// Both calls make the web view transparent so the themed overlay shows through.
		webMessageView.setBackgroundResource(android.R.color.transparent);
		webMessageView.setBackgroundColor(0);

		mainInclude.addView(webMessageView);

		refreshView();
	}
}
