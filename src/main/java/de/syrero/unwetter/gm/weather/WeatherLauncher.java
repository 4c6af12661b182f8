package de.syrero.unwetter.gm.weather;

/**
 * Adds nothing to Weather; it offers the same screen under another class name.
 */
public class WeatherLauncher extends Weather
{
}
