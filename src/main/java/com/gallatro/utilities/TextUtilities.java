package com.gallatro.utilities;

/**
 * Checks of the texts the user types.
 */
public class TextUtilities {

    /** The longest group or channel name. */
    public static final int MAX_GROUP_NAME_LENGTH = 25;

    /**
     * A group name has some text that is not blank and at most MAX_GROUP_NAME_LENGTH characters.
     */
    public static boolean isValidGroupName(String name) {
        return name != null && name.trim().length() > 0 && name.length() <= MAX_GROUP_NAME_LENGTH;
    }
}
