/*
 * Shows the app's help screen as tiles of icon and label, each opening a screen, a web link, a
 * dialog or the diagnostics activity. onCreate gives each icon and label pair one shared click
 * listener and makes their parent the accessible tile. Two managed dialogs are built on demand in
 * onCreateDialog: a how-to dialog whose picture alternates through two Runnables posting each
 * other on a Handler, and an about dialog with version, an identifier and project links. Failed
 * link launches go to showSnackBar, and several clicks are logged through the Analytics instance
 * set in onCreate.
 */
package de.syrero.unwetter.gm;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import de.syrero.android.core.widget.MainFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.AppConstants;
import unnamed.LegalNoticesFragment;
import unnamed.LegendDialogFragment;
import unnamed.NotificationHelper;
import unnamed.PrivacyConsentFragment;
import unnamed.WeatherAlertRegistrar;

public class AppHelp
        extends AppCompatActivity
        implements AppConstants {

  /**
   * Managed dialog ids passed to showDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_ABOUT = 6;
  private static final int DIALOG_HOWTO_GENERAL = 31;
  Analytics appTracker;
  /**
   * Picture inside the current how-to dialog; the picture cycle stops once this is null or no
   * longer shown.
   */
  ImageView imageHowTo;
  Handler imageHowToHandler = new Handler();
  /**
   * showFirstImage and showSecondImage swap the picture every 2000 ms by each posting the other on
   * a Handler created with the activity on the main thread; the chain ends when isShown turns
   * false because the view or an ancestor is hidden or detached.
   */
  Runnable showFirstImage = new Runnable() {
    @Override
    public void run() {
      if (imageHowTo != null && imageHowTo.isShown()) {
        imageHowTo.setImageResource(R.drawable.general_ok);

        imageHowToHandler.postDelayed(showSecondImage, 2000);
      }
    }
  };
  Runnable showSecondImage = new Runnable() {
    @Override
    public void run() {
      if (imageHowTo != null && imageHowTo.isShown()) {
        imageHowTo.setImageResource(R.drawable.general_removed);

        imageHowToHandler.postDelayed(showFirstImage, 2000);
      }
    }
  };

  /**
   * Makes the icon's parent one clickable, focusable tile announced with the label's text, and
   * hides icon and label from accessibility services so a screen reader reads each tile once; an
   * icon without a parent is left unchanged.
   */
  private void configureHelpTile(View icon, TextView label, View.OnClickListener onClickListener) {
    View tile = (View) icon.getParent();

    if (tile == null) {
      return;
    }

    tile.setClickable(true);
    tile.setFocusable(true);
    tile.setContentDescription(label.getText());
    tile.setOnClickListener(onClickListener);

    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 99 comes from the privacy tile; result code 1 from that screen closes the help
    // screen too.
    switch (requestCode) {
      case 99:
        if (resultCode == 1) {
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();

    actionBar.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.app_help);

    AppUtils.applyWindowInsets(findViewById(android.R.id.content), true, true, true, true);

    // Hardware volume keys adjust the notification stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

    appTracker = Analytics.getInstance(this);

    // Each tile below follows one pattern: a listener set on both icon and label, then passed to
    // configureHelpTile for their parent.
    final ImageButton btnPrivacy = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_privacy);
    TextView txtPrivacy = findViewById(R.id.appHelp_txt_privacy);
    View.OnClickListener onClickPrivacy = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AppHelp.this, MainFragmentActivity.class);
        intent.setAction("none");
        // The Class and its name go under the same keys SimpleFragmentActivity reads as KEY_CLASS
        // and KEY_CLASS_NAME, so a host can still resolve the fragment by name if the Class extra
        // is missing.
        intent.putExtra("class", PrivacyConsentFragment.class);
        intent.putExtra("className", PrivacyConsentFragment.class.getName());
        // Started for a result so onActivityResult can react to request code 99.
        startActivityForResult(intent, 99);
      }
    };
    btnPrivacy.setOnClickListener(onClickPrivacy);
    txtPrivacy.setOnClickListener(onClickPrivacy);
    configureHelpTile(btnPrivacy, txtPrivacy, onClickPrivacy);

    final ImageButton btnNews = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_news);
    TextView txtNews = findViewById(R.id.appHelp_txt_news);
    View.OnClickListener onClickNews = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "help_news");
        // Logged before the launch, so the event is counted even when no app can open the link.
        appTracker.logEvent("click", bundle);

        String newsUrl = "https://x.com/example_app";

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(newsUrl));

        // ACTION_VIEW throws ActivityNotFoundException when no installed app handles the URI; that
        // case shows the no-app snackbar instead.
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException exc) {
          // Snackbar if no activity found
          showSnackBar(134);
        }
      }
    };
    btnNews.setOnClickListener(onClickNews);
    txtNews.setOnClickListener(onClickNews);
    configureHelpTile(btnNews, txtNews, onClickNews);

    ImageButton btnAbout = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_about);
    TextView txtAboutApp = findViewById(R.id.appHelp_txt_about);
    View.OnClickListener onClickAbout = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The activity caches managed dialogs, so after the first showing the about dialog is
        // reused without onCreateDialog running again.
        showDialog(DIALOG_ABOUT);
      }
    };
    btnAbout.setOnClickListener(onClickAbout);
    txtAboutApp.setOnClickListener(onClickAbout);
    configureHelpTile(btnAbout, txtAboutApp, onClickAbout);

    ImageButton btnLicensing = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_licensing);
    TextView txtLicensing = findViewById(R.id.appHelp_txt_licensing);
    View.OnClickListener onClickLicensing = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AppHelp.this, MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", LegalNoticesFragment.class);
        intent.putExtra("className", LegalNoticesFragment.class.getName());
        // Opened without a result, unlike the privacy screen.
        startActivity(intent);
      }
    };
    btnLicensing.setOnClickListener(onClickLicensing);
    txtLicensing.setOnClickListener(onClickLicensing);
    configureHelpTile(btnLicensing, txtLicensing, onClickLicensing);

    TextView txtMoreApps = findViewById(R.id.appHelp_txt_moreApps);
    ImageButton btnMoreApps = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_moreApps);
    View.OnClickListener onClickMoreApps = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "help_moreApps");
        appTracker.logEvent("click", bundle);

        // The store link is read from resources; a missing handler takes the same snackbar path as
        // the news tile.
        String marketUrl = getString(R.string.appMarketMoreApps);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(marketUrl));

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException exc) {
          // Snackbar if no activity found
          showSnackBar(134);
        }
      }
    };
    txtMoreApps.setOnClickListener(onClickMoreApps);
    btnMoreApps.setOnClickListener(onClickMoreApps);
    configureHelpTile(btnMoreApps, txtMoreApps, onClickMoreApps);

    TextView txtHowTo = findViewById(R.id.appHelp_txt_howto);
    ImageButton btnHowTo = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_howTo);
    View.OnClickListener onClickHowTo = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDialog(DIALOG_HOWTO_GENERAL);
      }
    };
    txtHowTo.setOnClickListener(onClickHowTo);
    btnHowTo.setOnClickListener(onClickHowTo);
    configureHelpTile(btnHowTo, txtHowTo, onClickHowTo);

    TextView txtLegend = findViewById(R.id.appHelp_txt_legend);
    ImageButton btnLegend = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_legend);
    View.OnClickListener onClickLegend = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The legend is a DialogFragment under the tag "legend", so the FragmentManager restores
        // it on recreation, unlike the managed dialogs.
        LegendDialogFragment.newInstance().show(getSupportFragmentManager(), "legend");
      }
    };
    txtLegend.setOnClickListener(onClickLegend);
    btnLegend.setOnClickListener(onClickLegend);
    configureHelpTile(btnLegend, txtLegend, onClickLegend);

    TextView txtDiagnose = findViewById(R.id.appHelp_txt_diagnose);
    ImageButton btnDiagnose = (de.syrero.android.core.widget.StateImageButton) findViewById(R.id.appHelp_btn_diagnose);
    View.OnClickListener onClickDiagnose = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "help_diagnose");
        appTracker.logEvent("click", bundle);

        Intent intent = new Intent(AppHelp.this, UnwetterDiagnose.class);
        intent.setAction("none");
        startActivity(intent);
      }
    };
    txtDiagnose.setOnClickListener(onClickDiagnose);
    btnDiagnose.setOnClickListener(onClickDiagnose);
    configureHelpTile(btnDiagnose, txtDiagnose, onClickDiagnose);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Any id other than the two constants falls through and returns null.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_HOWTO_GENERAL:
        LayoutInflater inflater = (LayoutInflater) getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the dialog supplies the container.
        View layout = inflater.inflate(R.layout.help_dialog, null);

        TextView html = layout.findViewById(R.id.text);
        html.setText(R.string.dialogHowTo);
        imageHowTo = layout.findViewById(R.id.image);
        imageHowTo.setImageResource(R.drawable.general_ok);
        // Starts the cycle with showSecondImage, which switches to the second picture after 2000
        // ms.
        imageHowToHandler.postDelayed(showSecondImage, 2000);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // removeDialog drops the cached dialog, so the next showDialog builds a fresh one with
            // a new image view and restarts the picture cycle.
            removeDialog(DIALOG_HOWTO_GENERAL);
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            removeDialog(DIALOG_HOWTO_GENERAL);
          }
        }).setTitle(R.string.dialogHowToTitle).setIcon(NotificationHelper.getColoredDrawable(this, R.drawable.ic_action_question)).setView(layout);

        dialog = builder.create();
        break;
      case DIALOG_ABOUT:
        LayoutInflater aboutInflater = (LayoutInflater) getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE);

        View view = aboutInflater.inflate(R.layout.about_dialog, null);

        // The title is the app name plus the installed versionName; if the package lookup fails
        // the bare name is kept and a warning is logged.
        String title = getText(R.string.appName).toString();

        try {
          PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
          title += " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exc) {
          Log.w("Unwetter", exc);
        }

        // The registration id replaces the notification channel id whenever it is non-null.
        String shownId = NotificationHelper.getChannelId(this);
        String registrationId = WeatherAlertRegistrar.getInstance(this).getRegistrationId();
        if (registrationId != null) {
          shownId = registrationId;
        }

        // The content string gets the shown id as its first argument and the current year as four
        // digits in the default locale as its second, and is appended to the heading text.
        String aboutText = getString(R.string.dialogAbout) + String.format(getString(R.string.dialogAboutContent), shownId, new SimpleDateFormat("yyyy").format(new Date()));

        TextView aboutTextView = view.findViewById(R.id.text);
        aboutTextView.setText(aboutText);

        ImageView githubIcon = view.findViewById(R.id.image);
        githubIcon.setImageResource(R.drawable.github);
        githubIcon.setContentDescription(getString(R.string.dialogImageDescriptionGithub));
        // Both icons open a link taken from a string resource and fall back to the no-app
        // snackbar.
        githubIcon.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                    String projectUrl = getString(R.string.resProjectUrl);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse(projectUrl));

                                    try {
                                      startActivity(intent);
                                    } catch (ActivityNotFoundException exc) {
                                      // Snackbar if no activity found
                                      showSnackBar(134);
                                    }
                                  }
                                }
        );

        ImageView mastodonIcon = view.findViewById(R.id.image2);
        mastodonIcon.setImageResource(R.drawable.mastodon);
        mastodonIcon.setContentDescription(getString(R.string.dialogImageDescriptionMastodon));
        mastodonIcon.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                     String projectUrl = getString(R.string.resMastodon);

                                     Intent intent = new Intent(Intent.ACTION_VIEW);

                                     intent.setData(Uri.parse(projectUrl));

                                     try {
                                       startActivity(intent);
                                     } catch (ActivityNotFoundException exc) {
                                       // Snackbar if no activity found
                                       showSnackBar(134);
                                     }
                                   }
                                 }
        );

        MaterialAlertDialogBuilder aboutBuilder = new MaterialAlertDialogBuilder(this);
        aboutBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only dismissed, not removed, so the cached about dialog keeps its text and is shown
            // again as is.
            dialog.dismiss();
          }
        });
        aboutBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                      }
                                    }
        ).setTitle(title).setIcon(NotificationHelper.getColoredDrawable(this, R.drawable.small_icon)).setView(view);

        dialog = aboutBuilder.create();
        break;
    }

    return dialog;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up logs a menu event and then closes this activity.
    if (item.getItemId() == android.R.id.home) {
      Bundle bundle = new Bundle();
      bundle.putString("item_id", "home");
      appTracker.logEvent("menu", bundle);

      finish();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Only the value 134 is handled; any other value shows and logs nothing.
   */
  public void showSnackBar(int what) {
    switch (what) {
      case 134:
        // Anchored to the wrapper view of the help layout, followed by a snackbar analytics event.
        Snackbar.make(findViewById(R.id.wrapper), R.string.messageNoApp, Snackbar.LENGTH_LONG).show();

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "help_notAvailable");
        appTracker.logEvent("snackbar", bundle);
        break;
    }
  }
}
