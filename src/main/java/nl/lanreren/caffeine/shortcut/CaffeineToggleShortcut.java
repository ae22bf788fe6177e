/*
 * Serves as both the source and the target of a launcher shortcut. On the launcher's
 * create-shortcut request it asks for a label and hands back an intent that points at this
 * activity with the toggle action. When started with that action, it broadcasts to the receiver
 * and closes without showing a screen.
 */
package nl.lanreren.caffeine.shortcut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.EditText;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.intent.receivers.CaffeineIntentReceiver;
import nl.lanreren.caffeine.service.CaffeineServiceState;

public class CaffeineToggleShortcut  extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent to determine actio
		Intent intent = this.getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			// Create shortcut
			CreateShortcut();
		} else if ("nl.lanreren.caffeine.toggle".equals(action)){

            Intent caffIntentToggle = null;

            // First enable anyway
            if (!CaffeineServiceState.IsForegroundService())            {
                caffIntentToggle = new Intent(this, CaffeineIntentReceiver.class);
                caffIntentToggle.setAction("nl.lanreren.caffeine.enable");
                sendBroadcast(caffIntentToggle);
            }

			caffIntentToggle = new Intent(this, CaffeineIntentReceiver.class);
			caffIntentToggle.setAction("nl.lanreren.caffeine.toggle");
			sendBroadcast(caffIntentToggle);

			// Finishing right after the broadcasts keeps the shortcut tap from leaving a visible
			// screen.
			finish();
		}

	}


	private void CreateShortcut() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.transparent_icon);
		alert.setTitle(R.string.enter_label);

		final EditText input = new EditText(this);
		input.setText(R.string.app_name_shortcut);
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        // The label is taken exactly as edited and may be empty.
                        CreateShortcut(input.getText().toString());
					}
				});

		// cancel
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Dismissing with Back ends the activity without setting any result.
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert.show();
	}

	/**
	 * The finished shortcut is delivered two ways: as an INSTALL_SHORTCUT broadcast and as this
	 * activity's result.
	 */
	private void CreateShortcut(String label) {

        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_caffeine_on);
		// Tapping the shortcut starts this activity with the toggle action.
		Intent intent = new Intent(this, CaffeineToggleShortcut.class);
		intent.setAction("nl.lanreren.caffeine.toggle");

		Intent installer = new Intent();
		installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(installer);
		// The launcher that asked for the shortcut takes it from the result.
		setResult(RESULT_OK, installer);
		finish();
	}

}
