package de.syrero.unwetter.gm.config;

import de.syrero.android.core.widget.SimpleFragmentActivity;

import unnamed.WidgetThemeFragment2;

/** The widget's configure screen: the theme of the widget the launcher is placing. */
public class WidgetThemeActivity extends SimpleFragmentActivity {

	@Override
	public Class getAlternativeFragment() {
		return WidgetThemeFragment2.class;
	}
}
