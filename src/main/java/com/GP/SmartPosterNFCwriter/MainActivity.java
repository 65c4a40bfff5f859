/*
 * Lets the user tick one or more content types (web address, SMS, plain text, map location,
 * e-mail, calendar event), fill in their fields and write them as one NDEF message to the next NFC
 * tag touched. The Save button validates the fields, copies their text into the cached string
 * fields and sets Saved. The tag then arrives through foreground dispatch in onNewIntent, which
 * builds one record per ticked type from the cached strings and hands the message to
 * writeNdefMessageToTag. Foreground dispatch is enabled in onResume and disabled in onPause, and
 * the read-only preference is reloaded on create, pause and resume. Focus-loss validators put
 * errors on fields, and the Save handler reads those errors back before arming a write.
 */
package com.GP.SmartPosterNFCwriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Wraps an intent for this same activity with SINGLE_TOP, so a dispatched tag is delivered to
	 * the running instance through onNewIntent instead of starting a new activity.
	 */
	private PendingIntent pendingIntent;
	private NfcAdapter myNfcAdapter;
	private CheckBox URL, SMS, TEXT, MAP, MAIL, Calendar;
	private Button SaveToTag, PlayStoreButton, FbButton, TwitterButton;
	private EditText URITxt, TextBody, MapLat, MapLong, SMSPhone, SMSBody,
			MailAdd, MailSubject, MailBody, CalendarTitle, CalendarLocation,
			CalendarDescription;
	private DatePicker DatePicker;
	private TimePicker TimePicker;
	/**
	 * Passed with techListsArray to enableForegroundDispatch; the single NDEF_DISCOVERED filter
	 * carries no MIME type or URI restriction.
	 */
	private IntentFilter[] intentFiltersArray;
	/**
	 * Each inner array is one combination of technologies that must all be present on a tag; here
	 * a tag must report both MifareClassic and NfcA.
	 */
	private String[][] techListsArray;
	/**
	 * Set by the Save handler only after validation passes and NFC is on, then consumed and reset
	 * by onNewIntent, so one Save allows one write attempt.
	 */
	private Boolean Saved = false;
	/**
	 * Mirror of the make_read_only preference; when true the Save handler asks for confirmation
	 * and the write locks the tag afterwards.
	 */
	private Boolean ReadOnly;
	/**
	 * Snapshot of the field texts taken when Save is pressed; onNewIntent builds records from
	 * these, so edits made after Save and before the tag touch are not written.
	 */
	private String URITxtStr, TextBodyStr, MapLatStr, MapLongStr, SMSPhoneStr,
			SMSBodyStr, MailAddStr, MailSubjectStr, MailBodyStr,
			CalendarTitleStr, CalendarLocationStr, CalendarDescriptionStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Null on a device without NFC; onResume and onPause then finish the activity.
		myNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		Intent intent = new Intent(this, getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFiltersArray = new IntentFilter[] { ndef, };
		techListsArray = new String[][] {
				new String[] { MifareClassic.class.getName(),
						NfcA.class.getName() },

		};

		setTitle("Smart Poster NFC Writer");
		// Read here so ReadOnly holds a value before any Save click; onResume reads it again.
		ReadOnly = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("make_read_only", false);

		URL = (CheckBox) findViewById(R.id.checkBox1);
		SMS = (CheckBox) findViewById(R.id.checkBox2);
		TEXT = (CheckBox) findViewById(R.id.checkBox3);
		MAP = (CheckBox) findViewById(R.id.checkBox4);
		MAIL = (CheckBox) findViewById(R.id.checkBox5);
		Calendar = (CheckBox) findViewById(R.id.checkBox6);
		SaveToTag = (Button) findViewById(R.id.SaveToTag);
		URITxt = (EditText) findViewById(R.id.editText1);
		SMSPhone = (EditText) findViewById(R.id.editText2);
		SMSBody = (EditText) findViewById(R.id.editText3);
		TextBody = (EditText) findViewById(R.id.editText4);
		MapLat = (EditText) findViewById(R.id.editText5);
		MapLong = (EditText) findViewById(R.id.editText6);
		MailAdd = (EditText) findViewById(R.id.editText8);
		MailSubject = (EditText) findViewById(R.id.editText9);
		MailBody = (EditText) findViewById(R.id.editText7);
		CalendarTitle = (EditText) findViewById(R.id.editText10);
		CalendarLocation = (EditText) findViewById(R.id.editText11);
		CalendarDescription = (EditText) findViewById(R.id.editText12);
		DatePicker = (DatePicker) findViewById(R.id.datePicker1);
		TimePicker = (TimePicker) findViewById(R.id.timePicker1);

		PlayStoreButton = (Button) findViewById(R.id.playStore);
		FbButton = (Button) findViewById(R.id.fb);
		TwitterButton = (Button) findViewById(R.id.twitter);

		// Each of the three link buttons opens a fixed web page with ACTION_VIEW; if no app can
		// handle it, the ActivityNotFoundException is swallowed and the tap does nothing.
		PlayStoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://play.google.com/store/apps/developer?id=TagWriterTeam"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}

			}
		});
		TwitterButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://twitter.com/TagWriterTeam"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}

			}
		});
		FbButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.facebook.com/TagWriterTeam"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}

			}
		});
		// Each type checkbox only shows or hides its input fields, and GONE also removes them from
		// the layout. The Save handler tests isChecked, not visibility.
		URL.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					URITxt.setVisibility(View.VISIBLE);
				}

				else {
					URITxt.setVisibility(View.GONE);
				}

			}
		});

		SMS.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SMSPhone.setVisibility(View.VISIBLE);
					SMSBody.setVisibility(View.VISIBLE);
				}

				else {
					SMSPhone.setVisibility(View.GONE);
					SMSBody.setVisibility(View.GONE);
				}

			}
		});

		TEXT.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					TextBody.setVisibility(View.VISIBLE);

				}

				else {
					TextBody.setVisibility(View.GONE);
				}

			}
		});

		MAP.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					MapLat.setVisibility(View.VISIBLE);
					MapLong.setVisibility(View.VISIBLE);

				}

				else {
					MapLat.setVisibility(View.GONE);
					MapLong.setVisibility(View.GONE);
				}

			}
		});

		MAIL.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					MailAdd.setVisibility(View.VISIBLE);
					MailSubject.setVisibility(View.VISIBLE);
					MailBody.setVisibility(View.VISIBLE);
				}

				else {
					MailAdd.setVisibility(View.GONE);
					MailSubject.setVisibility(View.GONE);
					MailBody.setVisibility(View.GONE);
				}

			}
		});

		Calendar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DatePicker.setVisibility(View.VISIBLE);
					TimePicker.setVisibility(View.VISIBLE);
					CalendarTitle.setVisibility(View.VISIBLE);
					CalendarLocation.setVisibility(View.VISIBLE);
					CalendarDescription.setVisibility(View.VISIBLE);

				}

				else {
					DatePicker.setVisibility(View.GONE);
					TimePicker.setVisibility(View.GONE);
					CalendarTitle.setVisibility(View.GONE);
					CalendarLocation.setVisibility(View.GONE);
					CalendarDescription.setVisibility(View.GONE);
				}

			}
		});

		// Save does not write anything itself: it validates and arms the write, which happens only
		// when a tag is next touched.
		SaveToTag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Moving focus to the button makes the field being edited lose focus, so its
				// focus-loss validator runs and sets any error before the getError checks below.
				SaveToTag.setFocusable(true);
				SaveToTag.setFocusableInTouchMode(true);
				SaveToTag.requestFocus();

				// Every field is copied, ticked or not, into the cached strings that onNewIntent
				// reads later.
				URITxtStr = URITxt.getText().toString();
				SMSPhoneStr = SMSPhone.getText().toString();
				SMSBodyStr = SMSBody.getText().toString();
				TextBodyStr = TextBody.getText().toString();
				MapLatStr = MapLat.getText().toString();
				MapLongStr = MapLong.getText().toString();
				MailAddStr = MailAdd.getText().toString();
				MailSubjectStr = MailSubject.getText().toString();
				MailBodyStr = MailBody.getText().toString();
				CalendarTitleStr = CalendarTitle.getText().toString();
				CalendarLocationStr = CalendarLocation.getText().toString();
				CalendarDescriptionStr = CalendarDescription.getText()
						.toString();

				// True only when no ticked type has an empty required field; otherwise control
				// goes to the final else and the missing-fields dialog. Example: SMS ticked with a
				// phone number but an empty body fails here. Calendar date and time come from the
				// pickers and cannot be empty.
				if (!((URL.isChecked() && URITxtStr.isEmpty())
						|| (SMS.isChecked() && (SMSBodyStr.isEmpty() || SMSPhoneStr
								.isEmpty())) || (TEXT.isChecked() && TextBodyStr
						.isEmpty())
						|| (MAP.isChecked() && (MapLatStr.isEmpty() || MapLongStr
								.isEmpty()))
						|| (MAIL.isChecked() && (MailAddStr.isEmpty()
								|| MailBodyStr.isEmpty() || MailSubjectStr
								.isEmpty())) || (Calendar.isChecked() && (CalendarTitleStr
							.isEmpty()
							|| CalendarDescriptionStr.isEmpty() || CalendarLocationStr
								.isEmpty())))) {
					// The check above also passes when nothing is ticked at all, so that case is
					// caught here first.
					if (!(URL.isChecked() || SMS.isChecked()
							|| TEXT.isChecked() || MAIL.isChecked()
							|| MAP.isChecked() || Calendar.isChecked()))

					{
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								MainActivity.this);
						alertDialogBuilder.setTitle("Writing operation failed");
						alertDialogBuilder
								.setMessage(
										"Please choose data to be written first")
								.setNegativeButton("Return",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						final AlertDialog alertDialog = alertDialogBuilder
								.create();
						alertDialog.show();

					}

					else if ((URITxt.getError() != null && URL.isChecked())
							|| (MAP.isChecked() && (MapLat.getError() != null || MapLong
									.getError() != null))
							|| (MAIL.isChecked() && (MailAdd.getError() != null))
							|| (Calendar
									.isChecked() && (CalendarTitle.getError() != null || CalendarLocation
									.getError() != null))) {
						// Reached when the fields are filled but a ticked type still has a
						// validator error set; errors on unticked types are ignored. The SMS and
						// text fields have no validators, and for mail only the address is
						// checked.
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								MainActivity.this);
						alertDialogBuilder.setTitle("Writing operation failed");
						alertDialogBuilder
								.setMessage("Please Correct errors first")
								.setCancelable(false)
								.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						final AlertDialog alertDialog = alertDialogBuilder
								.create();
						alertDialog.show();
					}

					else {
						// With the read-only option on, the write is armed only after the user
						// confirms, because the write path then calls makeReadOnly or
						// formatReadOnly on the tag.
						if (ReadOnly) {

							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									MainActivity.this);
							alertDialogBuilder.setTitle("Make tag Read-Only ?");
							alertDialogBuilder
									.setMessage(
											"Tag can not be overwritten ?")
									.setCancelable(false)
									.setPositiveButton(
											"yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													// NFC availability is checked at confirmation time.
													// Saved becomes true only when an adapter exists and
													// is enabled; otherwise the user is sent to the
													// wireless settings and must press Save again.
													final NfcManager manager = (NfcManager) getBaseContext()
															.getSystemService(
																	Context.NFC_SERVICE);
													NfcAdapter adapter = manager
															.getDefaultAdapter();
													if (adapter != null
															&& adapter
																	.isEnabled()) {
														// Armed: the next tag delivered to onNewIntent is
														// written and then locked.
														Saved = true;

														Toast.makeText(
																getBaseContext(),
																"Please touch your NFC tag to complete writing operation",
																Toast.LENGTH_LONG)
																.show();

													}

													else {
														Saved = false;
														Toast.makeText(
																getBaseContext(),
																"Please Enable NFC and return",
																Toast.LENGTH_LONG)
																.show();
														startActivity(new Intent(
																android.provider.Settings.ACTION_WIRELESS_SETTINGS));

													}

												}
											})
									.setNegativeButton("No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Declining cancels the whole write rather than
													// writing without the lock.
													Saved = false;
													dialog.cancel();
												}
											});
							final AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();

						}

						else {
							// Same availability check as the confirmation path, run at once
							// because no lock is involved.
							final NfcManager manager = (NfcManager) getBaseContext()
									.getSystemService(Context.NFC_SERVICE);
							NfcAdapter adapter = manager.getDefaultAdapter();
							if (adapter != null && adapter.isEnabled()) {
								// Armed: the next tag delivered to onNewIntent is written without
								// locking.
								Saved = true;

								Toast.makeText(
										getBaseContext(),
										"Please touch your NFC tag to complete writing operation",
										Toast.LENGTH_LONG).show();

							}

							else {
								Saved = false;
								Toast.makeText(getBaseContext(),
										"Please Enable NFC and press Back",
										Toast.LENGTH_LONG).show();
								startActivity(new Intent(
										android.provider.Settings.ACTION_WIRELESS_SETTINGS));

							}

						}

					}

				}

				else {

					// Missing-fields dialog; setCancelable(false) means only the Return button
					// closes it.
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							MainActivity.this);
					alertDialogBuilder.setTitle("Writing operation failed");
					alertDialogBuilder
							.setMessage("Please complete missing fields")
							.setCancelable(false)
							.setNegativeButton("Return",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				}

			}

		});

		URITxt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {
					if (!(URITxt.getText().toString().isEmpty())) {
						if (URITxt.getText().toString().startsWith("www.")) {
							URITxt.setError("The URI should not contain 'www.'");
						}
						if (!((URITxt.getText().toString().indexOf("."))==-1)) {
							
						} else {
							URITxt.setError("The URI should contain '.' ex: .com");
						}
					}

					return;
				}

			}
		});
		MapLat.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {
					if (!(MapLat.getText().toString().isEmpty())) {

						// Taking the absolute value makes the accepted range -90 to 90. Text that
						// is not a number, such as a lone '-' or '.', is marked as an error.
						try {
							float LatNum = Math.abs(Float.parseFloat(MapLat
									.getText().toString()));
							// Example: "-91" parses to -91, its absolute value 91 exceeds 90 and
							// the field gets the range error; "90" is accepted.
							if (LatNum > 90) {

								MapLat.setError("The Latitude excceds the valid range ");
							}
						} catch (NumberFormatException e) {
							MapLat.setError("The Latitude is not a number");
						}
					}

					return;
				}

			}
		});
		MapLong.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {
					if (!(MapLong.getText().toString().isEmpty())) {

						try {
							// Same pattern as the latitude check with a limit of 180: "-180"
							// passes, "180.5" gets the range error, and text that does not parse
							// gets the number error.
							float LongNum = Math.abs(Float.parseFloat(MapLong
									.getText().toString()));
							if (LongNum > 180) {

								MapLong.setError("The Longitude excceds the valid range ");
							}
						} catch (NumberFormatException e) {
							MapLong.setError("The Longitude is not a number");
						}
					}

					return;
				}

			}
		});

		MailAdd.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {
					// There is no empty check here, so an empty address is flagged on focus loss.
					// When both '@' and '.' are missing, the later '.' message replaces the '@'
					// one. Example: "a@b" gets only the '.' error.
					if (!(MailAdd.getText().toString().indexOf('@') == -1)) {

					} else {
						MailAdd.setError("The Mail address should contain '@'");
					}

					if (!(MailAdd.getText().toString().indexOf('.') == -1)) {

					} else {
						MailAdd.setError("The Mail address should contain '.'");
					}

					return;
				}

			}
		});

		CalendarTitle.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {
					// ':' is refused because onNewIntent joins the calendar fields with ':', so a
					// colon inside the title would shift the fields that follow it.
					if (!(CalendarTitle.getText().toString().indexOf(':') == -1)) {
						CalendarTitle
								.setError("The Event Title should not contain ':'");
					}

					return;
				}

			}
		});

		CalendarLocation.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost check that the text field has valid values.
				if (!hasFocus) {

					// Same rule as for the title, for the same ':'-separated calendar payload.
					if (!(CalendarLocation.getText().toString().indexOf(':') == -1)) {
						CalendarLocation
								.setError("The Event Location should not contain ':'");
					}

					return;
				}

			}
		});


	}

	/**
	 * Writes message to the tag and returns true only when a write finished without an exception.
	 * Tags that are already NDEF-formatted go through Ndef, with checks for writability and
	 * capacity. Unformatted tags that support NdefFormatable are formatted with the message, and
	 * any other tag gets a not-supported toast. Failures are reported by toasts, not thrown.
	 */
	boolean writeNdefMessageToTag(NdefMessage message, Tag detectedTag) {

		// Serialized size of the whole message in bytes, compared with the tag's capacity.
		// Example: a 40-byte message on a tag whose getMaxSize is 32 is refused, and the toast
		// shows both numbers.
		int size = message.toByteArray().length;
		boolean success = false;
		try {
			Ndef ndef = Ndef.get(detectedTag);

			if (ndef != null) {
				// connect must come before isWritable, getMaxSize and the write calls; each branch
				// below closes the connection itself.
				ndef.connect();
				if (!ndef.isWritable()) {

					Toast.makeText(this, "Tag is read-only.", Toast.LENGTH_SHORT)
							.show();
					ndef.close();

				}
				else if (ndef.getMaxSize() < size) {
					Toast.makeText(
							this,
							"The data cannot written to tag Tag capacity is "
									+ ndef.getMaxSize() + " bytes, message is "
									+ size + " bytes.", Toast.LENGTH_SHORT)
							.show();
					ndef.close();

				}
				else if (ReadOnly) {
					// The message is written before makeReadOnly, because once the tag is locked
					// no further write can succeed.
					ndef.writeNdefMessage(message);
					ndef.makeReadOnly();
					ndef.close();
					Toast.makeText(this, "Message is written to tag.",
							Toast.LENGTH_SHORT).show();
					success = true;

				}

				else {
					ndef.writeNdefMessage(message);
					ndef.close();
					Toast.makeText(this, "Message is written to tag.",
							Toast.LENGTH_SHORT).show();
					success = true;
				}

			} else {
				// No Ndef view means the tag is not NDEF-formatted yet; NdefFormatable.get returns
				// null when the tag cannot be formatted either.
				NdefFormatable ndefFormat = NdefFormatable.get(detectedTag);
				if (ndefFormat != null) {

					try {
						ndefFormat.connect();
						// Formatting writes the message in the same step. With ReadOnly it also
						// locks the tag.
						if (!ReadOnly) {
							ndefFormat.format(message);
						} else {
							ndefFormat.formatReadOnly(message);
						}
						ndefFormat.close();
						Toast.makeText(this, "The data is written to the tag ",
								Toast.LENGTH_SHORT).show();
						success = true;
					} catch (IOException e) {
						// An IOException from connect or format lands here; a FormatException from
						// format falls through to the outer handler.
						Toast.makeText(this, "Failed to format tag",
								Toast.LENGTH_SHORT).show();
					}

				} else {

					Toast.makeText(this, "NDEF is not supported",
							Toast.LENGTH_SHORT).show();

				}
			}

		}

		catch (Exception e) {

			// Catches any other exception, such as an IOException when the tag leaves the field
			// during the Ndef path, and leaves success false.
			Toast.makeText(this, "Write opreation is failed", Toast.LENGTH_SHORT)
					.show();
		}

		return success;

	}

	/**
	 * Receives tags from foreground dispatch and ignores them unless Saved is set. Records are
	 * built in a fixed order (URL, SMS, text, map, mail, calendar) from the strings cached at Save
	 * time, not from the current field contents.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// One slot per possible record; there are six types, so at most six slots are filled and
		// the seventh always stays empty.
		NdefRecord[] records = new NdefRecord[7];
		NdefRecord Record;
		// Index of the next free slot, and at the end the number of records built.
		int Counter = 0; // Records counter
		int STATUS_BYTE;
		if (Saved) {

			if (URL.isChecked())

			{

				// URI identifier code: 0x01 = http://www., 0x03 = http://
				byte[] uriField = URITxtStr.getBytes(Charset.forName("US-ASCII"));
				// One extra byte at the front holds the URI identifier code, and the address
				// follows as ASCII. Example: "a.bc" (4 bytes) gives a 5-byte payload whose first
				// byte is 0x01.
				byte[] payload = new byte[uriField.length + 1];
				if (URITxtStr
						.equals("play.google.com/store/apps/details?id=com.GP.readtrial")) {
					payload[0] = 0x03; // prepend http://
				} else {
					payload[0] = 0x01; // Prepend http://www.
				}
				System.arraycopy(uriField, 0, payload, 1, uriField.length); // appending
																			// the
																			// URI
																			// to
																			// ByteArray

				Record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
						NdefRecord.RTD_URI, new byte[0], payload);
				records[Counter] = Record;

				Counter++;

			}

			if (SMS.isChecked())

			{

				// Defining the body of the message and the phone number
				String uri = "sms:" + SMSPhoneStr + "?body=" + SMSBodyStr;
				// External-type record: domainPath gives the type name and the payload is the sms:
				// URI text in the platform default charset. Example: phone 123 and body hi give
				// "sms:123?body=hi".
				String domainPath = "nfclab.com:smsService";

				// Preparing the NdefRecord
				Record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
						domainPath.getBytes(), new byte[0], uri.getBytes());
				records[Counter] = Record;

				Counter++;

			}

			if (TEXT.isChecked())

			{

				// The language code comes out as "en", which is two ASCII bytes.
				String lang = new Locale("en", "US").getLanguage();
				byte[] langBytes = lang.getBytes(Charset.forName("US-ASCII"));

				// Fixed to false, so the text is always encoded as UTF-16 and bit 7 of the status
				// byte is set.
				boolean encodeInUtf8 = false;
				Charset utfEncoding = encodeInUtf8 ? Charset.forName("UTF-8")
						: Charset.forName("UTF-16");
				// Status byte: the encoding flag in bit 7 plus the language-code length in the low
				// bits; with "en" this is 0x80 + 2 = 0x82.
				STATUS_BYTE = encodeInUtf8 ? 0x00 : 0x80;
				STATUS_BYTE += langBytes.length;
				// Java's UTF-16 encoder writes a two-byte byte-order mark first, so "Hi" becomes 6
				// bytes and the payload is 1 + 2 + 6 = 9 bytes: status, "en", then the text.
				byte[] textBytes = TextBodyStr.getBytes(utfEncoding);
				byte[] data = new byte[1 + langBytes.length + textBytes.length];
				data[0] = (byte) STATUS_BYTE;
				System.arraycopy(langBytes, 0, data, 1, langBytes.length);
				System.arraycopy(textBytes, 0, data, 1 + langBytes.length,
						textBytes.length);
				Record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
						NdefRecord.RTD_TEXT, new byte[0], data);
				records[Counter] = Record;
				Counter++;

			}

			if (MAP.isChecked())

			{
				// Payload is the coordinates as typed behind "geo:". For example, 10.5 and -20
				// give "geo:10.5,-20". The record uses the same external layout as SMS, with its
				// own domainPath.
				String uri = "geo:" + MapLatStr + "," + MapLongStr;
				String domainPath = "nfclab.com:geoService";

				// Preparing the NdefRecord
				Record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
						domainPath.getBytes(), new byte[0], uri.getBytes());
				records[Counter] = Record;
				Counter++;

			}

			if (MAIL.isChecked())

			{
				String uri = MailAddStr + "?subject=" + MailSubjectStr
						+ "&body=" + MailBodyStr;

				byte[] uriField = uri.getBytes(Charset.forName("US-ASCII"));
				byte[] payload = new byte[uriField.length + 1]; // add 1 for the
																// URI Prefix
				payload[0] = 0x06; // prefixes mailto: to the URI

				System.arraycopy(uriField, 0, payload, 1, uriField.length); // appening
																			// the
																			// URI
																			// to
																			// ByteArray

				Record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
						NdefRecord.RTD_URI, new byte[0], payload);
				records[Counter] = Record;
				Counter++;

			}

			if (Calendar.isChecked())

			{

				// getInstance starts from the current time in the default time zone, and set then
				// replaces year, month, day, hour and minute. DatePicker months are 0-based like
				// java.util.Calendar months, so they pass straight through.
				java.util.Calendar beginTime = java.util.Calendar.getInstance();
				beginTime.set(DatePicker.getYear(), DatePicker.getMonth(),
						DatePicker.getDayOfMonth(),
						TimePicker.getCurrentHour(),
						TimePicker.getCurrentMinute());
				long startMillis = beginTime.getTimeInMillis();

				// Payload is the start millis, title, location and description joined by ':',
				// which is why the title and location validators forbid ':'.
				String CalendarMsg = startMillis + ":" + CalendarTitleStr + ":"
						+ CalendarLocationStr + ":" + CalendarDescriptionStr;
				String domainPath = "nfclab.com:CalendarService";

				// Preparing the NdefRecords
				Record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, domainPath
						.getBytes(), new byte[0], CalendarMsg.getBytes());
				records[Counter] = Record;
				Counter++;

			}
			// The array is trimmed to exactly Counter entries so no empty slot reaches
			// NdefMessage. With every type unticked since Save there is no record, and nothing
			// is written.
			NdefRecord[] MyRecords = new NdefRecord[Counter];

			for (int i = 0; i < Counter; i++) {

				MyRecords[i] = records[i];
			}
			if (Counter > 0) {
				NdefMessage newMessage = new NdefMessage(MyRecords);
				writeNdefMessageToTag(newMessage, tag);
			}
			// Reset whether or not the write worked, so a new Save is needed before the next tag
			// is written.
			Saved = false;

		}

	}

	/**
	 * Stops foreground dispatch so tags are no longer routed here while the activity is in the
	 * background; without an adapter the activity finishes.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (myNfcAdapter != null) {
			myNfcAdapter.disableForegroundDispatch(this);
		} else {
			finish();
		}
		ReadOnly = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("make_read_only", false);
	}

	/**
	 * Starts foreground dispatch with the filters and tech list built in onCreate. It then
	 * reapplies the read-only, colour and icon preferences, so changes made in the settings screen
	 * take effect when the user returns here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (myNfcAdapter != null) {
			myNfcAdapter.enableForegroundDispatch(this, pendingIntent,
					intentFiltersArray, techListsArray);
		} else {
			finish();
		}
		
		final SharedPreferences SP = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		ReadOnly = SP.getBoolean("make_read_only", false);

		// Theme codes are stored as strings, with "1" as the default; a code outside 1 to 3
		// matches no case and leaves the current backgrounds.
		String Theme_color = SP.getString("theme_color_code", "1");
		int themeColorCode = Integer.parseInt(Theme_color);

		switch (themeColorCode) {// Sets App color
		case 1:

			URL.setBackgroundResource(R.drawable.checkbox);
			SMS.setBackgroundResource(R.drawable.checkbox);
			TEXT.setBackgroundResource(R.drawable.checkbox);
			MAP.setBackgroundResource(R.drawable.checkbox);
			MAIL.setBackgroundResource(R.drawable.checkbox);
			Calendar.setBackgroundResource(R.drawable.checkbox);
			SaveToTag.setBackgroundResource(R.drawable.button);
			break;

		case 2:

			URL.setBackgroundResource(R.drawable.checkbox2);
			SMS.setBackgroundResource(R.drawable.checkbox2);
			TEXT.setBackgroundResource(R.drawable.checkbox2);
			MAP.setBackgroundResource(R.drawable.checkbox2);
			MAIL.setBackgroundResource(R.drawable.checkbox2);
			Calendar.setBackgroundResource(R.drawable.checkbox2);
			SaveToTag.setBackgroundResource(R.drawable.button2);
			break;

		case 3:

			URL.setBackgroundResource(R.drawable.checkbox3);
			SMS.setBackgroundResource(R.drawable.checkbox3);
			TEXT.setBackgroundResource(R.drawable.checkbox3);
			MAP.setBackgroundResource(R.drawable.checkbox3);
			MAIL.setBackgroundResource(R.drawable.checkbox3);
			Calendar.setBackgroundResource(R.drawable.checkbox3);
			SaveToTag.setBackgroundResource(R.drawable.button3);
			break;

		}

		// Icon code 1 picks the drawables with the 2 suffix and code 2 picks the plain ones; any
		// other code changes nothing.
		String Theme_icon = SP.getString("theme_icon_code", "1");
		int themeIconCode = Integer.parseInt(Theme_icon);

		switch (themeIconCode) {// Sets App icons color
		case 1:

			URL.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.url2, 0);
			SMS.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sms2,
					0);
			TEXT.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.text2, 0);
			MAP.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.location2, 0);
			MAIL.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.mail2, 0);
			Calendar.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.calendar2, 0);
			break;

		case 2:

			URL.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.url, 0);
			SMS.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sms, 0);
			TEXT.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.text,
					0);
			MAP.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.location, 0);
			MAIL.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mail,
					0);
			Calendar.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.calendar, 0);
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns true for each handled item. The feedback and bug items open a mail view with a fixed
	 * subject line, and the about item shows a credits dialog. Unknown items return false so the
	 * framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Settings are edited in AppPreferences; onResume rereads them when this activity
			// comes back to the front.
			startActivity(new Intent(this, AppPreferences.class));
			return true;
		case R.id.send_feedback:
			final Intent feedbackAddress = new Intent();
			feedbackAddress.setAction(android.content.Intent.ACTION_VIEW);
			feedbackAddress
					.setData(Uri
							.parse("mailto:team@tagwriter.example?subject=Send feedback"));
			startActivity(feedbackAddress);
			return true;
		case R.id.report_bug:
			final Intent bugAddress = new Intent();
			bugAddress.setAction(android.content.Intent.ACTION_VIEW);
			bugAddress
					.setData(Uri
							.parse("mailto:team@tagwriter.example?subject=Report a bug"));
			startActivity(bugAddress);
			return true;
		case R.id.about_us:
			final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage(
					"This app is developed as a part of a graduation project "
							+ "for Cairo University Faculty of Engineering on NFC "
							+ "applications and use cases.\n" + "Group members:\n"
							+ "*Sam Carter \n"
							+ "*Lee Morgan\n" + "*Alex Reed\n"
							+ "*Jordan Hale\n"
							+ "*Taylor Brooks\n"
							+ "Supervisor: Dr. Chris Walden\n"
							+ "For more information please contact: \n"
							+ "team@tagwriter.example")
					.setCancelable(true)
					.setNegativeButton("Back",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			final AlertDialog alert = alt_bld.create();
			alert.setTitle("Credits");
			alert.show();
			return true;

		default:
			return false;

		}
	}

	/**
	 * Replaces the default back action with a confirmation dialog; super is not called, so the
	 * activity ends only through the yes button.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				MainActivity.this);
		alertDialogBuilder.setTitle("Quit Application");
		alertDialogBuilder
				.setMessage("Are you sure you want to quit NFC Tag Writer ?")
				.setCancelable(true)
				.setPositiveButton("yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								MainActivity.this.finish();

							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog QuitDialog = alertDialogBuilder.create();
		QuitDialog.show();
	}

}
