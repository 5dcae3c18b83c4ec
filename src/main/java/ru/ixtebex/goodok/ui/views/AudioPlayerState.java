/*
 * Playback stage of a row; GudokListItem starts each at WAIT.
 */
package ru.ixtebex.goodok.ui.views;

public enum AudioPlayerState {

    WAIT, LOAD, PLAY
}
