package com.dorteto.minialimi.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app choosers, ticked when it is chosen.
 */
public class AppItem {

    private String label;
    private String packageName;
    private Drawable icon;
    private boolean checked;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }
}
