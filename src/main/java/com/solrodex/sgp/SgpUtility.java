/*
 * Stateless static helpers used across the SGP screens. Sizes are scaled linearly from a design
 * width to the device's screen width. Saved data are small UTF-8 text files, one per name, kept in
 * the internal files directory, or in the external one when asked for and available; a missing
 * file reads back as null. The dialog helpers all end in showCustomDialog and report the pressed
 * button through onDialogFinishedListener, and showNotification posts a single replaceable
 * notification that opens SgpTopActivity.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.solrodex.sgp.activity.SgpTopActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the SGP library: sizes, saved data files, dialogs, notifications and images.
 */
public class SgpUtility {

	private static final String TAG = SgpUtility.class.getSimpleName();
	private static final String NOTIFICATION_CHANNEL = "sgp";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Told which dialog button closed a dialog.
	 */
	public interface onDialogFinishedListener {
		/**
		 * which is the DialogInterface constant of the pressed button: BUTTON_POSITIVE,
		 * BUTTON_NEGATIVE or BUTTON_NEUTRAL.
		 */
		void onDialogFinished(int which);
	}

	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A size designed against baseWidth, scaled to the screen width.
	 */
	public static float getScaledFloat(Context context, int baseWidth, float size) {
		// Multiplying before dividing keeps the fraction. For example, size 10 designed for width
		// 720 on a 1080-pixel screen gives 10 * 1080 / 720 = 15. baseWidth must not be 0.
		return size * getScreenWidth(context) / baseWidth;
	}

	public static int getScaledSize(Context context, int baseWidth, int size) {
		// The cast truncates: size 7 designed for 720 on a 1080-pixel screen is 10.5 and becomes
		// 10.
		return (int) getScaledFloat(context, baseWidth, size);
	}

	/**
	 * The drawable drawn at width x height, or null without a drawable.
	 */
	public static Drawable getScaledDrawable(Context context, Drawable drawable, int width, int height) {
		return createBackgroundDrawable(context, drawable, Color.TRANSPARENT, width, height);
	}

	/**
	 * The drawable drawn over colour, as wide as the screen and height high.
	 */
	public static Drawable createBackgroundDrawable(Context context, Drawable drawable, int color, int height) {
		return createBackgroundDrawable(context, drawable, color, getScreenWidth(context), height);
	}

	private static Drawable createBackgroundDrawable(Context context, Drawable drawable, int color, int width, int height) {
		// Bitmap.createBitmap rejects zero or negative sizes, so such sizes, like a missing
		// drawable, return null instead of throwing.
		if (drawable == null || width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The colour is painted first so that it shows through the drawable's transparent parts;
		// getScaledDrawable passes TRANSPARENT to leave those parts clear.
		canvas.drawColor(color);
		// This changes the bounds of the caller's drawable too, not only those of the returned
		// image.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The window background colour of the context's theme.
	 */
	public static int getDefaultColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int color = a.getColor(0, Color.WHITE);
		// The TypedArray must be recycled after reading. WHITE is used when the theme has no
		// colorBackground.
		a.recycle();
		return color;
	}

	/**
	 * The X-SOL-UA value; a null context leaves out the app's name and version.
	 */
	public static String getUserAgent(Context context) {
		// The result has the form "SGP Android/<release> (<model>)", followed by "
		// <package>/<versionName>" when a context is given.
		StringBuilder ua = new StringBuilder("SGP Android/").append(Build.VERSION.RELEASE)
				.append(" (").append(Build.MODEL).append(")");
		if (context != null) {
			ua.append(" ").append(context.getPackageName()).append("/")
					.append(SgpVersionUtils.getInstance(context).getVersionName());
		}
		return ua.toString();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the lack of an active network both count as not
		// connected.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True on a device without telephony (a tablet or other non-phone device).
	 */
	public static boolean isOtherDeviceType(Context context) {
		return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Tapjoy needs the network to connect.
	 */
	public static boolean isTapjoyAvailable(Context context) {
		return isNetworkConnected(context);
	}

	private static File getDataDir(Context context, boolean external) {
		// getExternalFilesDir returns null when external storage is unavailable; the internal
		// files directory is used in that case.
		File dir = external ? context.getExternalFilesDir(null) : null;
		return (dir != null) ? dir : context.getFilesDir();
	}

	public static void saveData(Context context, String name, boolean external, String value) {
		// Opening the stream truncates any earlier content. An IOException is logged and not
		// passed on to the caller.
		try (OutputStream out = new FileOutputStream(new File(getDataDir(context, external), name))) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			SgpLog.error(TAG, "saveData " + name + " " + e.getMessage());
		}
	}

	/**
	 * The saved text, or null when nothing is saved under name.
	 */
	public static String loadData(Context context, String name, boolean external) {
		File file = new File(getDataDir(context, external), name);
		// A missing file gives null, which callers such as isOpeningMovieEnabled take to mean the
		// value was never saved.
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			// The loop reads until the buffer is full or the stream ends early, and only the bytes
			// actually read are decoded. An empty file therefore returns "" rather than null.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(bytes, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			SgpLog.error(TAG, "loadData " + name + " " + e.getMessage());
			return null;
		}
	}

	public static void deleteDataFile(Context context, String name, boolean external) {
		// The result of delete is ignored, so deleting a missing file is not an error.
		new File(getDataDir(context, external), name).delete();
	}

	/**
	 * Deletes the saved file name, or with a null name every saved file of that place.
	 */
	public static void clearSavedData(Context context, String name, boolean external) {
		if (name != null) {
			deleteDataFile(context, name, external);
			return;
		}
		// listFiles returns null when the directory cannot be read. Only plain files are deleted;
		// subdirectories and their contents stay.
		File[] files = getDataDir(context, external).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * A copy of bitmap with label in its bottom right corner, margin pixels from the edges.
	 */
	public static Bitmap embedLabel(Bitmap bitmap, String label, int textSize, int margin) {
		// The copy is mutable because a Canvas can draw only into a mutable bitmap, and the
		// caller's bitmap stays untouched.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (isNotEmpty(label)) {
			Paint paint = createTextPaint(textSize);
			paint.setTextAlign(Paint.Align.RIGHT);
			// With RIGHT alignment, x is the right end of the text and y is its baseline, so
			// descenders can reach below the margin.
			new Canvas(result).drawText(label, result.getWidth() - margin, result.getHeight() - margin, paint);
		}
		return result;
	}

	/**
	 * A copy of bitmap with the copyright text centred at its bottom.
	 */
	public static Bitmap embedCopyright(Bitmap bitmap, String text, int size) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// The text is a quarter of size: size 48 gives 12-pixel text whose baseline sits 6 pixels
		// above the bottom edge, centred horizontally.
		Paint paint = createTextPaint(size / 4f);
		paint.setTextAlign(Paint.Align.CENTER);
		new Canvas(result).drawText(text, result.getWidth() / 2f, result.getHeight() - paint.getTextSize() / 2, paint);
		return result;
	}

