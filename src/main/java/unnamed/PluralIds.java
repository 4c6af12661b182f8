/*
 * Two int constants, one per plural resource, meant to be used as resource ids.
 */
package unnamed;

/**
 * Plain int resource ids; each must equal the id the resource build assigned.
 */
public final class PluralIds {
  public static final int mtrl_badge_content_description = 2131755008;
  public static final int weather_warning_count = 2131755009;
}
