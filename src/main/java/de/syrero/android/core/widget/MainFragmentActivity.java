package de.syrero.android.core.widget;

/**
 * The fragment host under the name its callers start: SimpleFragmentActivity with the extras
 * "class"/"className".
 */
public class MainFragmentActivity extends SimpleFragmentActivity {
}
