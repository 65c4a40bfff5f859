/*
 * A stand-in for an NFC tag, the device that the app writes to. It is not the hardware: it is an
 * android.nfc.Tag whose tag service (INfcTag) is this object, serving the calls that
 * android.nfc.tech.Ndef and NdefFormatable make. It keeps the tag's state for real: the message
 * written, the capacity, the lock, and whether the tag was taken away.
 */
package standin;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StandInTag implements InvocationHandler {

	private final Bundle ndefExtras = new Bundle();
	private final int capacity;
	private final Tag tag;
	private boolean ndef, locked, lost;
	private NdefMessage message;

	private StandInTag(int technology, int capacity) {
		this.capacity = capacity;
		ndef = technology == TagTechnology.NDEF;
		ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
		ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, this);
		tag = new Tag(new byte[] { 4, 1, 2, 3 }, new int[] { technology },
				new Bundle[] { ndef ? ndefExtras : new Bundle() }, 1, 0L, service);
		// Robolectric's connect() does not mark the technology as connected; the writes check it.
		tag.setConnectedTechnology(technology);
	}

	/** An NDEF tag of the given capacity in bytes. */
	public static StandInTag ndef(int capacity) {
		return new StandInTag(TagTechnology.NDEF, capacity);
	}

	/** A blank tag that offers only NdefFormatable. */
	public static StandInTag blank(int capacity) {
		return new StandInTag(TagTechnology.NDEF_FORMATABLE, capacity);
	}

	/** A tag with neither NDEF nor NdefFormatable (NfcA only). */
	public static StandInTag other() {
		return new StandInTag(TagTechnology.NFC_A, 0);
	}

	/** Locks the tag, as a tag made read-only before it reaches the phone. */
	public StandInTag locked() {
		lock();
		return this;
	}

	/** The tag leaves the field: every later operation fails with an I/O error. */
	public StandInTag takenAway() {
		lost = true;
		return this;
	}

	public Tag tag() {
		return tag;
	}

	/** The message the tag holds, or null when nothing was written. */
	public NdefMessage message() {
		return message;
	}

	private int lock() {
		locked = true;
		ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
		return ErrorCodes.SUCCESS;
	}

	private int write(NdefMessage written) {
		if (locked || !ndef || written.getByteArrayLength() > capacity) {
			return ErrorCodes.ERROR_IO;
		}
		message = written;
		ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, written);
		return ErrorCodes.SUCCESS;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		// Here the argument is ignored and the answer is always true, whereas a real tag service
		// can answer false for a tag that is out of date.
		if (name.equals("isTagUpToDate")) {
			return true;
		}
		if (name.equals("isPresent")) {
			return !lost;
		}
		if (name.equals("isNdef")) {
			return ndef;
		}
		if (lost) {
			return ErrorCodes.ERROR_IO;
		}
		switch (name) {
		case "ndefWrite":
			return write((NdefMessage) args[1]);
		case "ndefMakeReadOnly":
			return lock();
		case "formatNdef":
			if (locked) {
				return ErrorCodes.ERROR_IO;
			}
			ndef = true;
			return ErrorCodes.SUCCESS;
		default:
			// Any other service call, transceive among them, throws UnsupportedOperationException
			// here, whereas a real tag service serves those calls too.
			throw new UnsupportedOperationException(name);
		}
	}
}
