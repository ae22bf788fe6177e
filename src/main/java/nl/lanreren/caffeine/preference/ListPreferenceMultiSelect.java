/*
 * Turns a single-choice list preference into a multi-choice one that saves its selection as one
 * joined string. When the dialog is built, the stored string is split and each entry value is
 * marked checked if it appears there. Clicks update that flag array in place. On OK the checked
 * values are joined in entry order and saved, but only if the change listener accepts them.
 * parseStoredValue is public and static, so other code can read the stored value the same way.
 */
package nl.lanreren.caffeine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference whose dialog checks any number of entries; the checked values are stored
 * joined by "|", e.g. "a.b|c.d".
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = "|";

	protected final Context context;

	/**
	 * Holds one flag per entry value. It is rebuilt each time the dialog opens, and the dialog
	 * writes into it through the click listener.
	 */
	private boolean[] checkedEntries;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		List<String> storedValues = Arrays.asList(parseStoredValue(getValue()));
		checkedEntries = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			// A stored value that is not among the entry values is never checked, so the next OK
			// drops it from the saved string.
			checkedEntries[i] = storedValues.contains(entryValues[i].toString());
		}
		builder.setMultiChoiceItems(entries, checkedEntries, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedEntries[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		CharSequence[] entryValues = getEntryValues();
		StringBuilder value = new StringBuilder();
		// For example, values [a.b, c.d, e.f] with the first and last checked give "a.b|e.f". The
		// separator goes only between items, so nothing checked gives "".
		for (int i = 0; i < entryValues.length; i++) {
			if (checkedEntries[i]) {
				if (value.length() > 0) {
					value.append(SEPARATOR);
				}
				value.append(entryValues[i]);
			}
		}
		if (callChangeListener(value.toString())) {
			setValue(value.toString());
		}
	}

	/**
	 * The stored values; empty when nothing is stored.
	 */
	public static String[] parseStoredValue(CharSequence value) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		// The pipe is a regex metacharacter, so it is escaped. split drops trailing empty strings,
		// so "a.b|" gives [a.b].
		return value.toString().split("\\" + SEPARATOR);
	}
}
