/*
 * Loads and saves the user's profile for the edit screen, sitting between the fragment, the
 * ProfileView and the AuthManager. refreshFromStore registers this object as the client's profile
 * listener, then either asks the client to load the user when a token is stored or reads
 * UserProfileStore directly. The EventListener callbacks reload the store and push the values into
 * the view. saveProfile sends a PUT with a converted date, gender code and pound weight, then
 * mirrors name, gender, age and kilogram weight into shared preferences. fragment and view are
 * cleared by onViewDestroyed, and most steps check them for null before use.
 */
package app.account.ui.profile;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.AuthManager;
import app.auth.EventListener;
import app.auth.RestClient;
import app.util.PacketCodec;
import app.user.profile.UserProfileStore;
import app.util.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 *  Model class that manages the profile's network communication and local storage
 *
 */
public class EditProfileModel implements EditProfileListener, EventListener {

    /**
     * Created once per model; when null, loading skips the network call and saving reports error
     * 255.
     */
    public AuthManager apiClient;

    /**
     * Both are set by the constructor and cleared by onViewDestroyed, which the fragment calls
     * from its onDestroy.
     */
    public Fragment fragment = null;
    public EditProfilePresenter view = null;

    //data to store
    public String firstName = null;
    /**
     * Last values read from UserProfileStore; each refresh assigns them and then hands the same
     * values to populate.
     */
    public String lastName = null;
    public int weight = 0;
    public int gender = 0;
    public String birthDate = null;
    public int weightUnit = 0;

    //constructor
    public EditProfileModel(Fragment fragment, EditProfilePresenter view){
        this.fragment = fragment;
        this.view = view;
        apiClient = AuthManager.create();
    }

    @Override
    public void onViewDestroyed() {
        fragment = null;
        view = null;
    }

    /**
     * Each resume re-shows the title, turns off the action bar's progress state and reloads the
     * profile, so returning to the screen fetches the data again.
     */
    @Override
    public void onResume() {
        //set up title
        if (view != null) {
            ((ProfileView)view).showProfileTitle();
            ActionBar actionBar = ((AppCompatActivity)(this.fragment.getActivity())).getSupportActionBar();
            if (fragment != null && actionBar != null) {
                ((ProfileView)view).setProgressState(false, actionBar);
            }
        }
        refreshFromStore();
    }

    @Override
    public void onPause() { }

    /**
     * Load the user profile from the API or the local store
     */
    public void loadProfile() {
        // The fragment calls this from onStart, and onResume also calls refreshFromStore, so a
        // normal start runs the refresh twice.
        refreshFromStore();
    }


