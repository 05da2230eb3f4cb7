/*
 * Holds the lookup-table image path that ResourceDecoder builds from a folder's config.
 */
package com.tormeria.beautylibrary.core.resource.filter.model;

public class FilterData {
    public String lookupTable;
}
