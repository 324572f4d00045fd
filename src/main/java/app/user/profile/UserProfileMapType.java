package app.user.profile;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * This specialization class is required for gson to differentiate between different Map type at runtime.
 */
public final class UserProfileMapType extends TypeToken<HashMap<String,Object>>{
    //Inherit everything from abstract class TypeToken by parent constructor
}
