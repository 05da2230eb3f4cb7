package com.tormeria.beautylibrary.core.resource.filter.model;

// 颜色滤镜：查找表图片的路径与强度（0~1）
public class FilterData {
    public String lookupTable;
    public float strength;
}
