/*
 * Pairs a resource's display name with the folder name it unpacks into.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource.bean;

public class ResourceData {
    public String name;
    public String unzipFolder;

    public ResourceData(String name, String unzipFolder) {
        this.name = name;
        this.unzipFolder = unzipFolder;
    }
}
