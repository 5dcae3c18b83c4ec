/*
 * Lets EndlessScrollListener check for an empty list or a showing footer.
 */
package ru.ixtebex.goodok.ui.lists;

public interface AdapterWithFooter {
    boolean isEmpty();
    boolean isFooterShowing();
}
