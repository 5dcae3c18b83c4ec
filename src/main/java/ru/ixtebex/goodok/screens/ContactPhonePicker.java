/*
 * Single-method interface whose implementers start a contact pick.
 */
package ru.ixtebex.goodok.screens;

public interface ContactPhonePicker {
    void pickContact();
}
