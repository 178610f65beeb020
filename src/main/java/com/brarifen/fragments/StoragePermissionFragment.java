/*
 * Onboarding page that asks for external storage permission and moves the shared
 * StartupScreenActivity pager to page 2 once WRITE_EXTERNAL_STORAGE is granted. The button
 * proceeds when that permission is held; otherwise it calls requestStoragePermission, which asks
 * for read and write together under request code 0. onRequestPermissionsResult then proceeds, asks
 * again or shows a toast.
 */
package com.brarifen.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.brarifen.AppActivities.StartupScreenActivity;
import com.wamrr.whatdelete.messagebackup.R;

public class StoragePermissionFragment extends Fragment {

    Button nextButton;

    private void setupViews(View view) {
        this.nextButton = (Button) view.findViewById(R.id.btn_next);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the write permission decides whether the page may be left; read is
                // requested alongside it but never checked.
                if (hasStoragePermission(getContext()))
                    goToNextScreen();
                else {
                    if (!hasStoragePermission(getContext())) {
                        requestStoragePermission(getContext());
                    }
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen2, container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Results for request code 0, sent by requestStoragePermission. grantResults[0] belongs to
     * READ_EXTERNAL_STORAGE, the first permission requested. On denial it
     * asks again below API 23 or when shouldShowRequestPermissionRationale(permissions[0]) holds; otherwise it only shows a toast.
     * An interrupted request arrives with empty arrays and changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length == 0) {
                    return;
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goToNextScreen();
                    return;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(permissions[0])) {
                    requestStoragePermission(getContext());
                    return;
                } else {
                    Toast.makeText(getContext(), "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                return;
        }
    }

    public boolean hasStoragePermission(Context context) {
        // A null context, as when the fragment is detached, counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public void goToNextScreen() {

        // Page 2 follows the battery page at index 1.
        StartupScreenActivity.pager.setCurrentItem(2);

    }

    public void requestStoragePermission(Context context) {
        // A request is sent only while write permission is missing. Fragment.requestPermissions
        // sends the result to this fragment's onRequestPermissionsResult with code 0.
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        }
    }


}
