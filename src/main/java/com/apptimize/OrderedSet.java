/*
 * Raw TreeSet subclass with no added behavior, so its elements stay in natural order.
 */
package com.apptimize;

import java.util.TreeSet;

final class OrderedSet extends TreeSet
{
}
