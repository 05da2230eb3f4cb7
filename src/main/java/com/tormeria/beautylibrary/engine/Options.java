/*
 * Declares Options, a public class with no fields or methods.
 */
package com.tormeria.beautylibrary.engine;

public class Options {
}
