/*
 * Onboarding page that checks whether this app has notification listener access and, once it does,
 * finishes the host activity and opens AppListActivity. The button either proceeds or shows a
 * dialog whose only button opens the system listener settings. That button's handler sets
 * returnedFromSettings, so each later onResume checks access again and then proceeds or shows the
 * dialog again. createAppDirectories is a separate static helper that creates each StoragePaths
 * folder off the main thread.
 */
package com.brarifen.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.LClasses.StoragePaths;
import com.wamrr.whatdelete.messagebackup.R;

public class NotificationAccessFragment extends Fragment {

    Button nextButton;
    /**
     * Set by openNotificationSettings and not cleared in this class, so every resume after the
     * dialog's button is pressed checks access again.
     */
    private boolean returnedFromSettings = false;
    private boolean openedSettings = false;

    private void setupViews(View view) {
        this.nextButton = (Button) view.findViewById(R.id.btn_next);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(isNotificationListenerEnabled(getContext())){
                    //go to next screen

                    openAppList();


                }
                else{
                    if (!isNotificationListenerEnabled(getContext())) {

                        showNotificationAccessDialog(getActivity());
                    }
                }
            }
        });

    }

    /**
     * Each folder is created only if it does not exist, and mkdirs also creates missing parent
     * folders. The work runs in the background and nothing waits for it to finish.
     */
    public static void createAppDirectories(){
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {

                //create folders
                if(!StoragePaths.rootFolder.exists())
                    StoragePaths.rootFolder.mkdirs();

                if(!StoragePaths.imagesFolder.exists())
                    StoragePaths.imagesFolder.mkdirs();

                if(!StoragePaths.videosFolder.exists())
                    StoragePaths.videosFolder.mkdirs();

                if(!StoragePaths.documentsFolder.exists())
                    StoragePaths.documentsFolder.mkdirs();

                if(!StoragePaths.audioFolder.exists())
                    StoragePaths.audioFolder.mkdirs();

                if(!StoragePaths.voiceNotesFolder.exists())
                    StoragePaths.voiceNotesFolder.mkdirs();

                if(!StoragePaths.statusFolder.exists())
                    StoragePaths.statusFolder.mkdirs();

                if(!StoragePaths.cacheFolder.exists())
                    StoragePaths.cacheFolder.mkdirs();


                if(!StoragePaths.hiddenImagesFolder.exists())
                    StoragePaths.hiddenImagesFolder.mkdirs();

                if(!StoragePaths.hiddenVideosFolder.exists())
                    StoragePaths.hiddenVideosFolder.mkdirs();

                if(!StoragePaths.hiddenDocumentsFolder.exists())
                    StoragePaths.hiddenDocumentsFolder.mkdirs();

                if(!StoragePaths.hiddenAudioFolder.exists())
                    StoragePaths.hiddenAudioFolder.mkdirs();

                if(!StoragePaths.hiddenVoiceNotesFolder.exists())
                    StoragePaths.hiddenVoiceNotesFolder.mkdirs();

                if(!StoragePaths.hiddenStatusFolder.exists())
                    StoragePaths.hiddenStatusFolder.mkdirs();

                return null;
            }
        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen3, container, false);
        setupViews(rootView);
        return rootView;
    }


    public void openAppList(){

        Intent intent = new Intent(getContext(), AppListActivity.class);
        intent.putExtra("From_Main_Activity", 1000);
        // Finishing the host first takes the onboarding activity off the back stack, so Back from
        // the app list does not return here.
        getActivity().finish();
        startActivity(intent);


    }

    public boolean isNotificationListenerEnabled(Context context) {
        boolean status = false;
        // This secure setting lists the enabled listener components and is null when none is
        // enabled. Access counts as granted when the list contains this app's package name.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String pkg = context.getPackageName();
        if (listeners != null && listeners.contains(pkg)) {
            status = true;
        }
        return status;
    }

    public void showNotificationAccessDialog(final Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        // The dialog has a single button and cannot be cancelled, so the user can only leave it
        // through the settings screen.
        builder.setTitle(Html.fromHtml("<font color='#332348'>Notification Listener Service</font>"))
                .setMessage("WhatsDelete need Notification Service access for recover your deleted Text Messages. Enable it now?")
                .setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings(context);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }
    public void openNotificationSettings(Context context) {

        // Set before the check, so the next resume checks access again even if it was already
        // granted.
        returnedFromSettings = true;
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String pkg = context.getPackageName();

        if (listeners == null || !listeners.contains(pkg)) {
            try {
                openedSettings = true;
                context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                throw new Exception();
            } catch (ActivityNotFoundException e1) {
                // No settings screen for listeners here: the user is told to grant it by hand.
                Toast.makeText(context, "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first display the flag is still false, so nothing happens until the user has
        // pressed the dialog's button.
        if(returnedFromSettings) {
            if (isNotificationListenerEnabled(getContext())) //go to next step
                openAppList();
            else
                showNotificationAccessDialog(getContext());
        }

    }

}
