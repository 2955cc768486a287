/*
 * Holds one survey section read from memory or a DMP file: a name, a survey timestamp, a direction
 * and its shots in order.
 */
package com.garribex.mnemobridge;

import java.time.LocalDateTime;
import java.util.ArrayList;

/**
 * A survey section: its 3-character name, its date, its direction and its shots.
 */
public class Section {

    private String name;
    private LocalDateTime dateSurvey;
    private SurveyDirection direction;
    /**
     * This field is final and getShots() returns the list itself, so callers add shots to this
     * very list. There is no setter to replace it.
     */
    private final ArrayList<Shot> shots = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDateTime getDateSurvey() {
        return dateSurvey;
    }

    public void setDateSurvey(LocalDateTime dateSurvey) {
        this.dateSurvey = dateSurvey;
    }

    public SurveyDirection getDirection() {
        return direction;
    }

    public void setDirection(SurveyDirection direction) {
        this.direction = direction;
    }

    public ArrayList<Shot> getShots() {
        return shots;
    }

}
