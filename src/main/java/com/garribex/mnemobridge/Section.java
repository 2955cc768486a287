package com.garribex.mnemobridge;

import java.time.LocalDateTime;
import java.util.ArrayList;

/**
 * A survey section: its 3-character name, its date, its direction and its shots.
 */
public class Section {

    private String name;
    private LocalDateTime dateSurey;
    private SurveyDirection direction;
    private final ArrayList<Shot> shots = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDateTime getDateSurey() {
        return dateSurey;
    }

    public void setDateSurey(LocalDateTime dateSurey) {
        this.dateSurey = dateSurey;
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
