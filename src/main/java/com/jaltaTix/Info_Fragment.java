/*
 * Renders a page of content elements and, for shop items, option pickers that narrow the item's
 * variants and drive an add-to-cart button. onCreateView reads the current item and its base
 * price, then starts loadData, which fetches on a worker thread and posts a result code to
 * MessageHandler. On the main thread the handler calls loadElements or loadVariants; each walks
 * items, sets currentElement and dispatches through renderElement to a public element_<type>
 * method that inflates a view and appends it to contentLayout. Option clicks go through
 * selectAttribute, which updates attributeSelections, selectedVariants and selectedKeys and
 * redraws the pickers; updatePrice then reads selectedVariants.
 */
package com.jaltaTix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c.AppConfig;
import com.c.CartDatabase;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.pt120698a.R;
import com.viewpagerindicator.CirclePageIndicator;

import app.device.DeviceInfo;
import devTools.ServerApi;
import devTools.AppUtils;
import devTools.AspectRatioImageView;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as activity, layoutInflater, imageLoader, webView, videoWebView, modId, bizId and
 * errorMessage are used here without being declared in this class, so they come from
 * BizMenuFragment or its ancestors.
 */
public class Info_Fragment extends BizMenuFragment {
	// Fields
	HashMap<String, Object> currentElement;
	ImageView playButton;
	ImageView pauseButton;
	LinearLayout.LayoutParams itemLayoutParams;
	ProgressBar progressBar;
	ImageView audioIndicator;
	FragmentManager fragmentManager;
	LinearLayout contentLayout;

	/**
	 * Replaced on the worker thread by the fetch result and read later on the main thread by the
	 * handler, loadVariants and element_shop_button.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	BizMenuFragment.VideoWebViewClient webViewClient;
	/**
	 * Starts true and is set false by the first pause or completion; togglePlayback uses it to
	 * choose between preparing the player and simply starting it again.
	 */
	boolean isAudioPrepared = true;
	/**
	 * Hex colour of the swatch being built; falls back to the theme text colour when an option has
	 * no data value.
	 */
	String optionColor = "FFFFFF";
	/**
	 * Every variant built by loadVariants, each as {id, surcharge, sku, attr:[{val_id, attr_id}],
	 * values, server_values}; selectAttribute filters it against the current picks.
	 */
	JSONArray variantList = new JSONArray();
	/**
	 * Variants still matching every non-empty pick; a length of exactly 1 means one variant is
	 * determined, which updatePrice and the cart button rely on. Empty until the first option
	 * click.
	 */
	JSONArray selectedVariants = new JSONArray();
	/**
	 * Holds the fragment only weakly, so a message that arrives after the fragment is collected is
	 * dropped.
	 */
	private final MessageHandler handler = new MessageHandler(this);
	ElementTag selectedTag;
	/**
	 * Keyed by an attribute element's md_row_id; each value holds view, attrArray, selectedID
	 * (empty for no pick), selectedType and workingElement, as stored by the registration branch
	 * of selectAttribute.
	 */
	HashMap<String, JSONObject> attributeSelections = new HashMap<String, JSONObject>();
	/**
	 * Set of "attrId-valId" keys found in selectedVariants, used to decide which options remain
	 * clickable; the map values are always empty strings.
	 */
	HashMap<String, String> selectedKeys = new HashMap<String, String>();

	private GoogleMap googleMap;
	SupportMapFragment mapFragment;
	View mapContainer;
	/**
	 * The current shop item from AppConfig; md_price seeds basePrice and item_sku is copied into
	 * every variant, so loadVariants needs item_sku when variants exist.
	 */
	HashMap<String, Object> itemData = new HashMap<String, Object>();
	/**
	 * basePrice stays fixed once read; totalPrice is basePrice plus the surcharge of the single
	 * matching variant, or basePrice alone otherwise.
	 */
	float basePrice = (float) 0.0;
	float totalPrice = (float) 0.0;
	int quantity = 1;
	/**
	 * Null until element_shop_button runs, which is why updatePriceLabel checks it before use.
	 */
	TextView addToCartButton;

