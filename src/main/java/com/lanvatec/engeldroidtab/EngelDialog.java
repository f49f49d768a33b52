/*
 * Builds one of two alert dialogs from the "type" and "item" arguments that newInstance stores.
 * When type equals TYPE_CITY it shows a one-line city prompt; any other type gets the yes/no
 * download question. The listener is kept in a plain field rather than in the arguments, so a
 * dialog recreated by the system has a null mCallback. The OK handler checks for that case.
 */
package com.lanvatec.engeldroidtab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.lanvatec.utils.Preference;

/**
 * Type 2 asks for the weather city and stores it as forecast_city; type 3 asks whether to
 * download the item and hands it to the activity's onDownloadAccept.
 */
public class EngelDialog extends DialogFragment {
	public static final int TYPE_CITY = 2;
	private EngelDialogInterface mCallback;

	public interface EngelDialogInterface {
		public void onCityAdded(String s);
	}

	public static EngelDialog newInstance(int type, EngelView item, EngelDialogInterface listener) {
		EngelDialog dialog = new EngelDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putSerializable("item", item);
		dialog.setArguments(args);
		dialog.mCallback = listener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The item is only read in the download branch, so it may be null for the city dialog.
		final EngelView item = (EngelView) getArguments().getSerializable("item");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (getArguments().getInt("type") == TYPE_CITY) {
			final EditText city = new EditText(getActivity());
			city.setId(R.id.edit_city);
			city.setSingleLine(true);
			builder.setTitle(R.string.txt_dialog_city_title)
				.setView(city)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed blank input is not stored. The listener is still called, and it
						// receives the empty string.
						String s = city.getText().toString().trim();
						if (!s.isEmpty())
							Preference.writeString(getActivity(), "forecast_city", s);
						if (mCallback != null)
							mCallback.onCityAdded(s);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		} else {
			// The item's text is formatted into the message. The Yes handler casts the activity to
			// EngelTabMain2, so any other host throws ClassCastException on click.
			builder.setMessage(getString(R.string.txt_dialog_download, item.getText()))
				.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((EngelTabMain2) getActivity()).onDownloadAccept(item);
					}
				})
				.setNegativeButton(R.string.txt_no, null);
		}
		return builder.create();
	}
}
