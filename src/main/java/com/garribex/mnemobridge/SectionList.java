package com.garribex.mnemobridge;

import java.util.ArrayList;

/**
 * The sections read from the device memory or from a DMP file.
 */
public class SectionList {

    private final ArrayList<Section> sections = new ArrayList<>();

    /**
     * Returns the live list, not a copy; clear empties this same list.
     */
    public ArrayList<Section> getSections() {
        return sections;
    }

    public void clear() {
        sections.clear();
    }

}