	/**
	 * Fetches on a worker thread and reports through handler. It sends 3 for modId "3" or "9"
	 * (always fetched, shown as variants), 1 when getConnectionStatus() is 2 (no fetch), 2 after a
	 * fetch, and 0 on any exception.
	 */
	private void loadData() {
		// Runs on the calling thread, before the worker starts.
		setHeaderTitle(bizModName);
		new Thread(new Runnable() {
			@SuppressLint("FloatMath")
			public void run() {
				try {
					// Both branches fetch with the same arguments; only the second consults the
					// connection status and can skip the fetch.
					if (modId.equals("3") || modId.equals("9")) {
						items = ServerApi.getLevels(bizId, modId, msLevelNo, mdParent, AppUtils.getStringPreference("CAT_ID", activity),
								AppUtils.getStringPreference("SUB_CAT_ID", activity), activity);
						handler.sendEmptyMessage(3);
					} else {
						// With status 2 nothing is fetched, and code 1 makes the handler render
						// from AppConfig.ThemeSettings.getLevels.
						if (getConnectionStatus() == 2)
							handler.sendEmptyMessage(1);
						else {
							items = ServerApi.getLevels(bizId, modId, msLevelNo, mdParent,
									AppUtils.getStringPreference("CAT_ID", activity), AppUtils.getStringPreference("SUB_CAT_ID", activity), activity);
							handler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					// errorMessage is set before the message is sent so the handler's toast shows
					// this text.
					errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Runs on the thread whose looper it was created with and turns the worker's result codes into
	 * UI work; the codes are checked independently, but each message carries only one.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<Info_Fragment> fragmentRef;

		public MessageHandler(Info_Fragment fragment) {
			this.fragmentRef = new WeakReference<Info_Fragment>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			Info_Fragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Code 0: shows the error toast and leaves the page.
				if (message.what == 0) {
					AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id),
							fragment.errorMessage, "error");
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if (message.what == 1) {
					fragment.loadElements();
				}
				// Code 2: stores the fetched list through appState, then loadElements, which
				// reloads items from AppConfig.ThemeSettings.getLevels instead of using the
				// fetched list directly; a failure here is only printed.
				if (message.what == 2) {
					try {
						((BaseActivity) fragment.getActivity()).appState.saveLevels(fragment.items, fragment.activity);
						fragment.loadElements();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Code 3: builds variants and pickers from the fetched list as it stands, without
				// saving it.
				if (message.what == 3) {
					fragment.loadVariants();
				}
				super.handleMessage(message);
			}
		}
	}

	/**
	 * Builds one outlined swatch per attribute value into colorContainer. With avoidUnselectable
	 * set, a value whose key is not in selectedKeys is dimmed to 0.3 alpha and gets no click
	 * listener. currentElement must be the attribute's own element, since its md_row_id is used
	 * both for the key and for the tags.
	 */
	private void addColorOptions(View rootView, final JSONArray variants, boolean avoidUnselectable) {

		// Load colour variants
		final LinearLayout colorContainer = (LinearLayout) rootView.findViewById(R.id.colorContainer);
		// Clearing first lets selectAttribute call this again to redraw the same container without
		// duplicating swatches.
		if (colorContainer.getChildCount() > 0)
			colorContainer.removeAllViews();

		//Load colors
		for (int i = 0; i < variants.length(); i++) {
			boolean selectableOption = true;

			// Validate options
			if (avoidUnselectable) {
				try {
					// The key joins the attribute row id and the value id, e.g. row "12" and value
					// "5" give "12-5", matching the attr_id-val_id keys selectAttribute stores, so
					// an attribute element's md_row_id must equal the attr_id used in its
					// variants.
					if (!selectedKeys.containsKey(String.format("%s-%s", currentElement.get("md_row_id"), variants.getJSONObject(i).getString("id"))))
						selectableOption = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Create new buttons
			View buttonView = layoutInflater.inflate(R.layout.element_one_color, null);
			final TextView txtColor = (TextView) buttonView.findViewById(R.id.txtColor);
			final LinearLayout linearShape = (LinearLayout) buttonView.findViewById(R.id.colorShape);
			final LinearLayout markedLayout = (LinearLayout) buttonView.findViewById(R.id.colorLayout);

			try {
				optionColor = (AppUtils.isEmptyOrNull(variants.getJSONObject(i).getString("data")) ? AppConfig.ThemeSettings.getTextColor() : variants.getJSONObject(i).getString("data"));
				txtColor.setText(String.format("%s", variants.getJSONObject(i).getString("name")));
				txtColor.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				// Only the outline takes the option colour here; highlightSelectedColor fills the
				// shape when this value is the current pick.
				GradientDrawable sd = (GradientDrawable) linearShape.getBackground();
				sd.setStroke(2, Color.parseColor(optionColor));
				sd.setColor(ContextCompat.getColor(activity, R.color.transparent));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Assign tags
			selectedTag = new ElementTag();
			selectedTag.position = i;
			selectedTag.rowId = currentElement.get("md_row_id").toString();
			markedLayout.setTag(selectedTag);

			// Register clicks
			if (selectableOption) {
				markedLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedTag = (ElementTag) v.getTag();

						int position = selectedTag.position;
						String rowId = selectedTag.rowId;

						// Apply selected theme
						applyColorSwatches(colorContainer, variants);

						// selectOption must run before the highlight: it toggles selectedID, so
						// clicking the current pick clears it and the highlight check that follows
						// then finds no match and leaves the swatch unfilled.
						try {
							selectOption(rowId, variants.getJSONObject(position).getString("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							highlightSelectedColor(rowId, variants.getJSONObject(position).getString("id"),
									variants.getJSONObject(position).getString("data"), linearShape, txtColor);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Recomputed after every click because the pick may have narrowed
						// selectedVariants to one variant or widened it again.
						updatePrice();
					}
				});
			} else
				markedLayout.setAlpha(0.3f);

			// Check previous selection
			try {
				// Restores the fill for the stored pick when the swatches are rebuilt during a
				// redraw; on the first build no selection is registered yet, so nothing is filled.
				highlightSelectedColor(currentElement.get("md_row_id").toString(),
						variants.getJSONObject(i).getString("id"),
						variants.getJSONObject(i).getString("data"), linearShape, txtColor);
			} catch (JSONException e) {
				e.printStackTrace();
			}


			//Add to view
			colorContainer.addView(buttonView);
		}

	}

	/**
	 * Works in two modes. An empty optionID with a non-null view registers an attribute and its
	 * values with no pick; any other call toggles optionID for currentRowID, recomputes the
	 * matching variants and redraws the pickers. selectOption always passes a null view, so every
	 * click takes the toggle path.
	 */
	private void selectAttribute(String currentRowID, Object selectedView, String optionID, JSONArray variants, String elementType) {

		if (!optionID.equals("") || selectedView == null) {

			// Check for previous values
			try {
				boolean selected = false;
				// Picking the current value again clears it; selected records that so the clicked
				// picker is redrawn too.
				if (attributeSelections.get(currentRowID).getString("selectedID").equals(optionID)) {
					attributeSelections.get(currentRowID).put("selectedID", "");
					selected = true;
				} else
					attributeSelections.get(currentRowID).put("selectedID", optionID);


				// Build combinations
				selectedVariants = new JSONArray();
				for (int i = 0; i < variantList.length(); i++) {
					JSONObject variant = variantList.getJSONObject(i);
					JSONArray varIDs = variant.getJSONArray("attr");

					// Iterate through previous selections
					boolean validVariant = true;
					for (int j = 0; j < varIDs.length(); j++) {
						JSONObject varItem = (JSONObject) varIDs.get(j);

						JSONObject selectedVariant = attributeSelections.get(varItem.getString("attr_id"));

						// Check if combination is valid
						if (!selectedVariant.getString("selectedID").equals("") && !selectedVariant.getString("selectedID").equals(varItem.getString("val_id")))
							validVariant = false;
					}

					if (validVariant)
						selectedVariants.put(variant);
				}

				// Auto fill values if we have only one choice
				if (selectedVariants.length() == 1) {

					for (Map.Entry<String, JSONObject> entry : attributeSelections.entrySet()) {
						String attributeID = entry.getKey();
						JSONObject attributeObject = entry.getValue();

						if (attributeObject.getString("selectedID").isEmpty()) {
							// Restore selection
							JSONArray varIDs = selectedVariants.getJSONObject(0).getJSONArray("attr");

							for (int i = 0; i < varIDs.length(); i++) {
								JSONObject varItem = (JSONObject) varIDs.get(i);
								if (varItem.getString("attr_id").equals(attributeID))
									attributeObject.put("selectedID", varItem.getString("val_id"));
							}
						}
					}
				}

				// Collect the attribute values that are still available
				selectedKeys = new HashMap<String, String>();
				for (int i = 0; i < selectedVariants.length(); i++) {
					JSONObject selectedVariant = selectedVariants.getJSONObject(i);
					JSONArray varIDs = selectedVariant.getJSONArray("attr");

					// Iterate through selections and store unique identifiers
					for (int j = 0; j < varIDs.length(); j++) {
						JSONObject varItem = (JSONObject) varIDs.get(j);
						selectedKeys.put(String.format("%s-%s", varItem.getString("attr_id"), varItem.getString("val_id")), "");
					}
				}

				// Redraw UI
				for (Map.Entry<String, JSONObject> entry : attributeSelections.entrySet()) {
					String attributeID = entry.getKey();
					JSONObject attributeObject = entry.getValue();

					// The clicked picker is skipped unless it was just cleared, because its own
					// click handler already highlights the new pick; every other picker is rebuilt
					// with unavailable values dimmed.
					if (!attributeID.equals(currentRowID) || selected) {
						String setType = attributeObject.getString("selectedType");

						// The builders read md_row_id from currentElement, so it is pointed at
						// each attribute's stored element first; it is left pointing at the last
						// one redrawn.
						currentElement = (HashMap<String, Object>) attributeObject.get("workingElement");

						// Only the two picker types are redrawn; any other stored type is ignored.
						switch (setType) {
							case "color_attr":
								addColorOptions((View) attributeObject.get("view"), attributeObject.getJSONArray("attrArray"), true);
								break;
							case "list_attr":
								addTypeOptions((View) attributeObject.get("view"), attributeObject.getJSONArray("attrArray"), true);
								break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			// Register the attribute with its starting selection
			JSONObject selection = new JSONObject();
			try {
				selection.put("view", selectedView);
				selection.put("attrArray", variants);
				selection.put("selectedID", optionID);
				selection.put("selectedType", elementType);
				selection.put("workingElement", currentElement);
				attributeSelections.put(currentRowID, selection);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void selectOption(String currentRowID, String optionID) {
		// Select an option of an already registered attribute
		selectAttribute(currentRowID, null, optionID, null, "");
	}

	/**
	 * Inverts the option's colours (background-coloured text on a text-coloured fill) only when
	 * optionID is the stored pick for the row; an unregistered row or another pick leaves the view
	 * as it is, and any error is only printed.
	 */
	private void highlightSelectedText(String currentRowID, String optionID, TextView currentTextView) {
		try {
			//Check if selected
			if (attributeSelections.get(currentRowID) != null) {
				if (attributeSelections.get(currentRowID).getString("selectedID").equals(optionID)) {
					currentTextView.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
					GradientDrawable sd = (GradientDrawable) currentTextView.getBackground();
					sd.setColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the swatch with its own colour, or the theme text colour when colorCode is empty, and
	 * underlines its label, but only when optionID is the stored pick for the row.
	 */
	private void highlightSelectedColor(String currentRowID, String optionID, String colorCode, LinearLayout currentColorView, TextView currentTextView) {
		try {
			//Check if selected
			if (attributeSelections.get(currentRowID) != null) {
				if (attributeSelections.get(currentRowID).getString("selectedID").equals(optionID)) {

					String colorData = (AppUtils.isEmptyOrNull(colorCode) ? AppConfig.ThemeSettings.getTextColor() : colorCode);

					GradientDrawable sd = (GradientDrawable) currentColorView.getBackground();
					sd.setColor(Color.parseColor(colorData));
					currentTextView.setPaintFlags(currentTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updatePriceLabel(boolean displayPrice) {
		if (addToCartButton != null) {
			// The English locale keeps a dot as the decimal separator; a total of 12.5 is shown as
			// "<label> 12.50 <symbol>".
			addToCartButton.setText(String.format(Locale.ENGLISH, "%s %.2f %s", AppUtils.getStringPreference("menu_label_304", activity), totalPrice, AppConfig.ThemeSettings.getCurrencySymbol()));

			if (displayPrice)
				addToCartButton.setVisibility(View.VISIBLE);
			else
				addToCartButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds text buttons for a list attribute and wraps them into horizontal rows by measured
	 * width, with the same dimming and tagging rules as addColorOptions.
	 */
	private void addTypeOptions(View rootView, final JSONArray variants, boolean avoidUnselectable) {

		// Load typology variants
		final LinearLayout typeContainer = (LinearLayout) rootView.findViewById(R.id.typeContainer);
		if (typeContainer.getChildCount() > 0)
			typeContainer.removeAllViews();

		// Rows wrap once their summed button widths reach the screen width less 70 pixels.
		int wScreen = DeviceInfo.screenWidth - 70;
		int wRow = 0;

		// Create top layout
		LinearLayout layParent = new LinearLayout(activity);
		layParent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		layParent.setOrientation(LinearLayout.HORIZONTAL);

		// Load types
		for (int i = 0; i < variants.length(); i++) {

			// Mark availability
			boolean selectableOption = true;
			if (avoidUnselectable) {
				try {
					if (!selectedKeys.containsKey(String.format("%s-%s", currentElement.get("md_row_id"), variants.getJSONObject(i).getString("id"))))
						selectableOption = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Create new buttons
			View buttonView = layoutInflater.inflate(R.layout.element_one_type, null);
			final TextView txtType = (TextView) buttonView.findViewById(R.id.txtType);

			try {
				txtType.setText(String.format("%s", variants.getJSONObject(i).getString("name")));
				txtType.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				GradientDrawable sd = (GradientDrawable) txtType.getBackground();
				sd.setStroke(2, Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				sd.setColor(ContextCompat.getColor(activity, R.color.transparent));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Assign tags
			selectedTag = new ElementTag();
			selectedTag.position = i;
			selectedTag.rowId = currentElement.get("md_row_id").toString();
			txtType.setTag(selectedTag);

			// Register clicks
			if (selectableOption) {
				txtType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedTag = (ElementTag) v.getTag();

						int position = selectedTag.position;
						String rowId = selectedTag.rowId;

						// Apply selected theme
						applyTextTheme(typeContainer);

						try {
							selectOption(rowId, variants.getJSONObject(position).getString("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							highlightSelectedText(rowId, variants.getJSONObject(position).getString("id"), txtType);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						updatePrice();
					}
				});
			} else {
				txtType.setAlpha(0.3f);
			}

			// Calculate row width
			buttonView.measure(0, 0);
			wRow += buttonView.getMeasuredWidth();
			// When adding a button reaches the limit, the current row is attached and that button
			// starts the next one. Example: limit 1010 and widths 400, 400, 300 give running sums
			// 400, 800, 1100, so the third button opens a second row and wRow resets to 300.
			if (wRow >= wScreen) {
				typeContainer.addView(layParent);

				// Start new row layout and add element to new parent
				layParent = new LinearLayout(activity);
				layParent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				layParent.setOrientation(LinearLayout.HORIZONTAL);
				layParent.addView(buttonView);
				wRow = buttonView.getMeasuredWidth();
			} else
				layParent.addView(buttonView);

			// Check previous selection
			try {
				highlightSelectedText(currentElement.get("md_row_id").toString(),
						variants.getJSONObject(i).getString("id"), txtType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Attaches the last row, which the loop leaves pending.
		typeContainer.addView(layParent);
	}

	/**
	 * Sets up the native audio controls in rootView; the progress bar maximum of 100 matches the
	 * buffering percentage written to its secondary progress in prepareMediaPlayer. Needs
	 * currentElement to hold md_desc.
	 */
	private void setupAudioPlayer(View rootView) {
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		progressBar.getProgressDrawable().setColorFilter(
				Color.parseColor(AppConfig.ThemeSettings.getAccentColor()), PorterDuff.Mode.SRC_IN);
		progressBar.setMax(100);
		TextView textSongName = (TextView) rootView.findViewById(R.id.textSongName);
		textSongName.setText(currentElement.get("md_desc").toString());
		textSongName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		playButton = (ImageView) rootView.findViewById(R.id.buttonPlay);
		imageLoader.loadDrawableAsync(String.format("%s/templates/%s/play.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()),
				"play.svg", playButton, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
				AppConfig.ThemeSettings.getAccentColor(), 36, 36
		);
		pauseButton = (ImageView) rootView.findViewById(R.id.buttonStopPlay);
		imageLoader.loadDrawableAsync(String.format("%s/templates/%s/pause.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()),
				"pause.svg", pauseButton, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
				AppConfig.ThemeSettings.getAccentColor(), 36, 36
		);


		audioIndicator = (ImageView) rootView.findViewById(R.id.audioIndicator);
		imageLoader.loadDrawableAsync(String.format("%s/templates/%s/volume_pause.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()),
				"volume_pause.svg", audioIndicator, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
				AppConfig.ThemeSettings.getAccentColor(), 18, 18
		);

		playButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						togglePlayback();
					}
				});
		pauseButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						pauseAudio();
					}
				});
	}

	/**
	 * Renders every element of the level from AppConfig.ThemeSettings.getLevels in order, then
	 * hides the progress indicator.
	 */
	private void loadElements() {

		// Initialize image loader
		imageLoader = new ImageLoader(activity);
		items = AppConfig.ThemeSettings.getLevels(modId, msLevelNo, mdParent);
		// Set global variables
		itemLayoutParams = new LinearLayout.LayoutParams(-1,
				-2);
		// Media height is 0.55 of the screen width, e.g. 594 pixels on a 1080-pixel-wide screen;
		// element_Slider and element_Video use these params.
		itemLayoutParams.height = Double.valueOf(0.55 * DeviceInfo.screenWidth).intValue();
		webViewClient = new BizMenuFragment.VideoWebViewClient();

		// Load elements
		for (HashMap<String, Object> ff : items) {
			currentElement = ff;
			try {
				// A failure in one element, including a type with no element_ method, is printed
				// and the loop moves on to the next.
				renderElement(currentElement.get("md_type").toString());
			} catch (Exception e) {
				// elements internal method missing
				e.printStackTrace();
			}
		}

		((BaseActivity) getActivity()).dismissProgress();
	}

	/**
	 * Runs only when the first item has no sub_cat_id; otherwise it just hides the progress
	 * indicator. It needs a non-empty items list because it reads items.get(0).
	 */
	private void loadVariants() {
		if (items.get(0).get("sub_cat_id") == null) {

			// Initialize image loader
			imageLoader = new ImageLoader(activity);

			// Set global variables
			itemLayoutParams = new LinearLayout.LayoutParams(-1, -2);
			itemLayoutParams.height = Double.valueOf(0.55 * DeviceInfo.screenWidth).intValue();
			webViewClient = new BizMenuFragment.VideoWebViewClient();

			// Load attributes
			HashMap<String, String> attributeList = new HashMap<String, String>();
			// First pass maps each non-variant element's md_row_id to its md_head, so the second
			// pass can label variant values whatever order the elements come in.
			for (HashMap<String, Object> ff : items) {
				if (!ff.containsKey("variants"))
					attributeList.put(ff.get("md_row_id").toString(), ff.get("md_head").toString());
			}

			// Load elements
			for (HashMap<String, Object> ff : items) {
				currentElement = ff;
				try {
					if (currentElement.containsKey("variants")) {

						// Turns each server variant into the variantList form. Example: attributes
						// "12,15", values_ids "5,9", values "Red,M", with headings Color and Size,
						// give attr [{val_id:5,attr_id:12},{val_id:9,attr_id:15}] and
						// server_values "Color:Red,Size:M".
						JSONArray variants = (JSONArray) currentElement.get("variants");
						for (int i = 0; i < variants.length(); i++) {
							JSONObject tmpVariant = variants.getJSONObject(i);
							JSONObject newVariant = new JSONObject();
							newVariant.put("id", tmpVariant.getString("id"));
							newVariant.put("surcharge", tmpVariant.getString("surcharge"));
							newVariant.put("sku", itemData.get("item_sku").toString());

							JSONArray vlist = new JSONArray();
							String[] attrIds = tmpVariant.getString("attributes").split(",");
							String[] valueIds = tmpVariant.getString("values_ids").split(",");
							String[] valueNames = tmpVariant.getString("values").split(",");
							String tmpCombi = "";
							String prefix = "";

							// The three comma lists are matched by index, and the loop length
							// comes from values_ids.
							for (int j = 0; j < valueIds.length; j++) {
								JSONObject tmpChoice = new JSONObject();
								tmpChoice.put("val_id", valueIds[j]);
								tmpChoice.put("attr_id", attrIds[j]);
								vlist.put(tmpChoice);
								tmpCombi = String.format("%s%s%s:%s", tmpCombi, prefix, attributeList.get(attrIds[j]), valueNames[j]);

								prefix = ",";
							}

							newVariant.put("attr", vlist);
							newVariant.put("values", tmpVariant.getString("values"));
							newVariant.put("server_values", tmpCombi);
							variantList.put(newVariant);
						}

					} else
						renderElement(currentElement.get("md_type").toString());
				} catch (Exception e) {
					// elements internal method missing
					e.printStackTrace();
				}
			}

			((BaseActivity) getActivity()).dismissProgress();
		} else
			((BaseActivity) getActivity()).dismissProgress();

	}

	/**
	 * On the first play the player is prepared asynchronously and started from the prepared
	 * callback. After a pause or completion isAudioPrepared is false, so the player is started
	 * directly without preparing again.
	 */
	private void togglePlayback() {
		if (isAudioPrepared) {
			if (!((BaseActivity) getActivity()).mediaPlayer.isPlaying()) {
				try {
					((BaseActivity) getActivity()).mediaPlayer.prepareAsync();
					((BaseActivity) getActivity()).mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							((BaseActivity) getActivity()).mediaPlayer.start();
							showPauseButton();
						}
					});
				} catch (Exception e) { // oops - error playing file!
					e.printStackTrace();
				}
			}
		} else { // Resume paused playback
			showPauseButton();
			((BaseActivity) getActivity()).mediaPlayer.start();
		}
	}

	/**
	 * Does nothing unless audio is playing; clearing isAudioPrepared makes the next play resume
	 * instead of preparing again.
	 */
	private void pauseAudio() {
		if (((BaseActivity) getActivity()).mediaPlayer.isPlaying()) {
			isAudioPrepared = false;
			((BaseActivity) getActivity()).mediaPlayer.pause();
			showPlayButton();
		}
	}

	private void showPlayButton() {
		try {
			pauseButton.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			imageLoader.loadDrawableAsync(String.format("%s/templates/%s/volume_pause.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()),
					"volume_pause.svg", audioIndicator, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
					AppConfig.ThemeSettings.getAccentColor(), 18, 18
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPauseButton() {
		try {
			pauseButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			imageLoader.loadDrawableAsync(String.format("%s/templates/%s/volume_play.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()),
					"volume_play.svg", audioIndicator, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
					AppConfig.ThemeSettings.getAccentColor(), 18, 18
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new player on the activity for this element, with md_info as its source; it is not
	 * prepared here, since togglePlayback prepares it on the first play. A bad source is only
	 * printed.
	 */
	private void prepareMediaPlayer() {
		((BaseActivity) getActivity()).mediaPlayer = new MediaPlayer();
		((BaseActivity) getActivity()).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			((BaseActivity) getActivity()).mediaPlayer.setDataSource(currentElement.get("md_info").toString());
		} catch (Exception e) { // oops - error playing file!
			e.printStackTrace();
		}

		((BaseActivity) getActivity()).mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The buffering percentage goes straight into the secondary progress, whose
				// maximum is 100.
				progressBar.setSecondaryProgress(percent);
				Log.i("Buffering", "" + percent);
			}
		});

		((BaseActivity) getActivity()).mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// After completion the play button returns and the next press starts the player
				// without preparing it.
				isAudioPrepared = false;
				showPlayButton();
			}

		});
	}

	private void updatePrice() {
		// Example: base price 20.0 and the single remaining variant's surcharge "2.5" give a total
		// of 22.5, shown as 22.50; with zero or several matches the total falls back to the base
		// price and the button is hidden.
		if (selectedVariants.length() == 1) {
			try {
				JSONObject selectedVariant = (JSONObject) selectedVariants.get(0);
				totalPrice = basePrice + Float.valueOf(selectedVariant.getString("surcharge"));
				updatePriceLabel(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			totalPrice = basePrice;
			updatePriceLabel(false);
		}
	}

	// Supporting class
	public static class ElementTag {
		public String rowId;
		public int position;
	}

	// Action methods
	public void renderElement(String elementType) throws Exception {
		this.getClass().getMethod(String.format("element_%s", elementType)).invoke(this);
	}

	@SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
	public void element_Audio() {
		View rootView = layoutInflater.inflate(R.layout.element_audio, null);
		LinearLayout fileContainer = (LinearLayout) rootView.findViewById(R.id.fileContainer);
		LinearLayout htmlContainer = (LinearLayout) rootView.findViewById(R.id.htmlContainer);

		if (currentElement.get("md_bool2").toString().equals("1")) {
			fileContainer.setVisibility(View.VISIBLE);
			htmlContainer.setVisibility(View.GONE);

			// Audio player controls
			setupAudioPlayer(rootView);
			prepareMediaPlayer();
		} else {
			fileContainer.setVisibility(View.GONE);
			htmlContainer.setVisibility(View.VISIBLE);

			String videoPath = currentElement.get("md_info").toString();
			videoWebView = (WebView) rootView.findViewById(R.id.webViewInfo);
			videoWebView
					.setWebChromeClient(new WebChromeClient());
			videoWebView.setWebViewClient(webViewClient);
			WebSettings webSettings = videoWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			videoWebView.loadUrl(videoPath);
		}

		contentLayout.addView(rootView);
	}

	/**
	 * Loads the image named under key "1" of biz_level_img from the bizImages path of paptapUrl,
	 * cached under bizImages/<bizId> at 320 by 177; a missing image or key is only logged.
	 */
	public void element_Image() {
		View rootView = layoutInflater.inflate(R.layout.element_image, null);
		AspectRatioImageView biz_background = (AspectRatioImageView) rootView.findViewById(R.id.imageFile);

		try {
			JSONObject obj = (JSONObject) currentElement.get("biz_level_img");
			// Load from local cache
			imageLoader.loadImageOptional(
					AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity),
									obj.getString("1")), obj.getString("1")), activity,
					biz_background, String.format("bizImages/%s", bizId), 320, 177, true);

		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}

		contentLayout.addView(rootView);
	}

	/**
	 * Like element_Image, except that a value starting with "http" is shown from that URL
	 * directly, with the URL set as the view's tag.
	 */
	public void element_Image_Free() {
		View cardView = layoutInflater.inflate(R.layout.element_image, null);
		AspectRatioImageView biz_background = (AspectRatioImageView) cardView.findViewById(R.id.imageFile);
		try {
			JSONObject obj = (JSONObject) currentElement.get("biz_level_img");
			if (obj.getString("1").startsWith("http")) {
				biz_background.setTag(obj.getString("1"));
				imageLoader.displayUrl(obj.getString("1"), activity, biz_background);
			} else
				// Load from local cache
				imageLoader.loadImageOptional(
						AppUtils.resolveImageUrl(String.format("%s/bizImages/%s",
										AppUtils.getStringPreference("paptapUrl", activity),
										obj.getString("1")),
								obj.getString("1")),
						activity,
						biz_background,
						String.format("bizImages/%s", bizId),
						320, 177,
						true);

		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}
		contentLayout.addView(cardView);
	}

	/**
	 * Nothing is shown when AppUtils.isKindleFire() is true. Otherwise the map view is appended
	 * only from the map-ready callback, so it can land after elements rendered later in the same
	 * pass.
	 */
	public void element_Map() {
		FragmentManager childFragmentManager = getChildFragmentManager();
		final String address = currentElement.get("md_info").toString();
		if (!AppUtils.isKindleFire()) {
			mapContainer = layoutInflater.inflate(R.layout.element_map, null);
			mapFragment = (SupportMapFragment) childFragmentManager
					.findFragmentById(R.id.mapNew);
			TextView mapDesc = (TextView) mapContainer.findViewById(R.id.mapDesc);
			mapDesc.setText(currentElement.get("md_desc").toString());
			mapDesc.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
			mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap map) {
					googleMap = map;

					Geocoder coder = new Geocoder(activity, Locale.getDefault());
					List<Address> location;
					double longitude = 0;
					double latitude = 0;
					try {
						// Uses only the first geocoding match; no match or a geocoder failure
						// leaves the marker and camera at 0,0.
						location = coder.getFromLocationName(address, 1);
						if (location.size() > 0) {
							latitude = location.get(0).getLatitude();
							longitude = location.get(0).getLongitude();
						}
					} catch (Exception e) {
						if (e.getMessage() != null)
							Log.e("error", e.getMessage());
					}

					// Create a LatLng object for the address location
					LatLng addressLatLng = new LatLng(latitude, longitude);

					// Load the business icon for the marker
					ImageLoader iLoader = new ImageLoader(activity);

					// A 50 by 50 business icon from the cache becomes the marker icon; without it
					// the default marker is used.
					Bitmap bmp = null;
					try {
						bmp = iLoader.loadCachedBitmap(AppConfig.ThemeSettings.getBizIcon(),
								String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()),
								50, 50);
					} catch (Exception e) {
						if (e.getMessage() != null)
							Log.e("error", e.getMessage());
					}

					MarkerOptions marker = null;
					// Load business image if exists
					if (bmp != null)
						marker = new MarkerOptions()
								.position(addressLatLng)
								.title(AppConfig.ThemeSettings.getBizName())
								.snippet(address)
								.icon(BitmapDescriptorFactory.fromBitmap(bmp));
					else
						marker = new MarkerOptions()
								.position(addressLatLng)
								.title(AppConfig.ThemeSettings.getBizName())
								.snippet(address);

					googleMap.addMarker(marker);
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(addressLatLng, (float) 14.0);
					googleMap.moveCamera(update);

					ImageView transparentImageView = (ImageView) mapContainer.findViewById(R.id.transparent_image);
					// The transparent overlay stops the scrolling parent from taking drags meant
					// for the map: down and move forbid interception and return false so the event
					// passes on, and up allows interception again.
					transparentImageView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// Disallow ScrollView to intercept touch events.
									contentLayout.requestDisallowInterceptTouchEvent(true);
									break;
								case MotionEvent.ACTION_UP:
									// Allow ScrollView to intercept touch events.
									contentLayout.requestDisallowInterceptTouchEvent(false);
									return true;
								case MotionEvent.ACTION_MOVE:
									contentLayout.requestDisallowInterceptTouchEvent(true);
									break;
								default:
									return true;
							}
							return false;
						}
					});

					// Add view to container
					contentLayout.addView(mapContainer);
				}

			});

		}
	}

	/**
	 * Shows md_desc as an accent-coloured heading and md_info as body text, hiding each one that
	 * is empty.
	 */
	public void element_Paragraph() {
		View rootView = layoutInflater.inflate(R.layout.element_paragraph, null);
		TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
		TextView detailsText = (TextView) rootView.findViewById(R.id.descriptionText);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_desc").toString())) {
			headerText.setText(currentElement.get("md_desc").toString());
			headerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
		} else
			headerText.setVisibility(View.GONE);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_info").toString())) {
			detailsText
					.setText(currentElement.get("md_info").toString());
			detailsText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		} else
			detailsText.setVisibility(View.GONE);

		contentLayout.addView(rootView);
	}

	/**
	 * Shows the number from md_info as an underlined link; a tap without CALL_PHONE permission
	 * only requests it with request code 3, so the call is placed on a later tap once permission
	 * is granted.
	 */
	public void element_Phone() {
		View rootView = layoutInflater.inflate(R.layout.element_link, null);
		TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
		TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_desc").toString())) {
			headerText.setText(currentElement.get("md_desc").toString());
			headerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
		} else
			headerText.setVisibility(View.GONE);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_info").toString())) {
			descriptionText
					.setText(currentElement.get("md_info")
							.toString());
			descriptionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
			descriptionText.setPaintFlags(descriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			descriptionText.setTag(currentElement.get("md_info"));
		} else
			descriptionText.setVisibility(View.GONE);

		final String phone = currentElement.get("md_info").toString();

		descriptionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ContextCompat
						.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
						!= PackageManager.PERMISSION_GRANTED) {
					// Request permission
					ActivityCompat
							.requestPermissions(activity,
									new String[]{
											Manifest.permission.CALL_PHONE
									}, 3);
				} else {
					Intent phoneIntent = new Intent(Intent.ACTION_CALL);
					phoneIntent.setData(Uri.parse(String.format("tel:%s", phone)));
					startActivity(phoneIntent);
				}
			}
		});

		contentLayout.addView(rootView);
	}

	/**
	 * Collects the non-empty images under keys "2" up to the object's length; key "1" is left out.
	 * Example: {"1":a,"2":b,"3":"","4":c} has length 4 and yields [b, c]. A key that is absent
	 * throws, which is printed and skipped.
	 */
	public void element_Slider() {
		View mCardView = layoutInflater.inflate(R.layout.element_slider, null);

		ViewPager mPager = (ViewPager) mCardView.findViewById(R.id.pager);
		JSONObject obj = (JSONObject) currentElement.get("biz_level_img");
		JSONArray sliderArray = new JSONArray();
		for (int i = 2; i <= obj.length(); i++) {
			try {
				if (!AppUtils.isEmptyOrNull(obj.getString(String.valueOf(i))))
					sliderArray.put(obj.getString(String.valueOf(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mPager.setAdapter(new BizMenuFragment.CategoryPagerAdapter(activity, sliderArray));
		mPager.setLayoutParams(itemLayoutParams);

		// Bind the indicator to the pager
		CirclePageIndicator mIndicator = (CirclePageIndicator) mCardView.findViewById(R.id.indicator);
		mIndicator.setFillColor(Color.parseColor(AppConfig.ThemeSettings.getContrastColor()));
		mIndicator.setStrokeColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		mIndicator.setViewPager(mPager);

		contentLayout.addView(mCardView);
	}

	/**
	 * Loads the md_info URL into a JavaScript-enabled WebView kept in the webView field, which
	 * onPause pauses; the whole element takes the media height set in loadElements.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void element_Video() {
		View rootView = layoutInflater.inflate(R.layout.element_video, null);
		rootView.setLayoutParams(itemLayoutParams);
		TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
		TextView detailsText = (TextView) rootView.findViewById(R.id.descriptionText);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_desc").toString())) {
			headerText.setText(currentElement.get("md_desc").toString());
			headerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
		} else
			headerText.setVisibility(View.GONE);

		String videoPath = currentElement.get("md_info").toString();

		webView = (WebView) rootView.findViewById(R.id.webViewInfo);


		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(webViewClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(videoPath);

		contentLayout.addView(rootView);
	}

	/**
	 * Shows md_info as an underlined link and opens it in a browser on tap, after trimming it and
	 * unescaping quotes, so it\'s becomes it's.
	 */
	public void element_Web_Link() {
		View rootView = layoutInflater.inflate(R.layout.element_link, null);
		TextView headerText = (TextView) rootView.findViewById(R.id.headerText);
		TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_desc").toString())) {
			headerText.setText(currentElement.get("md_desc").toString());
			headerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
		} else
			headerText.setVisibility(View.GONE);

		if (!AppUtils.isEmptyOrNull(currentElement.get("md_info").toString())) {
			descriptionText
					.setText(currentElement.get("md_info")
							.toString());
			descriptionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
			descriptionText.setPaintFlags(descriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			descriptionText.setTag(currentElement.get("md_info"));
		} else
			descriptionText.setVisibility(View.GONE);


		String desc = currentElement.get("md_info")
				.toString();
		if (desc != null)
			desc = desc.trim().replaceAll("\\\\'", "'");
		if (desc != null)
			desc = desc.replaceAll("\\\\\"", "\"");
		final String link = desc;
		descriptionText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Open link
				if (link != null) {
					String url = link;
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browserIntent);
				}
			}
		});
		contentLayout.addView(rootView);
	}

	/**
	 * Builds a colour picker from attributeValues with every value selectable, then registers the
	 * attribute with no pick; at build time no selection is registered, so nothing is highlighted.
	 * Filtering only starts with the first click.
	 */
	public void element_color_attr() {
		View rootView = layoutInflater.inflate(R.layout.element_color, null);
		HorizontalScrollView colorHScroll = (HorizontalScrollView) rootView.findViewById(R.id.colorHScroll);
		LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.elementsHeaderLayout);
		TextView elementsText = (TextView) rootView.findViewById(R.id.elementsText);
		elementsText.setText(currentElement.get("md_head").toString());
		elementsText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		headerLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		// Alpha runs from 0 to 255, so the header is tinted at 114 and the swatch strip below at
		// 63.
		headerLayout.getBackground().setAlpha(114);

		colorHScroll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		colorHScroll.getBackground().setAlpha(63);

		JSONArray variants = (JSONArray) currentElement.get("attributeValues");

		// Add colors
		addColorOptions(rootView, variants, false);

		// Register starting selection
		selectAttribute(currentElement.get("md_row_id").toString(), rootView, "", variants, currentElement.get("md_type").toString());


		contentLayout.addView(rootView);
	}

	/**
	 * Same flow as element_color_attr, but the values appear as wrapped text buttons built by
	 * addTypeOptions.
	 */
	public void element_list_attr() {
		View rootView = layoutInflater.inflate(R.layout.element_type, null);
		LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.elementsHeaderLayout);
		TextView elementsText = (TextView) rootView.findViewById(R.id.elementsText);
		elementsText.setText(currentElement.get("md_head").toString());
		elementsText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		headerLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		headerLayout.getBackground().setAlpha(114);

		JSONArray variants = (JSONArray) currentElement.get("attributeValues");

		LinearLayout typeContainer = (LinearLayout) rootView.findViewById(R.id.typeContainer);
		typeContainer.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		typeContainer.getBackground().setAlpha(63);

		// Add types
		addTypeOptions(rootView, variants, false);

		// Register starting selection
		selectAttribute(currentElement.get("md_row_id").toString(), rootView, "", variants, currentElement.get("md_type").toString());


		contentLayout.addView(rootView);
	}

	/**
	 * The price label starts visible only when no element has variants; for variant items
	 * updatePrice shows it once one variant remains.
	 */
	public void element_shop_button() {
		View rootView = layoutInflater.inflate(R.layout.element_buy_button, null);

		try {
			addToCartButton = (TextView) rootView.findViewById(R.id.btn_addToChart);

			// Show the price label only for items without variants
			boolean showPriceLabel = true;
			for (HashMap<String, Object> ff : items) {
				if (ff.containsKey("variants"))
					showPriceLabel = false;
			}

			updatePriceLabel(showPriceLabel);

			// Apply theme
			addToCartButton.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getContrastColor()));
			addToCartButton.setBackgroundResource(R.drawable.rounded_transparent);
			GradientDrawable sd = (GradientDrawable) addToCartButton.getBackground();
			sd.setColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));

			// Register click
			addToCartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Check if merchant is active
					if (AppUtils.isEmptyOrNull(AppConfig.ThemeSettings.getMerchantId()))
						AppUtils.showAlertDialog(activity, false, AppUtils.getStringPreference("menu_label_330", activity),
								AppUtils.getStringPreference("menu_label_9", activity), "", "askForMerchant");
					else {
						// Check if we have a single item
						if (selectedVariants.length() > 1)
							// More than one selection detected
							AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_85", activity), "error");
						else {
							try {
								// Passes the single matching variant, or null when
								// selectedVariants is empty, together with the item map and the
								// current total.
								JSONObject newItem = selectedVariants.length() > 0 ? (JSONObject) selectedVariants.get(0) : null;
								CartDatabase.addItemFromMap(itemData, newItem, totalPrice);
								CartDatabase.insertCurrentItem();

								// Animate shopping basket
								animateCart(v);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}
		contentLayout.addView(rootView);

	}

	/**
	 * Sets the inherited activity, inflater and database helpers that every element_ method uses,
	 * reads the base price, and starts loading. readArguments runs before loadData, whose worker
	 * reads modId, msLevelNo, mdParent and bizModName.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frame_info, container,
				false);
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);
		cartDatabase = new CartDatabase(activity);
		fragmentManager = getFragmentManager();
		contentLayout = (LinearLayout) rootView.findViewById(R.id.main_scroll);

		// Read the current item and its base price
		itemData = AppConfig.ThemeSettings.getCurrentItem();
		// An empty current item leaves both prices at 0.0; otherwise md_price must parse as a
		// float.
		if (itemData.size() > 0) {
			basePrice = Float.valueOf(itemData.get("md_price").toString());
			totalPrice = basePrice;
		}

		// Load background overlay
		LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		// Status 0 leaves the page at once without loading anything.
		if (getConnectionStatus() != 0) {
			// Load page arguments
			readArguments();
			loadData();
		} else
			((BaseActivity) getActivity()).goBack(true);

		return rootView;
	}

	/**
	 * Calls WebView.onPause by reflection on each WebView that was created, so the video and audio
	 * pages stop playing; any reflection error is only logged.
	 */
	@Override
	public void onPause() {
		// Pause web view playback
		if (webView != null) {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}
		}
		// Pause web view playback
		if (videoWebView != null) {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null).invoke(videoWebView, (Object[]) null);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}
		}
		super.onPause();
	}
}
