/*
 * Checks MainActivity through its screen on a phone with NFC. Each test calls open(), acts through
 * clicks, typing, menu items and dialog buttons, and reads back toasts, dialogs, field errors,
 * started intents and drawables. touch() hands a StandInTag to the activity as a newly discovered
 * tag and returns what that tag holds afterwards, so null means nothing was written. Settings are
 * either committed to the default shared preferences before open() or picked up by pausing and
 * resuming.
 */
package com.GP.SmartPosterNFCwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The six type boxes in screen order, matched by their fields below: URL, SMS, text, location,
	 * mail, calendar; the written records follow the same order.
	 */
	private static final int[] BOXES = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3,
			R.id.checkBox4, R.id.checkBox5, R.id.checkBox6 };

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Runs before each test and before the activity is built, since MainActivity finishes at setup
	 * when no NFC hardware exists.
	 */
	@Before
	public void phoneWithNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * NFC is turned on after setup and stays on unless a test calls nfc(false).
	 */
	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		nfc(true);
	}

	private void nfc(boolean on) {
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(on);
	}

	/**
	 * Booleans go in with putBoolean and anything else is cast to String, as the checkbox and list
	 * preferences store them; commit() writes at once, so the next resume reads the value.
	 */
	private void setting(String key, Object value) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? edit.putBoolean(key, (Boolean) value) : edit.putString(key, (String) value)).commit();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Idling the main looper runs whatever the click posted, so toasts and dialogs are in place
	 * before the test looks.
	 */
	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field and leaves it, which runs its check; gives the error it shows. */
	private CharSequence type(int id, String text) {
		EditText field = (EditText) view(id);
		field.requestFocus();
		// Typed as a keyboard does, which also clears the error shown on the field.
		field.selectAll();
		field.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		field.clearFocus();
		// Read after focus leaves, so null means the text passed the check.
		return field.getError();
	}

	private String dialogMessage() {
		// Only the most recent alert dialog is read; earlier ones are ignored.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NdefMessage touch(StandInTag tag) {
		// The message belongs to this tag object, so a tag written once keeps returning it; tests
		// check that nothing was written by using a tag never written before.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
		return tag.message();
	}

	/**
	 * Ticks the text box, types into its field and saves, which arms one write for the next tag.
	 */
	private void saveText(String text) {
		click(R.id.checkBox3);
		type(R.id.editText4, text);
		click(R.id.SaveToTag);
	}

	/**
	 * Robolectric records which resource a drawable came from, so themes are compared by resource
	 * id.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void opensWithSixBoxesAndHiddenFields() {
		open();
		assertEquals("Smart Poster NFC Writer", activity.getTitle().toString());
		for (int id : BOXES) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		for (int id : new int[] { R.id.editText1, R.id.editText2, R.id.editText4,
				R.id.editText5, R.id.editText8, R.id.datePicker1, R.id.editText10 }) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
		assertFalse(activity.isFinishing());
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// Foreground dispatch is enabled for this activity on resume and disabled on pause.
		assertEquals(activity, nfc.getEnabledActivity());
		controller.pause();
		assertEquals(activity, nfc.getDisabledActivity());
	}

	@Test
	public void closesWithoutNfcAdapter() {
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// Without NFC hardware the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
	}

	@Test
	public void tickingShowsTheTypesFieldsAndUntickingHidesThem() {
		open();
		int[][] fields = { { R.id.editText1 }, { R.id.editText2, R.id.editText3 }, { R.id.editText4 },
				{ R.id.editText5, R.id.editText6 }, { R.id.editText8, R.id.editText9, R.id.editText7 },
				{ R.id.datePicker1, R.id.timePicker1, R.id.editText10, R.id.editText11, R.id.editText12 } };
		// Each box is clicked twice, once to show its fields and once to hide them, so it ends
		// unticked before the next box.
		for (int box = 0; box < BOXES.length; box++) {
			for (int visibility : new int[] { View.VISIBLE, View.GONE }) {
				click(BOXES[box]);
				for (int field : fields[box]) {
					assertEquals(visibility, view(field).getVisibility());
				}
			}
		}
	}

	@Test
	public void leavingAFieldChecksIt() {
		open();
		// Every box is ticked so that every field is shown.
		for (int box : BOXES) {
			click(box);
		}
		assertEquals("The URI should not contain 'www.'", type(R.id.editText1, "www.example.com"));
		assertEquals("The URI should contain '.' ex: .com", type(R.id.editText1, "example"));
		assertNull(type(R.id.editText1, "example.com"));
		// Ranges include their ends: latitude -90 passes while -90.5 fails, and longitude -180
		// passes while 180.5 fails; a lone '-' or '.' is not a number.
		assertEquals("The Latitude excceds the valid range ", type(R.id.editText5, "-90.5"));
		assertNull(type(R.id.editText5, "-90"));
		assertEquals("The Longitude excceds the valid range ", type(R.id.editText6, "180.5"));
		assertNull(type(R.id.editText6, "-180"));
		assertEquals("The Latitude is not a number", type(R.id.editText5, "-"));
		assertEquals("The Longitude is not a number", type(R.id.editText6, "."));
		assertEquals("The Mail address should contain '@'", type(R.id.editText8, "me.example"));
		assertEquals("The Mail address should contain '.'", type(R.id.editText8, "me@example"));
		assertNull(type(R.id.editText8, "me@example.com"));
		assertEquals("The Event Title should not contain ':'", type(R.id.editText10, "a:b"));
		assertEquals("The Event Location should not contain ':'", type(R.id.editText11, "a:b"));
		assertNull(type(R.id.editText11, "Hall"));
	}

	@Test
	public void saveRefusesAnIncompleteOrWrongForm() {
		open();
		click(R.id.SaveToTag);
		assertEquals("Please choose data to be written first", dialogMessage());
		click(R.id.checkBox2);
		type(R.id.editText2, "123");
		// A ticked type with an empty field, here the SMS text, counts as missing.
		click(R.id.SaveToTag);
		assertEquals("Please complete missing fields", dialogMessage());
		type(R.id.editText3, "hi");
		click(R.id.checkBox1);
		type(R.id.editText1, "www.example.com");
		// With every field filled, a field still showing an error is refused.
		click(R.id.SaveToTag);
		assertEquals("Please Correct errors first", dialogMessage());
		// A refused save arms nothing, so a fresh tag stays empty.
		assertNull(touch(StandInTag.ndef(888)));
	}

	@Test
	public void saveWithNfcOffOpensWirelessSettingsAndArmsNothing() {
		open();
		// With NFC off, Save shows a toast and opens the wireless settings instead of arming a
		// write.
		nfc(false);
		saveText("Hi");
		assertEquals("Please Enable NFC and press Back", ShadowToast.getTextOfLatestToast());
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(touch(StandInTag.ndef(888)));
	}

	@Test
	public void writesOneRecordPerTickedTypeInOrder() {
		open();
		for (int box : BOXES) {
			click(box);
		}
		type(R.id.editText1, "example.com");
		type(R.id.editText2, "123");
		type(R.id.editText3, "hi");
		type(R.id.editText4, "Hi");
		type(R.id.editText5, "30.5");
		type(R.id.editText6, "-31");
		type(R.id.editText8, "me@example.com");
		type(R.id.editText9, "Sub");
		type(R.id.editText7, "Body");
		((DatePicker) view(R.id.datePicker1)).updateDate(2026, 11, 24);
		((TimePicker) view(R.id.timePicker1)).setCurrentHour(18);
		((TimePicker) view(R.id.timePicker1)).setCurrentMinute(30);
		type(R.id.editText10, "Party");
		type(R.id.editText11, "Hall");
		type(R.id.editText12, "Food");
		click(R.id.SaveToTag);
		assertEquals("Please touch your NFC tag to complete writing operation", ShadowToast.getTextOfLatestToast());
		NdefRecord[] records = touch(StandInTag.ndef(888)).getRecords();
		assertEquals("Message is written to tag.", ShadowToast.getTextOfLatestToast());

		assertEquals(6, records.length);
		// URL and mail are URI records whose payload is one prefix byte followed by the text; SMS
		// and location are external-type records holding only the text.
		assertRecord(records[0], NdefRecord.TNF_WELL_KNOWN, "U", bytes(new byte[] { 1 }, "example.com"));
		assertRecord(records[1], NdefRecord.TNF_EXTERNAL_TYPE, "nfclab.com:smsService", bytes(new byte[0], "sms:123?body=hi"));
		// The text record is compared byte for byte, header and encoding included.
		assertRecord(records[2], NdefRecord.TNF_WELL_KNOWN, "T",
				new byte[] { (byte) 0x82, 'e', 'n', (byte) 0xfe, (byte) 0xff, 0, 'H', 0, 'i' });
		assertRecord(records[3], NdefRecord.TNF_EXTERNAL_TYPE, "nfclab.com:geoService", bytes(new byte[0], "geo:30.5,-31"));
		assertRecord(records[4], NdefRecord.TNF_WELL_KNOWN, "U", bytes(new byte[] { 6 }, "me@example.com?subject=Sub&body=Body"));
		// The calendar payload is fields separated by ':': the start in milliseconds, then the
		// three event texts, which is why title and location refuse ':'.
		String[] calendar = new String(records[5].getPayload(), StandardCharsets.US_ASCII).split(":");
		assertEquals("nfclab.com:CalendarService", new String(records[5].getType(), StandardCharsets.US_ASCII));
		java.util.Calendar start = java.util.Calendar.getInstance();
		start.clear();
		start.set(2026, 11, 24, 18, 30);
		// The start is compared with the picked minute in the default time zone; anything up to
		// 59999 ms later passes, so seconds and milliseconds carried in the value are tolerated.
		long late = Long.parseLong(calendar[0]) - start.getTimeInMillis();
		assertTrue("start " + late + " ms off", late >= 0 && late < 60000);
		assertArrayEquals(new String[] { "Party", "Hall", "Food" }, Arrays.copyOfRange(calendar, 1, 4));
	}

	@Test
	public void theTextsAreTheOnesSavedAndTheNamedAddressGetsHttp() {
		open();
		click(R.id.checkBox1);
		// The URL saved is the one typed before Save: changing the field afterwards leaves the
		// next tag's record unchanged, and this address gets prefix byte 3 where example.com gets
		// 1.
		type(R.id.editText1, "play.google.com/store/apps/details?id=com.GP.readtrial");
		click(R.id.SaveToTag);
		type(R.id.editText1, "example.com");
		NdefRecord url = touch(StandInTag.ndef(888)).getRecords()[0];
		assertRecord(url, NdefRecord.TNF_WELL_KNOWN, "U",
				bytes(new byte[] { 3 }, "play.google.com/store/apps/details?id=com.GP.readtrial"));
	}

	@Test
	public void eachTagOutcomeAndOneWritePerSave() {
		open();
		StandInTag ndef = StandInTag.ndef(888), blank = StandInTag.blank(888);
		// Each row holds a tag, the toast expected, and whether the tag ends up holding a message.
		// ndef and blank are reused, so their second write replaces the first. A 10-byte tag
		// cannot take the 13 bytes that 'Hi' makes, and a tag taken away fails both as a blank and
		// as an NDEF tag, each with its own toast.
		Object[][] cases = { { ndef, "Message is written to tag.", true }, { ndef, "Message is written to tag.", true },
				{ blank, "The data is written to the tag ", true }, { blank, "The data is written to the tag ", true },
				{ StandInTag.ndef(888).locked(), "Tag is read-only.", false },
				{ StandInTag.ndef(10), "The data cannot written to tag Tag capacity is 10 bytes, message is 13 bytes.", false },
				{ StandInTag.blank(888).takenAway(), "Failed to format tag", false },
				{ StandInTag.other(), "NDEF is not supported", false },
				{ StandInTag.ndef(888).takenAway(), "Write opreation is failed", false } };
		click(R.id.checkBox3);
		type(R.id.editText4, "Hi");
		for (Object[] outcome : cases) {
			// Save is clicked for every case, as each save arms exactly one write.
			click(R.id.SaveToTag);
			NdefMessage written = touch((StandInTag) outcome[0]);
			assertEquals(outcome[1], ShadowToast.getTextOfLatestToast());
			assertEquals(outcome[2], written != null);
		}
		// With nothing armed, a touch writes nothing and shows no toast.
		int toasts = ShadowToast.shownToastCount();
		assertNull(touch(StandInTag.ndef(888)));
		assertEquals(toasts, ShadowToast.shownToastCount());
		click(R.id.SaveToTag);
		// Unticking the box after Save also leaves the next touch unwritten.
		click(R.id.checkBox3);
		assertNull(touch(StandInTag.ndef(888)));
	}

	@Test
	public void readOnlyWritingAsksAndLocksTheTag() {
		// Set before open(), so the first resume already reads it.
		setting("make_read_only", true);
		open();
		saveText("Hi");
		assertEquals("Make tag Read-Only ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Answering no arms nothing, so the fresh ndef tag stays empty.
		answer(DialogInterface.BUTTON_NEGATIVE);
		StandInTag ndef = StandInTag.ndef(888), blank = StandInTag.blank(888);
		assertNull(touch(ndef));
		for (StandInTag tag : new StandInTag[] { ndef, blank }) {
			click(R.id.SaveToTag);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertTrue(touch(tag) != null);
		}
		assertEquals("The data is written to the tag ", ShadowToast.getTextOfLatestToast());
		// Both tags were made read-only by the writes above: the ndef tag now reports read-only,
		// and formatting the blank one fails because it is locked.
		click(R.id.SaveToTag);
		answer(DialogInterface.BUTTON_POSITIVE);
		touch(ndef);
		assertEquals("Tag is read-only.", ShadowToast.getTextOfLatestToast());
		click(R.id.SaveToTag);
		answer(DialogInterface.BUTTON_POSITIVE);
		touch(blank);
		assertEquals("Failed to format tag", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsScreenChangesTheThemeAndReadOnly() {
		open();
		// The explicit intent is only recorded, so the test builds AppPreferences itself and
		// pauses and stops MainActivity as the system would.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppPreferences.class.getName(), started.getComponent().getClassName());
		controller.pause().stop();
		AppPreferences settings = Robolectric.buildActivity(AppPreferences.class, started).setup().get();
		((ListPreference) settings.findPreference("theme_color_code")).setValue("2");
		((ListPreference) settings.findPreference("theme_icon_code")).setValue("2");
		((CheckBoxPreference) settings.findPreference("make_read_only")).setChecked(true);
		settings.finish();
		// Back in MainActivity, its resume applies colour code 2 and icon code 2 at once.
		controller.restart().resume();
		assertEquals(R.drawable.checkbox2, resId(view(R.id.checkBox1).getBackground()));
		assertEquals(R.drawable.url, resId(((CheckBox) view(R.id.checkBox1)).getCompoundDrawables()[2]));
		saveText("Hi");
		assertEquals("Make tag Read-Only ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void themeAndIconCodesSetBackgroundsAndIcons() {
		open();
		int[][] themes = { { R.drawable.checkbox, R.drawable.button }, { R.drawable.checkbox2, R.drawable.button2 },
				{ R.drawable.checkbox3, R.drawable.button3 } };
		int[][] icons = { { R.drawable.url2, R.drawable.sms2, R.drawable.text2, R.drawable.location2, R.drawable.mail2, R.drawable.calendar2 },
				{ R.drawable.url, R.drawable.sms, R.drawable.text, R.drawable.location, R.drawable.mail, R.drawable.calendar } };
		// Colour code n picks the checkbox and button drawables of set n; the icon code is capped
		// at 2 with Math.min, code 1 giving the drawables ending in 2 and code 2 the plain ones.
		for (int code = 1; code <= 3; code++) {
			setting("theme_color_code", "" + code);
			setting("theme_icon_code", "" + Math.min(code, 2));
			// pause().resume() is enough for new settings to take effect.
			controller.pause().resume();
			for (int box = 0; box < BOXES.length; box++) {
				CheckBox checkBox = (CheckBox) view(BOXES[box]);
				assertEquals(themes[code - 1][0], resId(checkBox.getBackground()));
				assertEquals(icons[Math.min(code, 2) - 1][box], resId(checkBox.getCompoundDrawables()[2]));
			}
			assertEquals(themes[code - 1][1], resId(view(R.id.SaveToTag).getBackground()));
		}
	}

	@Test
	public void menuMailsTheTeamAndShowsCredits() {
		open();
		// Both mail items open a mailto view intent whose subject names the item.
		int[] items = { R.id.send_feedback, R.id.report_bug };
		String[] subjects = { "Send feedback", "Report a bug" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			Intent mail = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, mail.getAction());
			assertEquals("mailto:team@tagwriter.example?subject=" + subjects[i], mail.getData().toString());
		}
		shadowOf(activity).clickMenuItem(R.id.about_us);
		assertEquals("Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void socialButtonsOpenTheirPagesAndToleratePhonesWithoutBrowser() {
		open();
		int[] buttons = { R.id.playStore, R.id.fb, R.id.twitter };
		String[] pages = { "https://play.google.com/store/apps/developer?id=TagWriterTeam",
				"https://www.facebook.com/TagWriterTeam", "https://twitter.com/TagWriterTeam" };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getData().toString());
		}
		// With activity checking on, starting an intent that nothing resolves fails, as on a phone
		// without a browser; the buttons must then start nothing and leave the app open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int button : buttons) {
			click(button);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backAsksBeforeQuitting() {
		open();
		// Back first shows a Quit dialog: no keeps the activity open, and yes finishes it.
		activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit Application", shadowOf(quit).getTitle().toString());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Joins the prefix with the ASCII bytes of text, e.g. {1} and "ab" give {1, 'a', 'b'}.
	 */
	private static byte[] bytes(byte[] prefix, String text) {
		byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
		byte[] all = Arrays.copyOf(prefix, prefix.length + ascii.length);
		System.arraycopy(ascii, 0, all, prefix.length, ascii.length);
		return all;
	}

	/**
	 * Compares the TNF, the type read as ASCII, and the payload byte for byte.
	 */
	private static void assertRecord(NdefRecord record, short tnf, String type, byte[] payload) {
		assertEquals(tnf, record.getTnf());
		assertEquals(type, new String(record.getType(), StandardCharsets.US_ASCII));
		assertArrayEquals(payload, record.getPayload());
	}
}
