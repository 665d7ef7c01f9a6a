/*
 * Wraps a list of ArtistModel objects with a getter and a setter and no other logic.
 */
package com.ixlebex.entrytunes.model;

import java.util.ArrayList;

public class ArtistSliderModel {
    ArrayList<ArtistModel> artistModels;

    public ArrayList<ArtistModel> getArtistModels() {
        return artistModels;
    }

    public void setArtistModels(ArrayList<ArtistModel> artistModels) {
        this.artistModels = artistModels;
    }
}
