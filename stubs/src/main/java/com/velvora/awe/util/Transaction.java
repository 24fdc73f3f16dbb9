/*
 * Stand-in for the vendor runtime's database transaction handle given to cache loads
 * (dict.als.cache.AbstractCache.load). The object-window cache reads nothing through it, so it
 * carries nothing here; loads that need the database use the JBO layer.
 */
package com.velvora.awe.util;

public class Transaction {
}
