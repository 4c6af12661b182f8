/*
 * Names WidgetConfigureFragment as this activity's fragment by returning its class from the
 * getAlternativeFragment override of SimpleFragmentActivity.
 */
package de.syrero.unwetter.gm.config;

import de.syrero.android.core.widget.SimpleFragmentActivity;

import unnamed.WidgetConfigureFragment;

/** The widget's configure screen: the theme of the widget the launcher is placing. */
public class WidgetThemeActivity extends SimpleFragmentActivity {

	@Override
	public Class getAlternativeFragment() {
		return WidgetConfigureFragment.class;
	}
}
