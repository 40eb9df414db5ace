/*
 * Plain holder whose setters store each value as given, with no checks; every field, counts
 * included, is kept as a String.
 */
package com.lormeDex;

/**
 * One of the owner's businesses from the admin login's answer: what the grid shows and what its
 * Layout is opened with.
 */
public class BizItem
{
    private String bizName;
    private String bizId;
    private String firstModId;
    /**
     * Text, not a number; anyone doing arithmetic with it must parse it.
     */
    private String modCount;
    private String viewType;
    private String layout;
    private String icon;

    public String getBizName() { return bizName; }
    public void setBizName(String bizName) { this.bizName = bizName; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public String getFirstModId() { return firstModId; }
    public void setFirstModId(String firstModId) { this.firstModId = firstModId; }
    public String getModCount() { return modCount; }
    public void setModCount(String modCount) { this.modCount = modCount; }
    public String getViewType() { return viewType; }
    public void setViewType(String viewType) { this.viewType = viewType; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
}
