/*
 * Two language choices; PreferencesAdapter stores them by ordinal, so their order matters.
 */
package ru.ixtebex.goodok.util;

public enum Lang {UA, RU};
