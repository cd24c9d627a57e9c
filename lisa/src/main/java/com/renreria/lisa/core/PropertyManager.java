/*
 * Declares a class with no fields or methods beyond the default constructor.
 */
package com.renreria.lisa.core;

public class PropertyManager {
}
