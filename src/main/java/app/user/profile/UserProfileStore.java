/*
 * Holds one user profile in a static map, which can be filled from explicit values or from JSON
 * saved in the "SportsUserPreference" SharedPreferences file. The getters read values back as
 * strings or ints. setProfile and resetProfile write the map, and saveProfile stores the whole map
 * as JSON under "UserProfile". loadProfile restores that JSON only when getUserToken finds a
 * usable token in the same file. All data is static, so the singleton and the static methods share
 * one map.
 */
package app.user.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

//============================================================================================================//
public class UserProfileStore{
    //========================================================================================================//
    // Singleton method
    //========================================================================================================//
    // ===== Singleton pattern ========//
    public static UserProfileStore instance;
    /**
     * Every field is static, so an instance carries no state of its own.
     */
    public UserProfileStore(){

    }
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static UserProfileStore getInstance(){
        if (instance == null)
            instance = new UserProfileStore();

        return instance;
    }

    //========================================================================================================//
    // Data members
    //========================================================================================================//
    //Store the genders associations
    public static HashMap<String,Integer> genderCodes = new HashMap<>();

    //Weight units (0=imperial-lb,1=metric-kg)
    public static HashMap<String,Integer> weightUnitCodes = new HashMap<>();

    static {
        // Maps gender letters to the integer codes kept under "gender". setProfile looks letters
        // up here.
        genderCodes.put("M", 1);
        genderCodes.put("F", 0);
        genderCodes.put("O", 2);
        // Weight unit codes. setProfile always records weight in pounds, which is code 0.
        weightUnitCodes.put("lb", 0);
        weightUnitCodes.put("kg", 1);
    }

    //Store the profile values:  candidate for JSon serialization
    public static HashMap<String,Object> profileValues = new HashMap<>();

    //========================================================================================================//
    // Getters
    //========================================================================================================//
    public static String getProfileString(String name){
        // Returns null when the key is absent or maps to null. The four text keys are cast to
        // String, and any other key goes through toString, so the 0.0 pk set by resetProfile comes
        // back as "0.0".
        if (profileValues.containsKey(name))
            if ("email".equals(name) || "birth_date".equals(name) || "first_name".equals(name) || "last_name".equals(name))
                return (profileValues.get(name) != null ? (String)profileValues.get(name) : null);
            else
                return (profileValues.get(name) != null ? profileValues.get(name).toString() : null);
        else
            return null;
    }

    /**
     * Reads weight, gender or weight_unit through Number. This works whether the value is an
     * Integer from setProfile or a Double from resetProfile or Gson. Any other key, an absent key
     * or a null value yields 0.
     */
    public static int getProfileInt(String name){
        if (profileValues.containsKey(name))
            if ("weight".equals(name) || "gender".equals(name) || "weight_unit".equals(name))
                return (profileValues.get(name) != null ? ((Number)profileValues.get(name)).intValue() : 0);
            else
                return 0;
        else
            return 0;
    }

