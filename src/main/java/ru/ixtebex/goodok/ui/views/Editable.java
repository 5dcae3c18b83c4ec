/*
 * Contract for views that can show or hide an edit control on demand.
 */
package ru.ixtebex.goodok.ui.views;

public interface Editable {

    void setEditMode(boolean needShow);
}
