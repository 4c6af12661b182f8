/*
 * Declares the readable state flags and counters of a player, plus a nested listener interface.
 * Its onChanged overloads carry whichever value changed: count, progress, duration, position,
 * playback state or the paused flag.
 */
package unnamed;

public interface Player {
    int getLevel();

    boolean isPaused();

    boolean isLoaded();

    int getCount();

    boolean isStarted();

    boolean isReady();

    boolean isActive();

    boolean isStopped();

    /**
     * None of these callbacks has a default body, so each implementer must supply all of them.
     */
    interface PlayerListener {
        void onStarted(Player player);

        void onPaused(Player player);

        void onStopped(Player player);

        void onChanged(Player player);

        void onChanged(Player player, int count);

        void onChanged(Player player, int count, int progress);

        void onChanged(Player player, int count, int progress, int duration);

        void onChanged(Player player, long position);

        void onChanged(Player player, long position, long duration);

        void onChanged(Player player, PlaybackState playbackState);

        void onChanged(Player player, boolean paused);

        void onReset(Player player);

        void onReset(Player player, int seconds);
    }
}
