/*
 * Declares an empty class with no fields or methods.
 */
package ru.ixtebex.goodok.util;

public class ConfigUtils {
}