    // ======================================================================================================//
    // Save/Restore the profile values from SharePreference file
    // ======================================================================================================//
    /**
     * Resets the user profile to empty/zeroes.
     */
    public static void resetProfile(){
        //Clear the user profile
        profileValues.put("pk", 0.0d);
        // Text fields and gender reset to null and numeric fields to 0.0. Every key then exists,
        // so the getters return null or 0 rather than finding nothing.
        profileValues.put("email", null);
        profileValues.put("first_name", null);
        profileValues.put("last_name", null);
        profileValues.put("birth_date", null);
        profileValues.put("gender", null);
        profileValues.put("weight", 0.0d);
        profileValues.put("weight_unit", 0.0d);
    }
    /**
     * Sets properties of user profile.
     * @param pk Internal user identification
     * @param email Email of the user
     * @param firstName First name of the user
     * @param lastName Last name of the user
     * @param birthDate birthdate of the user (yyyy-MM-dd'T'HH:mm:ss'Z')
     * @param gender Gender code of the user (M, F or O)
     * @param weightInLb Weight of the user (in lb)
     */
    public static void setProfile(int pk, String email, String firstName, String lastName, String birthDate, String gender, int weightInLb){
        // Starts from the reset state, so any argument passed as null or 0 leaves its default in
        // place instead of an earlier value.
        resetProfile();
        if (pk != 0)
            profileValues.put("pk", pk);
        if (email != null)
            profileValues.put("email", email);
        if (firstName != null)
            profileValues.put("first_name", firstName);
        if (lastName != null)
            profileValues.put("last_name", lastName);
        //If birthdate, convert from (yyyy-MM-dd'T'HH:mm:ss'Z') to (M/d/yyyy)
        if (birthDate != null)
            try{
                // The 'Z' is a quoted literal, so the time is read in the device's default time
                // zone.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(birthDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar months count from zero, hence the +1. For example,
                // "1990-03-07T00:00:00Z" becomes "3/7/1990".
                String newDateStr = String.format("%s/%s/%s", cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
                profileValues.put("birth_date", newDateStr);
            } catch (ParseException e){
                // If the date is malformed, the stack trace is printed and birth_date stays null
                // from the reset.
                e.printStackTrace();
            }
        // Gender letters not in genderCodes are stored as 0, the same code as "F".
        if (gender != null)
            profileValues.put("gender", genderCodes.containsKey(gender) ? genderCodes.get(gender) : 0);
        // A nonzero weight is stored as given with unit code 0 (lb). A zero weight leaves both
        // weight and weight_unit at 0.0.
        if (weightInLb != 0){
            profileValues.put("weight", weightInLb);
            profileValues.put("weight_unit", 0);
        }
    }

    /**
     * Write user profile to SharedPreferences file
     */
    public static void saveProfile(Context context){
        //Write preference to SharedPreference
        savePreference(context, "SportsUserPreference", "UserProfile", profileValues);
    }

    /**
     * Load the user profile from SharedPreferences. Only grab preference file if user logged in.
     */
    public static void loadProfile(Context context){
        //First, reset user profile
        resetProfile();

        //If user not logged in, than profile is empty
        if (getUserToken(context) != null){
            // This is reached only with a usable token. The JSON is read from the same file and
            // key that saveProfile writes.
            String jsonFileContent;
            SharedPreferences sharedPref = context.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE);
            jsonFileContent = sharedPref.getString("UserProfile", null);
            // The TypeToken subclass gives Gson the full HashMap<String,Object> type, so the JSON
            // object comes back as a map.
            Type mapType = new UserProfileMapType().getType();
            // With nothing saved, the profile stays in its reset state. Otherwise the parsed map
            // replaces profileValues as a whole.
            if (jsonFileContent != null)
                profileValues = (new Gson()).fromJson(jsonFileContent, mapType);
            else
                resetProfile();
        }
    }

    //==============================================================================================//
    // Helpers for shared preferences
    //==============================================================================================//
    public static void savePreference(Context context, String preferenceFileName, String preferenceVariableName, Object objectToSave) {
        // Turns any object into JSON with Gson and stores it as a string under the given key. A
        // null object is stored as the text "null", which getUserToken treats as no token.
        SharedPreferences sharedPref = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String jsonText;
        if (objectToSave == null)
            jsonText = gson.toJson(JsonNull.INSTANCE);
        else
            jsonText = gson.toJson(objectToSave, objectToSave.getClass());
        editor.putString(preferenceVariableName, jsonText);
        // apply commits asynchronously, so this returns before the value reaches disk. Reads from
        // the same SharedPreferences see the new value at once.
        editor.apply();
    }

    public static String getUserToken(Context context){
        // A null context is treated as not logged in.
        if (context == null)
            return null;

        SharedPreferences sharedPref = context.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE);

        String toReturn = sharedPref.getString("UserToken", null);
        // A missing value, "null" and "" all mean no token. A value with a double quote anywhere
        // is taken as quoted JSON text, such as savePreference writes, and loses its first and
        // last characters: "\"abc\"" becomes abc.
        if ((toReturn == null) || ("null".equals(toReturn)) || ("".equals(toReturn)))
            toReturn = null;
        else if (toReturn.contains("\""))
            toReturn = toReturn.substring(1, toReturn.length()-1);

        return toReturn;
    }

}
