/*
 * Contract for adapters that show playback progress and expose their AudioPlayer.
 */
package ru.ixtebex.goodok.ui.lists;

import ru.ixtebex.goodok.util.AudioPlayer;

public interface AudioListAdapter {
    void notifyDataSetChanged();

    void updatePlayProgress(float percent);

    void stop();

    AudioPlayer getPlayer();

    boolean isEmpty();
}
