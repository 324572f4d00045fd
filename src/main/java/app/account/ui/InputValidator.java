package app.account.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 *  Utility for reporting form entry validity
 *
 */
public class InputValidator {

    /**
     * Regular expression used to match email addresses
     * Compiled once so it doesn't have to be instantiated constantly
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[\\w#~!$&'()*+,;=:.\"<>@\\[\\]\\\\-]+@[\\w-]+(\\.[\\w-]+)+$"
    );

    /**
     * Minimum length for password acceptance
     */
    public static final Integer MIN_PASSWORD_LENGTH = 8;

    /**
     * check if email matches the email pattern
     * @param email - string representing email address to be tested
     * @return - flag indicating whether email matches
     */
    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * check if password meets the minimal length
     * @param password - string somewhat representing a password
     * @return flag indicating whether password meets minimal length standard
     */
    public static boolean isPasswordLongEnough(String password){
        if(password == null){
            return false;
        }
        // The bound is inclusive and counted in UTF-16 chars: 8 passes, 7 fails, and the content
        // is not checked.
        return password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Compare if two password entries are identical
     * @param s1 - password entry one
     * @param s2 - password entry two
     * @return flag indicating whether strings match
     */
    public static boolean isEqual(String s1, String s2){
        // Two nulls count as unequal, unlike Objects.equals.
        if(s1 == null || s2 == null){
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * helper for activities which need to use underlined links to go to terms, policies, etc.
     * @param textView - view object tobe updated with covered text and designated cover action
     * @param coverText - string that is intended to cover terms, policies, etc.
     * @param coverStart - string representing the first character or word that starts the designated
     *                   links
     * @param coverEnd - string representing the last character or word that ends designated links
     * @param coverStartListener - on click listener to be assigned to cover start
     * @param coverEndListener - on click listener to be assigned to cover end
     */
    public static void setLinkSpans(TextView textView, String coverText, String coverStart,
                                    String coverEnd, ClickableSpan coverStartListener,
                                    ClickableSpan coverEndListener){
        // coverText must not be null. Each span runs from the first to the end of the last
        // occurrence of its marker, and an empty marker matches at 0 and spans the whole text.
        SpannableString ss = new SpannableString(coverText);

        //get index of start and test for validity, return if invalid
        int indx = coverText.indexOf(coverStart);
        // A missing start marker returns before setText, leaving the view's text and movement
        // method as they were.
        if(indx == -1){
            return;
        }

        //get index of end
        int indx2 = coverText.lastIndexOf(coverStart);

        //assign listener to cover text range defined by start and end
        ss.setSpan(coverStartListener, indx, indx2 + coverStart.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        //get index of start
        int indx3 = coverText.indexOf(coverEnd);
        // A missing end marker also returns before setText, so the start span built above is never
        // shown.
        if(indx3 == -1){
            return;
        }

        //get index of end
        int indx4 = coverText.lastIndexOf(coverEnd);

        //assign listener to cover text range defined by start and end
        ss.setSpan(coverEndListener, indx3, indx4 + coverEnd.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        //update the text view
        textView.setText(ss);

        //allow cover text listeners to be properly activated
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
