package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated name of the support library's AlertDialog, as the screens call it:
 * the builder c.a sets a view or a message, an OK and a Cancel button and a cancel listener on
 * a real support AlertDialog.
 */
public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/** Lets the dialog be cancelled with the back key. */
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		public a b(String message) {
			dialog.setMessage(message);
			return this;
		}

		/** The OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
			return this;
		}

		/** The Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		public c b() {
			return dialog;
		}
	}
}
