package com.jaltaTix;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.c.AppConfig.ThemeSettings;
import com.c.ContactInfo;
import com.c.KeyValue;
import com.paptap.pt120698a.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BaseActivity
{
	private String eventTitle;
	private String eventFilter;

	devTools.DatabaseHelper database2;
	String payerEmail;
	String customerEmail = "";
	String cardCvv = "";
	String saveMode;
	String customerId;
	JSONObject detailsJson;
	LinearLayout formContainer;
	ArrayList<HashMap<String, Object>> fields;
	ArrayList<HashMap<String, String>> customerFields;

	ArrayList<HashMap<String, String>> cartRows;
	String address = "";
	float endY;
	boolean animated;
	LinearLayout headerLayout;
	TextView titleText;
	int cellHeight1;
	int cellHeight2;
	devTools.ImageLoader imageLoader2;
	TextView appointmentWithText;
	TextView changeEmployeeButton;
	private final MessageHandler handler;
	HashMap<String, Object> dataMap;
	ArrayList<ContactInfo> employees;
	ArrayList<KeyValue> categories;
	com.google.android.gms.maps.c_2 mapView;
	final int requestCode;
	String appointmentNote;
	String appointmentTime;
	ArrayList<HashMap<String, String>> locationItems;
	ListView buttonList;
	boolean busy;
	int employeeIndex;
	int categoryIndex;

	private ContactInfo selectedEmployee;
	private KeyValue appointmentType;
	String currentCode = "0";

	/**
	 * Kept as the tag of each form row; fieldType decides which widget is read on save, and
	 * requiredFlag "1" makes an empty value fail.
	 */
	public static class FieldHolder
	{
		public EditText input;
		public ImageView icon;
		public TextView label;
		public TextView detailLabel;
		public TextView subtitleLabel;
		public RadioGroup radioGroup;
		public Spinner spinner;
		public String columnName;
		public String requiredFlag;
		public String fieldType;
		public String dataType;
	}

	/**
	 * Applies theme colours and labels to the employee, meeting type and results sections, and
	 * wires their buttons.
	 */
	public void applyHeaderColor()
	{
		TextView textHel = (TextView) findViewById(R.id.textHelp);
		textHel.setText(devTools.AppUtils.getStringPreference("menu_label_212",
				ActionPopUp.this));
		textHel.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		RelativeLayout firstSectionContainer = (RelativeLayout) findViewById(R.id.employeeSectionContainer);
		firstSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		appointmentWithText.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		appointmentWithText.setText(devTools.AppUtils.getStringPreference("menu_label_213",
				ActionPopUp.this));
		changeEmployeeButton.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));
		// The cast requires the layout to give this button a GradientDrawable background.
		GradientDrawable background2 = (GradientDrawable) changeEmployeeButton
				.getBackground();
		background2.setColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		changeEmployeeButton.setText(devTools.AppUtils.getStringPreference("menu_label_265",
				ActionPopUp.this));

		changeEmployeeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (animated)
				{
					// From and to X are equal, so the header only moves vertically. fillAfter
					// holds it at the end until it is hidden with GONE and the view is reset.
					TranslateAnimation anim = new TranslateAnimation(
							headerLayout.getX(), headerLayout.getX(), headerLayout.getY(), endY);
					anim.setDuration(700);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{

						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							headerLayout.setVisibility(View.GONE);
							resetMeetingView();
						}
					});
					headerLayout.startAnimation(anim);
				} else
				{
					resetMeetingView();
				}

			}
		});

		// Must be created before populateEmployees, which loads each cell's picture through it.
		imageLoader2 = new devTools.ImageLoader(this);
		HorizontalScrollView gridView = (HorizontalScrollView) findViewById(R.id.cellLayout);
		// getHeight() is 0 until the view has been laid out.
		cellHeight1 = gridView.getHeight();
		populateEmployees();

		//meeting type section
		RelativeLayout secondSectionContainer = (RelativeLayout) findViewById(R.id.meetingsSectionContainer);
		secondSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		TextView choosenEmployeetype = (TextView) findViewById(R.id.appointmentTypeText);
		choosenEmployeetype.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));

		choosenEmployeetype.setText(devTools.AppUtils.getStringPreference("menu_label_214",
				ActionPopUp.this));
		TextView changeEmployeeBut = (TextView) findViewById(R.id.changeMeetingButton);
		changeEmployeeBut.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		changeEmployeeBut.setText(devTools.AppUtils.getStringPreference("menu_label_214",
				ActionPopUp.this));
		GradientDrawable bacgro = (GradientDrawable) changeEmployeeBut
				.getBackground();
		bacgro.setColor(Color.parseColor(ThemeSettings.getAccentColor()));
		// Replaces the menu_label_214 text set just above, so menu_label_265 is what shows.
		changeEmployeeBut.setText(devTools.AppUtils.getStringPreference("menu_label_265",
				ActionPopUp.this));

		changeEmployeeBut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (animated)
				{
					TranslateAnimation anim = new TranslateAnimation(
							headerLayout.getX(), headerLayout.getX(), headerLayout.getY(), endY);
					anim.setDuration(700);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{

						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							headerLayout.setVisibility(View.GONE);
							resetAppointmentView();
						}
					});
					headerLayout.startAnimation(anim);
				} else
				{
					resetAppointmentView();
				}

			}
		});

		HorizontalScrollView gridView2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);
		cellHeight2 = gridView2.getHeight();
		showMeetings();
		titleText.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		titleText.setText(devTools.AppUtils.getStringPreference("menu_label_80",
				ActionPopUp.this));
		GradientDrawable background1 = (GradientDrawable) titleText
				.getBackground();
		background1.setColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		titleText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadAppointments();
			}
		});
		//bottom part with search results

		RelativeLayout thirdSectionContainer = (RelativeLayout) findViewById(R.id.searchResultsSectionContainer);
		thirdSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		TextView textAvailable = (TextView) findViewById(R.id.textavailableEvents);
		textAvailable.setText(devTools.AppUtils.getStringPreference("menu_label_217",
				ActionPopUp.this));
		textAvailable.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		TextView dateButton = (TextView) findViewById(R.id.btn_dates);
		dateButton.setText(devTools.AppUtils.getStringPreference("menu_label_216",
				ActionPopUp.this));
		// Set before the cast below so the background is the rounded drawable being recoloured.
		dateButton.setBackgroundResource(R.drawable.rounded_transparent);
		GradientDrawable bacgroundDate = (GradientDrawable) dateButton
				.getBackground();
		bacgroundDate.setColor(Color.parseColor(ThemeSettings.getAccentColor()));

		dateButton.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		ImageView imgcalendar = (ImageView) findViewById(R.id.imgButtonCalendar);
		// The calendar icon is loaded at 16 by 14, tinted with the primary colour and cached under
		// theme/<themeName>.
		imageLoader2.loadDrawableAsync(String.format("%s/templates/%s/calendar.svg", devTools.AppUtils.getStringPreference("themeUrl", this), ThemeSettings.getThemeName()), "calendar.svg", imgcalendar, String.format("theme/%s", ThemeSettings.getThemeName()), ThemeSettings.getPrimaryColor(), 16, 14);


		// Reload the available appointments whenever the chosen date changes
		dateButton.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{

			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
				// Fires on every text change, including text set by code, so each new date
				// triggers a reload.
				payerEmail = devTools.AppUtils.parseDate(arg0.toString()).toString();
				loadAppointments();
			}
		});

		buttonList = (ListView) findViewById(R.id.listBtnList);
		ColorDrawable sage = new ColorDrawable(Color.parseColor(ThemeSettings.getDividerColor()));
		buttonList.setDivider(sage);
		buttonList.setDividerHeight(0);

	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
	{
		setDate(dialog, year, month, day);
	}

	/**
	 * Fetches employees filtered by the current meeting type and meeting types filtered by the
	 * current employee, on a background thread. cancelLoading true sends "" for both filters.
	 * Success posts message 14; an IO or JSON failure sets errorMessage and posts 15, and the
	 * lists keep whatever was filled before the failure.
	 */
	public void reloadLists(final Boolean cancelLoading)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					locationItems = devTools.ServerApi.getEmployees(ThemeSettings.getBizId(),
							cancelLoading ? "" : appointmentType != null ? appointmentType.getValue() : "",
							ActionPopUp.this);
					employees.clear();

					for (int i = 0; i < locationItems.size(); i++)
					{
						HashMap<String, String> map = locationItems.get(i);
						ContactInfo contact = new ContactInfo();
						// Each server row carries _value, _id and _pic: the name, id and picture
						// go into name, address and phone.
						contact.setName(map.get("_value"));
						contact.setAddress(map.get("_id"));
						contact.setPhone(map.get("_pic"));
						employees.add(contact);
					}


					// Uses the employee selected before this run's restore below.
					locationItems = devTools.ServerApi.getMeetTypes(ThemeSettings.getBizId(),
							cancelLoading ? "" : selectedEmployee != null ? selectedEmployee.getAddress() : "",
							ActionPopUp.this);
					categories.clear();

					for (int i = 0; i < locationItems.size(); i++)
					{
						HashMap<String, String> map = locationItems.get(i);
						KeyValue tempCat = new KeyValue();
						tempCat.setKey(map.get("_value"));
						tempCat.setValue(map.get("_id"));
						categories.add(tempCat);
					}

					// Restore the previously chosen employee and meeting type, if any
					if (eventFilter != null)
						for (ContactInfo contact : employees)
						{
							if (eventFilter.equals(contact.getAddress()))
							{
								selectedEmployee = contact;
								employeeIndex = employees.indexOf(contact);
							}
						}

					if (eventTitle != null)
						for (KeyValue tempCat : categories)
						{
							if (eventTitle.equals(tempCat.getValue()))
							{
								appointmentType = tempCat;
								categoryIndex = categories.indexOf(tempCat);
							}
						}

					refreshLists();

					handler.sendEmptyMessage(14);

				} catch (IOException e)
				{
					e.printStackTrace();
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);

					handler.sendEmptyMessage(15);
				} catch (JSONException e)
				{
					e.printStackTrace();
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}

					errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
					handler.sendEmptyMessage(15);
				}
			}
		}).start();
	}

	/**
	 * Rebuilds both the employee strip and the meeting section.
	 */
	public void hasCustomerRecord()
	{
		populateEmployees();
		showMeetings();
	}

	/**
	 * Saves the customer form: checks the network, validates each row in order, writes the row to
	 * the local tbl_Customers, then uploads it on a background thread. Without a network only a
	 * toast is shown and nothing is written.
	 */
	public void btn_save_customer(View view)
	{
		if (devTools.AppUtils.isNetworkAvailable(this))
		{
			String entityId = "0";
			ArrayList<String> sqlPairs = new ArrayList<String>();
			ArrayList<String> sqlColumns = new ArrayList<String>();
			ArrayList<String> sqlValues = new ArrayList<String>();
			paramMap = new HashMap<String, String>();
			database2 = new devTools.DatabaseHelper(this);

			// Stops at the first row that fails a check and returns before the progress dialog or
			// any database write. Rows read before it are already in paramMap, but nothing is
			// saved.
			for (int i = 0; i < formContainer.getChildCount(); i++)
			{
				View child = formContainer.getChildAt(i);
				String value = "";
				String errorMessage = "";
				FieldHolder holder = (FieldHolder) child.getTag();
				String labelText = holder.label.getText().toString().trim();

				// Text is trimmed and its single quotes doubled before it goes into the SQL
				// strings.
				if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone") || holder.fieldType.equals("textfieldphone"))
				{
					value = holder.input.getText().toString().trim();
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_102", ActionPopUp.this).replace("#fname#", labelText);
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value.replace("'", "''")));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value.replace("'", "''")));
					paramMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("radiobox"))
				{
					RadioGroup radio = holder.radioGroup;
					int selectedId = radio.getCheckedRadioButtonId();
					// The stored value is the button's position in the group, not its view id.
					// With nothing checked, indexOfChild gives -1, which is turned into "" so the
					// required check catches it. Only digits or "" are stored here, so no quote
					// escaping is applied.
					value = Integer.toString(radio.indexOfChild(radio.findViewById(selectedId)));
					if (value.equals("-1"))
						value = "";
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_103", ActionPopUp.this).replace("#fname#", labelText);
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value));
					paramMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("date"))
				{
					value = holder.detailLabel.getText().toString().trim();
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_102", ActionPopUp.this).replace("#fname#", labelText);
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value.replace("'", "''")));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value.replace("'", "''")));
					paramMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("combobox"))
				{
					// The selected row view's tag is the option value. SQL and paramMap get it
					// before the adjustments below, so "0" and the dataType rules only change the
					// checks that follow.
					value = holder.spinner.getSelectedView().getTag().toString();
					sqlPairs.add(String.format("%s=%s", holder.columnName, toSqlLiteral(value)));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("%s", toSqlLiteral(value)));
					paramMap.put(holder.columnName, value);
					if (value.equals("0"))
						value = "";
					// A dataType "7" row sets entityId, and a later dataType "5" row reads it, so
					// the "7" row must come first in the form or the "5" row is checked against
					// the default "0".
					if (holder.dataType.equals("7"))
						entityId = value;
					if (holder.dataType.equals("5") && !entityId.equals("1"))
						value = "0";

					errorMessage = devTools.AppUtils.getStringPreference("menu_label_103", ActionPopUp.this).replace("#fname#", labelText);
				}

				// Only a non-empty value is checked as an email; an empty one is left to the
				// required check below.
				if (holder.dataType.equals("13") && !devTools.AppUtils.isValidEmail(value) && !value.equals(""))
				{
					String fmessage = devTools.AppUtils.getStringPreference("menu_label_25", ActionPopUp.this);
					devTools.AppUtils.showToastWithFlag(ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							fmessage, "error", false);

					LinearLayout sub = (LinearLayout) child;
					if (devTools.AppUtils.getStringPreference("appDir", this).equals("rtl"))
					{
						// Focus goes to the row's third child.
						sub.getChildAt(2).requestFocus();
					} else
					{
						sub.getChildAt(2).requestFocus();
					}
					return;
				}

				if (holder.requiredFlag.equals("1") && value.equals(""))
				{
					devTools.AppUtils.showToastWithFlag(ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							errorMessage, "error", false);

					LinearLayout sub = (LinearLayout) child;
					if (devTools.AppUtils.getStringPreference("appDir", this).equals("rtl"))
					{
						sub.getChildAt(2).requestFocus();
					} else
					{
						sub.getChildAt(2).requestFocus();
					}

					return;
				}

			}

			progressDialog = ProgressDialog.show(ActionPopUp.this,
					"",
					devTools.AppUtils.getStringPreference("menu_label_27", ActionPopUp.this),
					true,
					false);

			String sql;

			// Any saveMode other than "update" inserts a new row with cust_send_email set to 1.
			if (saveMode.equals("update"))
			{
				sql = String.format("update tbl_Customers set %s where cust_id='%s' and cust_biz_id=%s", devTools.AppUtils.joinWithComma(sqlPairs), customerId.replace("'", "''"), ThemeSettings.getBizId());
				database2.executeSql(sql);
			} else
			{
				String cols = devTools.AppUtils.joinWithComma(sqlColumns);
				String vals = devTools.AppUtils.joinWithComma(sqlValues);
				sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email,%s) values ('%s',%s,1,%s)", cols, customerId.replace("'", "''"), ThemeSettings.getBizId(),
						vals);
				database2.executeSql(sql);
			}

			// The file is saved as user_big_<id>.png while the row records user_<id>.png. A
			// failure here is only logged, and the upload still runs.
			if (bitmap != null)
			{
				try
				{
					imageLoader.saveBitmap(bitmap, String.format("customers/%s", ThemeSettings.getBizId()), String.format("user_big_%s.png", customerId));
					sql = String.format("update tbl_Customers set cust_pic='user_%s.png' where cust_id='%s' and cust_biz_id=%s", customerId.replace("'", "''"), customerId.replace("'", "''"), ThemeSettings.getBizId());
					database2.executeSql(sql);
				} catch (Exception e)
				{
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}
				}
			}

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						errorMessage = devTools.ServerApi.uploadCustomerPicture(bitmap, ThemeSettings.getBizId(), customerId, paramMap, ActionPopUp.this);
					} catch (IOException e)
					{
						if (e.getMessage() != null)
						{
							Log.e("error", e.getMessage());
						}
					}

					// Only an exact "ok" reply posts 16. Any other reply, or an IOException that
					// leaves the earlier errorMessage in place, posts 0.
					if (errorMessage.equals("ok"))
						handler.sendEmptyMessage(16);
					else
						handler.sendEmptyMessage(0);
				}
			}).start();
		} else
			devTools.AppUtils.showToast(this,
					(ViewGroup) findViewById(R.id.custom_toast_layout_id),
					devTools.AppUtils.getStringPreference("menu_label_15", ActionPopUp.this),
					"error");
	}

	/**
	 * Whole integers with an optional leading minus go in unquoted; anything else is quoted with
	 * its single quotes doubled. "42" gives 42, "-7" gives -7, "3.5" gives '3.5', "O'Neil" gives
	 * 'O''Neil', and "" gives '' because \d+ needs at least one digit.
	 */
	private static String toSqlLiteral(String value)
	{
		if (value.matches("-?\\d+"))
			return value;
		return "'" + value.replace("'", "''") + "'";
	}

	public void populateEmployees()
	{
		final HorizontalScrollView cellScroll = (HorizontalScrollView) findViewById(R.id.cellLayout);
		LinearLayout cellLayout = (LinearLayout) findViewById(R.id.employeeContainer);
		// Cleared first so repeated calls rebuild the strip instead of appending to it.
		cellLayout.removeAllViews();

		for (int i = 0; i < employees.size(); i++)
		{
			final ContactInfo employee = employees.get(i);
			View cell = getLayoutInflater().inflate(R.layout.employee_cell, null);

			final ImageView employeeImage = (ImageView) cell
					.findViewById(R.id.employeeImage);

			final TextView employeeName = (TextView) cell
					.findViewById(R.id.employeeName);

			String url = String.format("%s/bizImages/%s",
					devTools.AppUtils.getStringPreference("paptapUrl", this), employee.getPhone());
			url = devTools.AppUtils.resolveImageUrl(url, employee.getPhone());

			imageLoader2.loadImageOptional(url, this, employeeImage,
					String.format("bizImages/%s", ThemeSettings.getBizId()), 57, 57, true);

			employeeName.setText(employee.getName());
			employeeName.setTextColor(Color.parseColor(ThemeSettings
					.getPrimaryColor()));

			cell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// On a repeat choice, the meeting cell is hidden and the title shown again.
					if (animated)
					{

						hideMeetingCell();
						titleText.setVisibility(View.VISIBLE);
					}
					// Fly a copy of the tapped picture into the header placeholder
					final ImageView image = (ImageView) findViewById(R.id.employeeImageAnimation);
					image.setImageDrawable(employeeImage.getDrawable());
					image.setVisibility(View.VISIBLE);

					ImageView target = (ImageView) findViewById(R.id.employeeImagePlaceholder);
					target.setImageDrawable(employeeImage.getDrawable());
					target.setVisibility(View.INVISIBLE);

					int[] parentLocation = new int[2];
					v.getLocationInWindow(parentLocation);

					int[] location = new int[2];
					employeeImage.getLocationInWindow(location);

					int[] imgLocation = new int[2];
					image.getLocationInWindow(imgLocation);

					int[] targetLocation = new int[2];
					target.getLocationInWindow(targetLocation);

					int[] textLocation = new int[2];
					appointmentWithText.getLocationInWindow(textLocation);

					// Start and end are deltas from the flying image's own window position, so it
					// starts over the tapped picture and ends near the placeholder, pulled back by
					// a quarter of its size. Example: image at x 20, target at x 300, width 100:
					// end X delta is 300 - 20 - 25 = 255.
					TranslateAnimation anim = new TranslateAnimation(
							location[0] - imgLocation[0], targetLocation[0] - imgLocation[0] - image.getWidth() / 4,
							location[1] - imgLocation[1],
							targetLocation[1] - imgLocation[1] - image.getHeight() / 4);
					anim.setDuration(700);

					// Halves the image about its centre while it moves.
					ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(700);


					// Slides the label right by a tenth of its parent's width; fillAfter keeps it
					// there.
					TranslateAnimation animText = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
							0.0f, Animation.RELATIVE_TO_PARENT,
							0.1f, Animation.RELATIVE_TO_PARENT,
							0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
					animText.setDuration(700);

					animText.setFillAfter(true);
					appointmentWithText.startAnimation(animText);

					changeEmployeeButton.setVisibility(View.VISIBLE);


					AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setDuration(700);
					changeEmployeeButton.startAnimation(alphaAnim);

					AnimationSet set = new AnimationSet(false);
					set.addAnimation(scaleAnimation);
					set.addAnimation(anim);

					image.bringToFront();
					// The tapped cell stays hidden during the flight and comes back when the strip
					// collapse ends.
					v.setVisibility(View.INVISIBLE);
					image.startAnimation(set);

					// On start the copy is shown; at the end the placeholder takes its place, the
					// label becomes the employee's name, and the strip collapses.
					anim.setAnimationListener(new Animation.AnimationListener()
					{

						public void onAnimationStart(Animation animation)
						{
							image.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							image.setVisibility(View.INVISIBLE);
							target.setVisibility(View.VISIBLE);
							appointmentWithText.setText(employee.getName());
							// Collapse the employee strip to a tenth of its height
							HeightAnimation hAnimGroup = new HeightAnimation(cellScroll,
									cellScroll.getHeight(), cellScroll.getHeight() / 10);

							hAnimGroup.setDuration(700);
							cellScroll.startAnimation(hAnimGroup);

							hAnimGroup.setAnimationListener(new Animation.AnimationListener()
							{
								public void onAnimationStart(Animation animation)
								{

								}

								public void onAnimationRepeat(Animation animation)
								{

								}

								public void onAnimationEnd(Animation animation)
								{
									v.setVisibility(View.VISIBLE);
									// false means meeting types are fetched for the employee just
									// chosen.
									reloadLists(false);

								}
							});
						}
					});

					// Set at tap time, before the animations finish, so the reload at the end of
					// the collapse already sees this employee.
					selectedEmployee = employee;
				}
			});

			cellLayout.addView(cell);
		}
	}


}
