/*
 * Contract for the profile model: loading and saving the profile, plus shared lookup tables that
 * turn picker indexes into gender labels, gender codes and weight units.
 */
package app.account.ui.profile;

import app.account.ui.PageListener;

import java.util.HashMap;

/**
 *  Interface for the model that loads and saves the user profile
 *
 */
public interface EditProfileListener extends PageListener {
    /**
     * Interface fields are implicitly static and final, so every implementation shares these maps;
     * keys 0 to 2 mean the same gender in both tables.
     */
    HashMap<Integer, String> GENDER_LABELS = new HashMap<Integer, String>(){{
        put(1, "Male");
        put(0, "Female");
        put(2, "Other");
    }};

    HashMap<Integer, String> GENDER_CODES = new HashMap<Integer, String>(){{
        put(1, "M");
        put(0, "F");
        put(2, "O");
    }};

    HashMap<Integer, String> WEIGHT_UNIT_LABELS = new HashMap<Integer, String>(){{
        put(1, "kg");
        put(0, "lb");
    }};


    void loadProfile();

    void saveProfile(String shortName, String longName,
                     String date, int weight, int weightUnit, int gender);
}
