/*
 * Stand-in for HoloGraphLibrary (com.echo.holographlibrary, the animated version), which no package
 * registry serves. Written from the app's calls: only the members the app uses, drawn plainly.
 */
package com.echo.holographlibrary;

import android.graphics.Color;

/** One slice of a PieGraph: a value, the value it animates to, colours and a title. */
public class PieSlice {
    private int color = Color.BLACK;
    private int selectedColor = -1;
    private float value;
    private float oldValue;
    private float goalValue;
    private String title;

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

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getGoalValue() {
        return goalValue;
    }

    public void setGoalValue(float goalValue) {
        this.goalValue = goalValue;
    }

    float getOldValue() {
        return oldValue;
    }

    void setOldValue(float oldValue) {
        this.oldValue = oldValue;
    }
}
