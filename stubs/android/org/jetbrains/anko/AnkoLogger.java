// Stands in for org.jetbrains.anko.AnkoLogger of the Anko library: the interface Client implements; Client calls none of its members.
package org.jetbrains.anko;

public interface AnkoLogger {
}
