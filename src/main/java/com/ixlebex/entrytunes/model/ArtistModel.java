package com.ixlebex.entrytunes.model;

/**
 * Element type of ArtistSliderModel's list. No member is used.
 */
public class ArtistModel {
}
