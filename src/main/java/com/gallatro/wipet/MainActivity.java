/*
 * Decides the first screen. After initialising the Facebook SDK and Google Analytics, it reads the
 * login flag from Preferences. A logged-in user triggers an analytics event and is forwarded to
 * Home. Otherwise the welcome layout offers Login, and offers CreateAccount only while no user id
 * is stored.
 */
package com.gallatro.wipet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallatro.login.Login;
import com.gallatro.register.CreateAccount;
import com.gallatro.settings.Preferences;
import com.gallatro.utilities.DialogUtilities;

public class MainActivity extends Activity {

    private Preferences preferences;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers holding a non-Activity Context, such as a service or
     * application context, start this screen.
     */
    public static void newInstance(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    private Tracker tracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both setup calls come before the login check because the logged-in branch uses tracker
        // at once, and a null tracker would throw.
        setUpFacebookSDK();

        setUpAnalytics();

        preferences = new Preferences(this);
        final boolean logged = preferences.isLogged();

        if (logged) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("OpenSession")
                    .setLabel("Logged")
                    .build());
            goHome();
        }
        else {

            setContentView(R.layout.first_view);
            Button buttonLogin = (Button) findViewById(R.id.first_view_button_login);
            buttonLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goLogin();

                }
            });



            Button buttonRegister = (Button) findViewById(R.id.create_account_second_view_button_register);
            buttonRegister.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    checkGoToCreateAccount();

                }
            });

        }

    }


    /**
     * Back does not finish this activity; it launches the device home screen, so this screen is
     * left in its task in the background.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);


    }


    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        }



    private void setUpFacebookSDK(){
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    private void setUpAnalytics() {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // This will handle uncaught exceptions
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                tracker,
                Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext());
        // The reporter wraps the previous default handler, so a crash is logged to the tracker and
        // then still passed on to that earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    private void goHome() {
        Intent intent = new Intent(this, Home.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back from Home does not return here.
        finish();

    }

    private void goLogin() {
        Intent intent = new Intent (this, Login.class);
        startActivity(intent);
    }

    private void checkGoToCreateAccount(){

        // A non-empty stored user id blocks creation with an error dialog. A null id also takes
        // this branch, because "".equals(null) is false.
        if (!"".equals(preferences.getUserId())){
            DialogUtilities.showMessage(getApplicationContext(), getString(R.string.title_activity_main), getString(R.string.error_many_accounts));
        } else {
            goCreateAccount();
        }
    }

    private void goCreateAccount() {
        Intent intent = new Intent (this, CreateAccount.class);
        startActivity(intent);
    }



}
