package com.tormeria.beautylibrary.filter.glfilter.resource.bean;

// 资源目录中的一项：名称与解压后的文件夹
public class ResourceData {
    public String name;
    public String unzipFolder;

    public ResourceData(String name, String unzipFolder) {
        this.name = name;
        this.unzipFolder = unzipFolder;
    }
}
