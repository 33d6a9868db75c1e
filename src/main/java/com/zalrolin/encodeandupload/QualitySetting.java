/*
 * Defines three quality levels, each holding a scale factor, an integer vb and a display title.
 * The title is the stored form: Manager saves toString, and getByTitle maps it back, returning
 * null for a title that matches no level.
 */
package com.zalrolin.encodeandupload;

public enum QualitySetting {
    HIGH(1, 1200, "High"),
    MEDIUM(.7, 700, "Medium"),
    LOW(.5, 100, "Low");
    
    private double scale;
    private int vb;
    private String title;
    
    QualitySetting(double scale, int vb, String title) {
        this.scale = scale;
        this.vb = vb;
        this.title = title;
    }

    public double getScale() {
        return scale;
    }
    public int getVb() {
        return vb;
    }

    @Override
    public String toString() {
        return this.title;
    }
    
    public static QualitySetting getByTitle(String title) {
        for (QualitySetting el : QualitySetting.values()) {
            if (el.toString().equals(title)) {
                return el;
            }
        }
        return null;
    }
}
