/*
 * Hosts a single fragment whose class is chosen at launch through the intent, with an overridable
 * hook as the fallback when neither extra resolves. onCreate picks the class, creates it by
 * reflection and adds it under the tag "Main", or reuses the fragment the FragmentManager
 * restored. When the hosted fragment is a DialogCreatorFragment it also builds the managed
 * dialogs, and a back stack listener keeps that reference on the fragment in the container. A
 * listener registered through setResult can take activity results first, and restartFragment
 * rebuilds the fragment from the class remembered in onCreate.
 */
package de.syrero.android.core.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.ActivityResultHost;
import unnamed.DialogCreatorFragment;
import unnamed.ErrorLogger;
import unnamed.ErrorReporter;
import de.syrero.unwetter.gm.R;

public class SimpleFragmentActivity
        extends AppCompatActivity
        implements ActivityResultHost {
  /**
   * Intent extra that holds the fragment Class itself as a Serializable; it is checked before
   * KEY_CLASS_NAME.
   */
  public static final String KEY_CLASS = "class";
  public static final String KEY_CLASS_NAME = "className";

  protected Fragment main;
  ActivityResultHost.OnActivityResultListener alternativeActivityResult;
  DialogCreatorFragment dialogCreator;
  /**
   * Fragment class resolved in onCreate; restartFragment does nothing while this is null.
   */
  Class originalClass;

  /**
   * Last fallback when neither intent extra yields a class; subclasses can override it, and the
   * null returned here makes onCreate log an error and finish.
   */
  public Class getAlternativeFragment() {
    return null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A registered listener sees the result first; if it returns false, or no listener is set, the
    // default handling runs.
    if (alternativeActivityResult != null) {
      if (!alternativeActivityResult.onActivityResult(requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // forces the decor view to be created
    getWindow().getDecorView();

    super.onCreate(savedInstanceState);
    // If the layout cannot be inflated, the intended fragment class is resolved as below only to
    // name it in the rethrown exception.
    try {
      setContentView(R.layout.fragment_activity);
    } catch (RuntimeException exc) {
      Intent intent = getIntent();

      originalClass = null;
      if (intent.hasExtra(KEY_CLASS)) {
        originalClass = (Class) intent.getSerializableExtra(KEY_CLASS);
      }
      if (originalClass == null) {
        if (intent.hasExtra(KEY_CLASS_NAME)) {
          try {
            originalClass = Class.forName(intent.getStringExtra(KEY_CLASS_NAME));
          } catch (Exception exc2) {
            ErrorReporter.getInstance().logError(exc2);
          }
        }
      }
      throw new IllegalStateException("original class " + originalClass, exc);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    Intent intent = getIntent();

    FragmentManager fm = getSupportFragmentManager();

    // After recreation the FragmentManager has already re-added the fragment under this tag, so a
    // non-null result skips creation and avoids a second copy.
    main = fm.findFragmentByTag("Main");

    if (main == null) {
      originalClass = null;
      // Resolution order: the Class extra, then the name through Class.forName (failures only
      // logged), then getAlternativeFragment.
      if (intent.hasExtra(KEY_CLASS)) {
        originalClass = (Class) intent.getSerializableExtra(KEY_CLASS);
      }
      if (originalClass == null) {
        if (intent.hasExtra(KEY_CLASS_NAME)) {
          try {
            originalClass = Class.forName(intent.getStringExtra(KEY_CLASS_NAME));
          } catch (Exception exc) {
            ErrorReporter.getInstance().logError(exc);
          }
        }
      }
      if (originalClass == null) {
        originalClass = getAlternativeFragment();
      }
      Fragment fragment;
      if (originalClass != null) {
        // newInstance needs a public no-argument constructor; any failure, including a class that
        // is not a Fragment, is logged and onCreate returns before the transaction and before the
        // back stack listener is registered.
        try {
          fragment = (Fragment) originalClass.newInstance();

          main = fragment;
        } catch (Exception exc) {
          ErrorLogger.log("class", exc);
          return;
        }
        if (fragment instanceof DialogCreatorFragment) {
          dialogCreator = (DialogCreatorFragment) fragment;
        }
      } else {
        ErrorReporter.getInstance().logError(new NullPointerException("no class for this " + getClass().getName() + " " + intent.getStringExtra(KEY_CLASS_NAME)));
        finish();
        return;
      }

      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.fragmentActivity, main, "Main");
      ft.commit();
    } else {
      if (main instanceof DialogCreatorFragment) {
        dialogCreator = (DialogCreatorFragment) main;
      }
    }

    // A fragment in the container that is not a DialogCreatorFragment leaves the previous
    // dialogCreator in place.
    fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity);

        if (fragment instanceof DialogCreatorFragment) {
          dialogCreator = (DialogCreatorFragment) fragment;
        }
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    if (dialogCreator != null) {
      return dialogCreator.createDialog(id);
    } else {
      return null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      FragmentManager fm = getSupportFragmentManager();
      // Up pops one back stack entry and only closes the activity once the stack is empty.
      if (fm.getBackStackEntryCount() > 0) {
        fm.popBackStack();
      } else {
        finish();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void restartFragment() {
    // originalClass is only assigned when onCreate built the fragment itself, so after a restore
    // from saved state this method does nothing.
    Class clazz = originalClass;

    if (clazz != null) {
      FragmentManager fm = getSupportFragmentManager();
      int backStackCount = fm.getBackStackEntryCount();
      // popBackStack is asynchronous, so one pop per entry is queued rather than waiting for the
      // count to reach zero.
      for (int i = 0; i < backStackCount; i++) fm.popBackStack();

      if (main != null) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(main);
        ft.commit();
      }

      Fragment fragment;
      try {
        fragment = (Fragment) clazz.newInstance();
        main = fragment;
      } catch (Exception exc) {
        ErrorLogger.log("class", exc);
        return;
      }
      if (fragment instanceof DialogCreatorFragment) {
        dialogCreator = (DialogCreatorFragment) fragment;
      }

      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.fragmentActivity, main, "Main");
      ft.commit();
    }
  }

  @Override
  public void setResult(ActivityResultHost.OnActivityResultListener listener) {
    // Replaces any earlier listener; null brings back plain default handling in onActivityResult.
    alternativeActivityResult = listener;
  }
}
