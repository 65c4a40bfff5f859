/*
 * Drives MainActivity one step at a time and echoes each visible change. run() splits each step
 * into a verb, a target and a value, acts on the settings screen while one is open and on
 * MainActivity otherwise, then calls report(). report() prints only what is new since its last
 * call, using the toast and dialog counters, the per-field error map and the closed flag. It also
 * builds AppPreferences when MainActivity starts it. tags keeps one tag per kind, so touching a
 * kind again finds what was written to it before.
 */
package com.GP.SmartPosterNFCwriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTag;

/**
 * The start: runs the app on its host, Robolectric, as a phone does (NFC present and on,
 * MainActivity launched by the launcher), then the steps of -Dsteps="step; step; ...", printing
 * what the app shows after each. Its name keeps it out of mvn test; run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	private final Map<String, StandInTag> tags = new HashMap<>();
	/**
	 * Last error seen on editText1 to editText12; an error is printed only when it differs from
	 * the one stored here.
	 */
	private final Map<Integer, CharSequence> errors = new HashMap<>();
	private ActivityController<MainActivity> main;
	/**
	 * Non-null only while the settings screen is in front: report() sets it, and the back step
	 * clears it.
	 */
	private ActivityController<AppPreferences> settings;
	/**
	 * Counts already printed; Robolectric's toast count and dialog list only grow, so these mark
	 * where new ones start.
	 */
	private int toasts, dialogs;
	private boolean closed;

	@Test
	public void run() throws Exception {
		// Both the hardware flag and the NFC feature are set before the activity is built, because
		// MainActivity finishes at setup when it finds no adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main.get());
		shadowOf(adapter).setEnabled(true);
		System.out.println("started: " + main.get().getTitle());
		report();
		// An empty or missing -Dsteps gives one empty step, which is skipped below; a step splits
		// into at most three words, so a typed value may contain spaces.
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] word = step.trim().split(" ", 3);
			if (word[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + step.trim());
			// menu always goes to MainActivity, while click, type and pref target whichever screen
			// is in front.
			Activity shown = settings != null ? settings.get() : main.get();
			switch (word[0]) {
			case "click":
				shown.findViewById(id(word[1])).performClick();
				break;
			case "type":
				type(shown.findViewById(id(word[1])), word[2]);
				break;
			case "menu":
				shadowOf(main.get()).clickMenuItem(id(word[1]));
				break;
			case "pref":
				// A preference that is not a checkbox is cast to ListPreference; 'on' or 'true'
				// ticks a checkbox, and any other word unticks it.
				Preference pref = ((PreferenceActivity) shown).findPreference(word[1]);
				if (pref instanceof CheckBoxPreference) {
					((CheckBoxPreference) pref).setChecked(word[2].equals("on") || word[2].equals("true"));
				} else {
					((ListPreference) pref).setValue(word[2]);
				}
				break;
			case "dialog":
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(word[1].equals("yes")
						? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				break;
			case "back":
				// Leaving settings destroys that screen, then restarts and resumes MainActivity,
				// whose resume applies the new preferences; otherwise back goes to MainActivity,
				// which asks before quitting.
				if (settings != null) {
					settings.pause().stop().destroy();
					settings = null;
					main.restart().resume();
				} else {
					main.get().onBackPressed();
				}
				break;
			case "nfc":
				shadowOf(adapter).setEnabled(word[1].equals("on"));
				break;
			case "tag":
				touch(word[1]);
				break;
			default:
				System.out.println("unknown step");
			}
			report();
		}
		// The screen in front is drawn into a bitmap of its own size, which native graphics mode
		// fills with real pixels; the target folder must already exist or the write throws.
		View screen = (settings != null ? settings.get() : main.get()).getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/screen.png");
	}

	private int id(String name) {
		return main.get().getResources().getIdentifier(name, "id", main.get().getPackageName());
	}

	private void type(View field, String value) {
		// Dates are typed as year-month-day and times as hour:minute; DatePicker months count from
		// 0, so '5' becomes 4.
		String[] part = value.split("[-:]");
		if (field instanceof DatePicker) {
			((DatePicker) field).updateDate(Integer.parseInt(part[0]), Integer.parseInt(part[1]) - 1,
					Integer.parseInt(part[2]));
		} else if (field instanceof TimePicker) {
			((TimePicker) field).setCurrentHour(Integer.parseInt(part[0]));
			((TimePicker) field).setCurrentMinute(Integer.parseInt(part[1]));
		} else {
			// Typed as a keyboard does, so that typing clears an error shown on the field.
			field.requestFocus();
			((EditText) field).selectAll();
			field.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), value,
					KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		}
	}

	private void touch(String kind) {
		// small holds 40 bytes, locked is read-only, blank can only be formatted, other supports
		// neither, and lost and blank-lost have left the field; any other word gives a writable
		// 888-byte NDEF tag.
		StandInTag tag = tags.computeIfAbsent(kind, k -> {
			switch (k) {
			case "small": return StandInTag.ndef(40);
			case "locked": return StandInTag.ndef(888).locked();
			case "blank": return StandInTag.blank(888);
			case "other": return StandInTag.other();
			case "lost": return StandInTag.ndef(888).takenAway();
			case "blank-lost": return StandInTag.blank(888).takenAway();
			default: return StandInTag.ndef(888);
			}
		});
		// The tag arrives as a new intent to the running MainActivity, as foreground dispatch
		// delivers it, and idling lets the app finish before the tag is read back.
		main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("tag " + kind + (tag.message() == null ? " holds no message" : " holds:"));
		for (NdefRecord record : tag.message() == null ? new NdefRecord[0] : tag.message().getRecords()) {
			StringBuilder hex = new StringBuilder();
			StringBuilder text = new StringBuilder();
			for (byte b : record.getPayload()) {
				hex.append(String.format("%02x", b));
				text.append(b >= 32 && b < 127 ? (char) b : '.');
			}
			System.out.println("  record TNF " + record.getTnf() + ", type " + new String(record.getType())
					+ ", payload " + hex + " (" + text + ")");
		}
	}

	private void report() {
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Walks every dialog shown since the last report, not only the latest, and lists just the
		// buttons that are visible.
		for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogs);
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] { Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE }) {
				if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
					buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
				}
			}
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + buttons);
		}
		Intent started;
		// A started intent with a component is taken to be the settings screen, built after main
		// is paused and stopped as the system would do; implicit ones, such as mail or web pages,
		// are only printed, since nothing runs them.
		while ((started = shadowOf(main.get()).getNextStartedActivity()) != null) {
			if (started.getComponent() != null) {
				System.out.println("started activity " + started.getComponent().getShortClassName());
				main.pause().stop();
				settings = Robolectric.buildActivity(AppPreferences.class, started).setup();
			} else {
				System.out.println("started activity: " + started.getAction() + " " + started.getData());
			}
		}
		for (int n = 1; n <= 12; n++) {
			EditText field = main.get().findViewById(id("editText" + n));
			CharSequence error = field.getError();
			if (error != null && !error.equals(errors.get(n))) {
				System.out.println("error on editText" + n + ": " + error);
			}
			errors.put(n, error);
		}
		if (!closed && main.get().isFinishing()) {
			closed = true;
			System.out.println("the app has closed");
		}
	}
}
