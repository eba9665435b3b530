/*
 * Plain data holder that pairs a model code with a list of PageModelInfo entries. getModels
 * returns the stored list itself, which is null when unset.
 */
package com.telravel.mall.model;

import java.util.List;

public class PageModelCfg {

    private String modelCode;
    private List<PageModelInfo> models;

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public List<PageModelInfo> getModels() {
        return models;
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }
}
