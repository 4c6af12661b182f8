/*
 * A single-choice dialog for the alert sound preference: none, four bundled sounds, a system
 * ringtone, an audio file, or text-to-speech. Bundled sounds are stored as internal URI strings
 * ending in an index 0–3 and are turned into android.resource URIs of the raw sounds only by
 * resolveFakeUri; toFakeUri maps them back. Fixed choices write the value at once and close the
 * dialog, while the ringtone and file entries start a picker and write its result in
 * onActivityResult. The value is persisted only in onDialogClosed when the dialog was accepted.
 * Without the "more_sounds" purchase, only the entries marked true in itemEnabled can be chosen.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.android.core.config.StringDialogPreference;
import de.syrero.unwetter.gm.R;

import java.lang.reflect.Method;

public class SoundPreferenceDialog extends BaseDialogFragment implements AppConstants, DialogInterface.OnClickListener {

  /**
   * Starts at -2, the value of DialogInterface.BUTTON_NEGATIVE. It is updated on every click and
   * set to the positive button before a picker result is stored.
   */
  public int clickedWhich = -2;
  /**
   * Preference value when the dialog was created, or null if it was empty; used to check the
   * starting entry and to preselect a sound in the ringtone picker.
   */
  public String existingUri;

  /**
   * Indexes match entryNames: none, default and sound 1 are enabled; sounds 2 and 3, ringtone,
   * file and TTS stay disabled unless purchased.
   */
  public static final boolean[] itemEnabled = {
      true,
      true,
      true,
      false,
      false,
      false,
      false,
      false
  };

  /**
   * Null comes back as null and non-internal strings come back unchanged. An internal string
   * ending in "2" gives getResourceUri2; an index outside 0–3 is logged and gives null, and a
   * non-numeric suffix makes parseInt throw NumberFormatException.
   */
  public static String resolveFakeUri(final Context context, final String uri) {

    if (uri == null)
      return uri;

    if (uri.startsWith("http://unwetter.internal.")) {

      int index = Integer.parseInt(uri.substring("http://unwetter.internal.".length()));

      switch (index) {
        case 0:
          return getDefaultResourceUri(context);

        case 1:
          return getResourceUri1(context);

        case 2:
          return getResourceUri2(context);

        case 3:
          return getResourceUri3(context);
      }

      ErrorReporter.getInstance().log("not a fake uri: " + uri);

      return null;
    }

    return uri;
  }

  /**
   * Only URIs under this package's android.resource prefix are mapped; anything else is logged and
   * gives null. A resource URI that matches none of the four keeps index 0 and so maps to the
   * default sound.
   */
  public static String toFakeUri(final Context context, String uri) {

    if (uri.startsWith("android.resource://" + context.getPackageName() + "/")) {
      int index = 0;
      if (uri.equals(getDefaultResourceUri(context)))
        index = 0;
      else if (uri.equals(getResourceUri1(context)))
        index = 1;
      else if (uri.equals(getResourceUri2(context)))
        index = 2;
      else
        if (uri.equals(getResourceUri3(context)))
          index = 3;
      return "http://unwetter.internal." + index;
    } else {
      ErrorReporter.getInstance().log("not a real uri: " + uri);

      return null;
    }
  }

  /**
   * A missing key and the stored word "default" both give the default internal URI. The result is
   * left unresolved, unlike getResolvedSound.
   */
  public static String getSoundSetting(final Context context, final SharedPreferences prefsSettings) {
    String def = getDefaultSound(context);

    String value = prefsSettings.getString("sound_setting", def);
    if (value != null && value.equals("default"))
      value = def;

    return value;
  }

  public static String getDefaultSound(final Context context) {
    return getDefaultFakeUri(context);
  }

  public static String getResolvedSound(final Context context, final SharedPreferences prefsSettings) {
    String def = getDefaultSound(context);

    String value = prefsSettings.getString("sound_setting", def);
    if (value != null && value.equals("default"))
      value = def;

    return resolveFakeUri(context, value);
  }

  /**
   * The context argument is unused here and in the other internal-URI getters.
   */
  public static String getDefaultFakeUri(final Context context) {
    return "http://unwetter.internal.0";
  }

  public static String getDefaultResourceUri(final Context context) {
    // Built from the package name and the numeric raw resource id; toFakeUri compares against
    // exactly these strings.
    String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.sound_default;
    uri = Uri.parse(uri).toString();
    return uri;
  }

  public static String getFakeUri1(final Context context) {
    return "http://unwetter.internal.1";
  }

  public static String getResourceUri1(final Context context) {
    String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.sound_1;
    uri = Uri.parse(uri).toString();
    return uri;
  }

  public static String getFakeUri2(final Context context) {
    return "http://unwetter.internal.2";
  }

  public static String getResourceUri2(final Context context) {
    String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.sound_2;
    uri = Uri.parse(uri).toString();
    return uri;
  }

  public static String getFakeUri3(final Context context) {
    return "http://unwetter.internal.3";
  }

  public static String getResourceUri3(final Context context) {
    String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.sound_3;
    uri = Uri.parse(uri).toString();
    return uri;
  }

  /**
   * Checked in order: null or empty is none, then TTS, then the four internal URIs. Anything else,
   * such as a picked ringtone or file, is shown as "other".
   */
  public static void updateSummary(Preference preference, String value) {
    Context context = preference.getContext();
    preference.setSummary((value == null || value.length() == 0 ? context.getString(R.string.sound_none) :
        (
            value.equals(SettingsFragment.ttsUri) ? context.getString(R.string.sound_tts) :
            (
              value.equals(getDefaultFakeUri(context)) ? context.getString(R.string.sound_0) :
                (value.equals(getFakeUri1(context)) ? context.getString(R.string.sound_1) :
                    (value.equals(getFakeUri2(context)) ? context.getString(R.string.sound_2) :
                        (value.equals(getFakeUri3(context)) ? context.getString(R.string.sound_3) : context.getString(R.string.sound_other)))

                )
            )
        )
    ));
  }

  /**
   * Returns the entryNames index to check. Any other non-empty value maps to 5, so a file picked
   * through entry 6 is shown checked as a ringtone.
   */
  public int getSoundIndex(String uri) {
    int which = -1;
    Context context = getContext();
    if (uri == null || uri.length() == 0)
      which = 0;
    else if (uri.equals(SettingsFragment.ttsUri))
        which = 7;
    else if (uri.equals(getDefaultFakeUri(context)))
      which = 1;
    else if (uri.equals(getFakeUri1(context)))
      which = 2;
    else if (uri.equals(getFakeUri2(context)))
      which = 3;
    else if (uri.equals(getFakeUri3(context)))
      which = 4;
    else
      which = 5;
    return which;
  }

  /**
   * Request codes are 17 for the ringtone picker, 15 for the document picker and 16 for the older
   * media pick. A cancel or missing data closes the dialog with nothing stored; otherwise the
   * positive button is marked through onClick before the new value is set and the dialog closed.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Uri uri;
    String newUri;
    switch (requestCode) {
      case 17:
        if (resultCode != Activity.RESULT_OK || data == null) {
          dismiss();
          return;
        }
        clickedWhich = DialogInterface.BUTTON_POSITIVE;
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI leaves the stored value unchanged, but the dialog still closes as
        // accepted.
        if (uri != null) {
          newUri = uri.toString();
          ((StringDialogPreference) getPreference()).setValue(newUri);
        }
        dismiss();
        break;
      case 15:
        if (resultCode != Activity.RESULT_OK || data == null) {
          dismiss();
          return;
        }
        clickedWhich = DialogInterface.BUTTON_POSITIVE;
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        uri = data.getData();
        if (uri != null) {

          // Only the read grant is kept from the result flags. takePersistableUriPermission is
          // called through reflection, and any failure is logged while the URI is still stored.
          int takeFlags = data.getFlags();
          takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
          try {
            ContentResolver contentResolver = getContext().getContentResolver();
            Method takePermission =
                ContentResolver.class.getMethod("takePersistableUriPermission", Uri.class, int.class);
            takePermission.invoke(contentResolver, uri, takeFlags);
          } catch (Throwable e) {
            ErrorReporter.getInstance().logError(e);
          }

          newUri = uri.toString();
          ((StringDialogPreference) getPreference()).setValue(newUri);
        }
        dismiss();
        break;

      case 16:
        if (resultCode != Activity.RESULT_OK || data == null) {
          dismiss();
          return;
        }
        clickedWhich = DialogInterface.BUTTON_POSITIVE;
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        uri = data.getData();
        if (uri != null) {
          newUri = uri.toString();
          ((StringDialogPreference) getPreference()).setValue(newUri);
        }
        dismiss();
        break;
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    super.onClick(dialog, which);

    clickedWhich = which;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // An empty value becomes null, so getSoundIndex checks "none" and the ringtone picker gets no
    // preselection.
    existingUri = ((StringDialogPreference)getPreference()).getValue();
    if (existingUri.length() == 0)
      existingUri = null;

    // This order must match getSoundIndex, itemEnabled and the index checks in the click listener
    // below.
    final String[] entryNames = new String[8];

    entryNames[0] = getString(R.string.sound_none);
    entryNames[1] = getString(R.string.sound_0);
    entryNames[2] = getString(R.string.sound_1);
    entryNames[3] = getString(R.string.sound_2);
    entryNames[4] = getString(R.string.sound_3);
    entryNames[5] = getString(R.string.sound_ringtone);
    entryNames[6] = getString(R.string.sound_file);
    entryNames[7] = getString(R.string.sound_tts);

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

    // Without the purchase, the list uses an adapter that greys out entries per itemEnabled, with
    // the single-choice row layout taken from the current AlertDialog style.
    if (!FeatureGate.isPurchased(getContext(), "more_sounds")) {
      TypedArray currDialogAttrs = getContext().obtainStyledAttributes(null,
          androidx.appcompat.R.styleable.AlertDialog, androidx.appcompat.R.attr.alertDialogStyle, 0);
      int listItemLayout = currDialogAttrs.getResourceId(androidx.appcompat.R.styleable.AlertDialog_singleChoiceItemLayout, 0);
      currDialogAttrs.recycle();
      builder.setAdapter(new DisabledItemsDialogFragment.DisabledItemsAdapter(getContext(), listItemLayout, entryNames, itemEnabled), this);
    }

    builder.setTitle(R.string.sound_title)
        .setIcon(R.drawable.ic_volume_up_black_24dp)
        .setSingleChoiceItems(entryNames, getSoundIndex(existingUri), new DialogInterface.OnClickListener() {

          // Reset on every click; it stays null for choices that start a picker or are unknown, so
          // nothing is written for those.
          String uri = null;

          @Override
          public void onClick(DialogInterface dialog, int which) {
            Analytics analytics = Analytics.getInstance(getContext());
            Bundle params = new Bundle();
            params.putString("item_id", "sounds_" + which);
            analytics.logEvent("click", params);

            // Index 0 stores an empty string, which the other methods treat as no sound.
            if (which == 0) {
              uri = "";
            } else if (which == 1) {
              uri = getDefaultFakeUri(getContext());
            } else if (which == 2) {
              uri = getFakeUri1(getContext());
            } else if (which == 3) {
              uri = getFakeUri2(getContext());
            } else if (which == 4) {
              uri = getFakeUri3(getContext());
            } else if (which == 5) {

              try {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                // Internal and TTS values are not passed as the current selection, so only a
                // custom ringtone is preselected in the picker.
                if (existingUri != null && !existingUri.startsWith("http://unwetter.internal.") && !existingUri.equals(SettingsFragment.ttsUri))
                  intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

                SoundPreferenceDialog.this.startActivityForResult(intent, 17);
              } catch (NullPointerException e) {
                // retry with the silent entry shown
                try {
                  // Same request as above except that the silent entry is shown; if this also
                  // throws, no picker opens and the dialog stays up.
                  Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                  if (existingUri != null && !existingUri.startsWith("http://unwetter.internal.") && !existingUri.equals(SettingsFragment.ttsUri))
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));

                  intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                  intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

                  SoundPreferenceDialog.this.startActivityForResult(intent, 17);
                } catch (NullPointerException e2) {
                }
              }

              // Null keeps the dialog open until onActivityResult stores the picked sound.
              uri = null;
            } else if (which == 6) {
              // From SDK 19 on, OPEN_DOCUMENT (code 15) returns a URI whose read access is made
              // persistent in onActivityResult. Older devices pick from external media when
              // storage is mounted, even read-only, and from internal media otherwise (code 16).
              if (AppUtils.getSdkInt() >= 19) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");

                SoundPreferenceDialog.this.startActivityForResult(intent, 15);
              } else {
                Uri defaultMedia = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

                final String status = Environment.getExternalStorageState();
                if (status != null && (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || status.equals(Environment.MEDIA_MOUNTED))) {
                  defaultMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                Intent intent = new Intent(Intent.ACTION_PICK, defaultMedia);

                SoundPreferenceDialog.this.startActivityForResult(intent, 16);
              }
              uri = null;
            } else if (which == 7) {
              uri = SettingsFragment.ttsUri;
            } else {
              uri = null;
            }

            // Fixed choices store the value, mark the positive button and close the dialog at
            // once.
            if (uri != null) {
              ((StringDialogPreference) SoundPreferenceDialog.this.getPreference()).setValue(uri);
              SoundPreferenceDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
              dialog.dismiss();
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, this);

    return builder.create();
  }

  @Override
  public void onDialogClosed(boolean accepted) {
    // persistValue runs only for an accepted close; on cancel nothing is persisted.
    if (accepted) {
      StringDialogPreference pref = ((StringDialogPreference) getPreference());
      pref.persistValue();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Only hands off to the superclass; nothing else happens on dismiss.
    super.onDismiss(dialog);
  }
}