    /**
     * Post updated user profile data to AuthManager and locally
     */
            public void saveProfile(String firstName, String lastName, String birthDate, int weight, int weightUnit, int gender) {

                //name written to local storage
                String name = lastName;

                //send request/post to API server
                if(apiClient != null) {

                    // A stored user token is required; without one nothing is sent or written
                    // locally and the view shows error 255.
                    String authToken = UserProfileStore.getUserToken(fragment.getActivity());

                    // Parse date into proper format
                    String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    // Starts as the current time in ISO form, which is what gets sent when
                    // birthDate is null or fails to parse; the Z is a literal character, not a
                    // zone conversion.
                    String dateString = sdf.format(new Date());

                    String year = "";
                    String first = firstName != null ? firstName : "";
                    String last = lastName != null ? lastName : "";
                    // Kept for any weightUnit other than 0 or 1.
                    int w = 150; //weight sent when the unit is not recognised

                    //valid token
                    if(authToken != null){

                            if(birthDate != null) {
                                try {
                                    // birthDate arrives as month/day/year text and is re-emitted
                                    // as year-month-day with a zero local time.
                                    SimpleDateFormat converter = new SimpleDateFormat("MM/dd/yyyy");
                                    Date d = converter.parse(birthDate);
                                    dateString = sdf.format(d);
                                }
                                catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Indexes 0 to 2 pick F, M or O from GENDER_CODES; any other value
                            // stays M.
                            String g = "M"; //"M" for male, default (including invalid input) is "M"
                            if((gender >= 0) && (gender <= 2)) {
                                g = GENDER_CODES.get(gender);
                            }
                            // The server always receives pounds: kilograms are multiplied by
                            // 2.20462 and truncated, so 70 kg is sent as 154.
                            if(weightUnit == 0){
                                //in pounds
                                w = weight;
                            }
                            else if(weightUnit == 1){
                                //weight in Kilograms
                                //1 kilogram = 2.20462 pounds
                                w = Double.valueOf(weight * 2.20462).intValue();
                            }
                            apiClient.requestType = 17;

                            // Missing names are sent as empty strings rather than left out.
                            HashMap<String, String> fields = MapBuilder.mapOf("first_name", first, "last_name", last);
                            fields.put("birth_date", dateString);
                            fields.put("gender", g);
                            fields.put("weight", String.valueOf(w));
                            RestClient client = apiClient.client;
                            client.token = null;
                            client.token = authToken;

                            client.sendRequest("PUT", client.userUrl, fields, null);

                        // Local storage is written straight after sending, without waiting for the
                        // reply, and only while the fragment is still attached.
                        if((fragment != null) && (fragment.getActivity() != null)){
                            //write the profile to the system's shared preferences
                            SharedPreferences.Editor editor = PacketCodec.getEditor(fragment.getActivity());
                            if(editor != null) {
                                // Stored NAME is the first name when one is given; otherwise it
                                // stays the last name, or becomes empty when MapBuilder.concat
                                // returns null for it.
                                if (firstName != null) {
                                    name = firstName;
                                } else if (MapBuilder.concat("", lastName) == null) {
                                    name = "";
                                }

                                // This lookup has no range check: a gender outside 0 to 2 stores
                                // null.
                                String storedGender = EditProfileListener.GENDER_CODES.get(gender);
                                SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd/yyyy");
                                try {
                                    Date dateObj = curFormater.parse(birthDate);
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateObj);
                                    int bd = cal.get(Calendar.YEAR);

                                    cal.setTime(new Date());
                                    // Age compares calendar years only, so a birthday not yet
                                    // reached this year still counts; a null or unparseable
                                    // birthDate leaves AGE empty.
                                    int age = cal.get(Calendar.YEAR) - bd;

                                    year = Integer.toString(age);
                                }
                                catch (Exception ignored){
                                    year = "";
                                }

                                //update name
                                editor.putString("NAME", name);

                                //update gender
                                editor.putString("GENDER", storedGender);
                                //update Age
                                editor.putString("AGE", year);

                                // Only unit 1 is kg; every other value is stored as lb.
                                String units = "lb";
                                if (weightUnit == 1) {
                                    units = "kg";
                                }

                                float currentValue = 0;
                                try {
                                    currentValue = (float) weight;
                                    // WEIGHT is always kept in kilograms: 150 lb times 0.453592
                                    // gives about 68.04, while 70 kg is stored as 70.0.
                                    if (!"kg".equals(units)) {
                                        // convert to kg if not already
                                        currentValue *= 0.453592f;
                                    }
                                } catch (NumberFormatException e) {
                                    currentValue = 0;
                                }
                                String oW = Float.valueOf(currentValue).toString();

                                //update weight
                                editor.putString("WEIGHT", oW);
                                //update weightUnit
                                editor.putString("WUNIT", units);

                                //save the edits
                                editor.commit();
                            }
                        }
                    }
                    else{
                        //invalid token, can't update
                        ((ProfileView)view).showSaveError(255);
                    }

                }
                else{
                    //client didn't initialize properly
                    ((ProfileView)view).showSaveError(255);
                }

            }

