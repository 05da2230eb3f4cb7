/*
 * Declares Stage, a public interface with no methods or constants.
 */
package com.tormeria.beautylibrary.engine;

public interface Stage {
}
