/*
 * Holds one shared list of categories with a cursor index, so callers can step to the next or
 * previous category. addCategories appends to the list, each next or previous call moves the
 * cursor by one, and setIndex clamps any position into range.
 */
package ru.ixtebex.goodok.util;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.helper.ApiException;

public class CategoriesStorage
{
    private final List<Category> categories = new ArrayList<>();
    private int index = 0;


    private static CategoriesStorage instance;

    private CategoriesStorage() {

    }

    public void addCategories(List<Category> categories) throws ApiException {
        if (categories != null) {
            this.categories.addAll(categories);
        }
    }

    /**
     * Advances first and then reads, so from index 0 this returns the second item; at the last
     * item it returns null and leaves index unchanged.
     */
    public Category getNextCategory() {
        Category result = null;
        if (hasNext()) {
            index++;
            result = this.categories.get(index);
        }
        return result;
    }

    public Category getPreviousCategory() {
        Category result = null;
        if (hasPrevious()) {
            index--;
            result = this.categories.get(index);
        }
        return result;
    }

    public boolean hasNext() {
        return (index < categories.size() - 1);
    }

    public boolean hasPrevious() {
        return (index >= 1);
    }

    public static CategoriesStorage getInstance() {
        if (instance == null) {
            instance = new CategoriesStorage();
        }
        return instance;
    }

    /**
     * Clamps into range: with 3 items, -2 becomes 0 and 5 becomes 2. On an empty list it sets -1,
     * where hasNext and hasPrevious both return false.
     */
    public void setIndex(int index) {
        if (index < 0) {
            this.index = 0;
        } else if (index >= categories.size()) {
            this.index = categories.size() - 1;
        } else {
            this.index = index;
        }
    }

    public void clear() {
        this.categories.clear();
        this.index = 0;
    }

    public boolean isEmpty() {
        return categories.isEmpty();
    }
}
