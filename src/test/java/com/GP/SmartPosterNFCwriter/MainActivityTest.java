package com.GP.SmartPosterNFCwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void phoneWithNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void opensWithSixBoxesAndHiddenFields() {
		open();
		assertEquals("Smart Poster NFC Writer", activity.getTitle().toString());
		for (int id : new int[] { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3,
				R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.SaveToTag }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		for (int id : new int[] { R.id.editText1, R.id.editText2, R.id.editText4,
				R.id.editText5, R.id.editText8, R.id.datePicker1, R.id.editText10 }) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
		assertFalse(activity.isFinishing());
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		assertEquals(activity, nfc.getEnabledActivity());
		controller.pause();
		assertEquals(activity, nfc.getDisabledActivity());
	}

	@Test
	public void closesWithoutNfcAdapter() {
		ShadowNfcAdapter.setNfcHardwareExists(false);
		open();
		assertTrue(activity.isFinishing());
	}
}