	private static Paint createTextPaint(float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		return paint;
	}

	public static void showDialog(Activity activity, onDialogFinishedListener listener, String message) {
		showDialog(activity, listener, message, null);
	}

	/**
	 * A message with an OK button; the listener, if any, is told when it closes.
	 */
	public static void showDialog(Activity activity, onDialogFinishedListener listener, String message, String title) {
		showCustomDialog(activity, listener, message, title,
				new String[] { activity.getString(android.R.string.ok) }, null);
	}

	/**
	 * OK and Cancel; the listener gets the button pressed.
	 */
	public static void showConfirmDialog(Activity activity, onDialogFinishedListener listener, String message) {
		// The listener must compare which with BUTTON_POSITIVE to tell OK from Cancel, which gives
		// BUTTON_NEGATIVE.
		showCustomDialog(activity, listener, message, null, new String[] {
				activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel) }, null);
	}

	/**
	 * A dialog with up to three buttons (positive, negative, neutral) and an optional view.
	 */
	public static void showCustomDialog(Activity activity, final onDialogFinishedListener listener, String message,
			String title, String[] buttons, View view) {
		// One listener serves every button, and which tells the buttons apart. With a null
		// listener the dialog simply closes.
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onDialogFinished(which);
				}
			}
		};
		// The dialog is not cancelable, so back presses and touches outside it are ignored, and
		// the listener is reached only through a button.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false)
				.setTitle(title).setMessage(message).setView(view);
		if (buttons != null && buttons.length > 0) {
			builder.setPositiveButton(buttons[0], click);
		}
		if (buttons != null && buttons.length > 1) {
			builder.setNegativeButton(buttons[1], click);
		}
		if (buttons != null && buttons.length > 2) {
			builder.setNeutralButton(buttons[2], click);
		}
		builder.show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A notification that opens the app's launcher screen; title defaults to the app's name.
	 */
	public static void showNotification(Context context, String message, String title, Bitmap picture,
			boolean autoCancel) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		// Notification channels exist from Android O on. Creating a channel that already exists
		// only updates its name, so creating it on every call is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, appName,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// A notification needs a small icon, so an app without one falls back to a system chat
		// icon.
		int icon = context.getApplicationInfo().icon;
		Intent intent = new Intent(context, SgpTopActivity.class);
		// CLEAR_TOP brings back an existing SgpTopActivity instead of stacking another one.
		// NEW_TASK is needed when the context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all these
		// notifications.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title != null ? title : appName)
				.setContentText(message)
				.setAutoCancel(autoCancel)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (picture != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
		}
		// The fixed id makes each notification replace the previous one rather than add a new
		// entry.
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