    /**
     * Registers this model as the client's profileListener before any request is made. With a
     * token, the profile is fetched through the client; without one, the stored copy is read and
     * shown at once.
     */
    public final void refreshFromStore() {
        if (apiClient != null) {
            this.apiClient.profileListener = this;
        }

        // Requires fragment to be set, as it is between construction and onViewDestroyed.
        String token = UserProfileStore.getUserToken(fragment.getActivity());
        if (token != null) {
            if (apiClient != null) {
                apiClient.loadUser(UserProfileStore.getUserToken(fragment.getActivity()));
            }
        }
        else {
            UserProfileStore.loadProfile(fragment.getActivity());
            firstName = UserProfileStore.getProfileString("first_name");
            lastName = UserProfileStore.getProfileString("last_name");
            birthDate = UserProfileStore.getProfileString("birth_date");
            gender = UserProfileStore.getProfileInt("gender");
            weight = UserProfileStore.getProfileInt("weight");
            weightUnit = UserProfileStore.getProfileInt("weight_unit");

            //Push the changes to the view
            if (view != null){
                ((ProfileView)view).populate(firstName, lastName, weight, birthDate, gender, weightUnit);
            }
        }
    }

    /**
     * The progress code is not used; any progress event re-reads the stored profile and refreshes
     * the view, provided the fragment is still attached.
     */
    @Override
    public void onProgress(int code) {
        if((fragment != null) && (fragment.getActivity() != null)){
            //reload the stored profile
            UserProfileStore.loadProfile(fragment.getActivity());
            firstName = UserProfileStore.getProfileString("first_name");
            lastName = UserProfileStore.getProfileString("last_name");
            birthDate = UserProfileStore.getProfileString("birth_date");
            gender = UserProfileStore.getProfileInt("gender");
            weight = UserProfileStore.getProfileInt("weight");
            weightUnit = UserProfileStore.getProfileInt("weight_unit");

            //Push the changes to the view
            if (view != null){
                ((ProfileView)view).populate(firstName, lastName, weight, birthDate, gender, weightUnit);
            }
        }
    }

    /**
     * Success closes the save's progress dialog, if ProfileView has one open, and shows the saved
     * message.
     */
    @Override
    public void onComplete() {
        if (view != null){
            ProfileView profileView = (ProfileView)view;
            ProgressDialog dialog = profileView.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                profileView.progressDialog = null;
            }
            MapBuilder.showMessage(profileView.rootView, R.string.profile_save_ok, 0);
        }
    }

    /**
     * Failure codes go straight to the view's error display.
     */
    @Override
    public void onCompleteWithCode(int code) {
        if (view != null) {
            ((ProfileView)view).showSaveError(code);
        }
    }

    /**
     * Profile values from the client are saved to UserProfileStore, then read back through the
     * store's getters, so the view gets the same int codes as a local load does.
     */
    @Override
    public void onDeviceInfo(int gender, String firstName,  String lastName,  String birthDate, String weight, String weightUnit, int personalId) {

        if((fragment != null) && (fragment.getActivity() != null)){
            //save the data returned from AuthManager

            UserProfileStore.setProfile(gender, firstName, lastName, birthDate, weight, weightUnit, personalId);
            UserProfileStore.saveProfile(fragment.getActivity());

            //save the data as ints
            UserProfileStore.loadProfile(fragment.getActivity());
            this.firstName = UserProfileStore.getProfileString("first_name");
            this.lastName = UserProfileStore.getProfileString("last_name");
            this.birthDate = UserProfileStore.getProfileString("birth_date");
            this.gender = UserProfileStore.getProfileInt("gender");
            this.weight = UserProfileStore.getProfileInt("weight");
            this.weightUnit = UserProfileStore.getProfileInt("weight_unit");

            //Push the changes to the view
            if (view != null){
                ((ProfileView)view).populate(this.firstName, this.lastName, this.weight, this.birthDate, this.gender,
                        this.weightUnit);
            }
        }
    }
}
