/*
 * Maps the server's numeric error text to a translated string resource with one switch over the
 * known codes, 1 through 18. The caller passes the exception message and a context, and gets back
 * ready-to-show text.
 */
package com.gallatro.server;

import android.content.Context;

import com.gallatro.wipet.R;

/**
 * Turns the error code a server API answers with (the message of the exception the client gets)
 * into a message for the user. An unknown code, or none, gives the generic error message.
 */
public class ServerErrorCodes {

    public static String getError(String errorMessage, Context context) {
        int message;
        // A null message becomes a text no case matches, so it takes the default; trimming lets a
        // message such as " 4\n" match "4".
        switch (errorMessage == null ? "" : errorMessage.trim()) {
            // Codes are compared as text, not numbers, so "04" or "4.0" fall through to the
            // generic message.
            case "1": message = R.string.server_error_invalid_data; break;
            case "2": message = R.string.server_error_nickname_taken; break;
            case "3": message = R.string.server_error_mail_taken; break;
            case "4": message = R.string.server_error_wrong_login; break;
            case "5": message = R.string.server_error_no_account; break;
            case "6": message = R.string.server_error_no_pet; break;
            case "7": message = R.string.server_error_no_user; break;
            case "8": message = R.string.server_error_self_request; break;
            case "9": message = R.string.server_error_already_friends; break;
            case "10": message = R.string.server_error_request_pending; break;
            case "11": message = R.string.server_error_no_request; break;
            case "12": message = R.string.server_error_not_friends; break;
            case "13": message = R.string.server_error_no_group; break;
            case "14": message = R.string.server_error_not_member; break;
            case "15": message = R.string.server_error_no_place; break;
            case "16": message = R.string.server_error_not_allowed; break;
            case "17": message = R.string.server_error_professional_auth; break;
            case "18": message = R.string.server_error_channel_limit; break;
            default: message = R.string.server_error_generic; break;
        }
        // getString resolves the chosen resource id in the context's current language.
        return context.getString(message);
    }
}
