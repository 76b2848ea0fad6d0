/*
 * Stand-in for HoloGraphLibrary (com.echo.holographlibrary, the animated version), which no package
 * registry serves. Written from the app's calls: only the members the app uses, drawn plainly.
 */
package com.echo.holographlibrary;

import android.graphics.Color;

/** One bar of a BarGraph: a value, the value it animates to, colours, a name and a suffix. */
public class Bar {
    /** Set by the app: 0 a normal bar, 2 a bar that goes away after the animation. */
    public int mAnimateSpecial;

    private int color = Color.BLACK;
    private int selectedColor = -1;
    private String name = "";
    private float value;
    private float oldValue;
    private float goalValue;
    private String valueSuffix = "";

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSelectedColor() {
        return selectedColor == -1 ? color : selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getGoalValue() {
        return goalValue;
    }

    public void setGoalValue(float goalValue) {
        this.goalValue = goalValue;
    }

    public String getValueSuffix() {
        return valueSuffix;
    }

    public void setValueSuffix(String suffix) {
        valueSuffix = suffix == null ? "" : suffix;
    }

    float getOldValue() {
        return oldValue;
    }

    void setOldValue(float oldValue) {
        this.oldValue = oldValue;
    }
}
