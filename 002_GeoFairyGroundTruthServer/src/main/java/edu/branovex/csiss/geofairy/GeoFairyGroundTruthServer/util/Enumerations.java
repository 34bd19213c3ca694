/*
 * Defines the sample-edit image categories and a lookup that tells whether a string names one of
 * them.
 */
package edu.branovex.csiss.geofairy.GeoFairyGroundTruthServer.util;

import java.util.EnumSet;

public class Enumerations {
  public enum sampleEditImageType {
    imagesInTheSample,
    imagesWithoutCoords,
    imagesNearby100mNotInOtherSamples
  }

  public static <E extends Enum<E>> boolean
  sampleEditTypeOfImagesContains(String value) {
    try {
      // The match is exact and case-sensitive: "imagesWithoutCoords" gives true, while null or
      // "imageswithoutcoords" makes valueOf throw, so the method returns false.
      return EnumSet.allOf(sampleEditImageType.class).contains(Enum.valueOf(sampleEditImageType.class, value));
    } catch (Exception e) {
      return false;
    }
  }
}
