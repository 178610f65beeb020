/*
 * Lists every launchable app, sorted by label, with a switch that adds or removes that app's
 * package name in one comma-joined preference string. onCreate queries the launcher activities
 * once into apps, and the inner adapter reads that list by position to fill in the icon, label and
 * switch. Each switch change goes through setChosen, which reads the stored string again, edits it
 * and writes it back, so the preference is the only state the rows share. A nonzero
 * "From_Main_Activity" extra makes back reopen MainActivity instead of simply closing.
 */
package com.brarifen.AppActivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brarifen.MainActivity;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the installed launchable apps, each with a switch. The chosen package names are kept
 * comma separated in "lockedApps" under "pkgName", which NotiService_Sticky reads.
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * Stays 0 when the screen starts without extras, and then back behaves as usual.
     */
    int fromMain = 0;
    RecyclerView appList;
    SharedPreferences lockedAppsPrefs;
    PackageManager packageManager;
    List<ResolveInfo> apps;

    @Override
    public void onBackPressed() {
        // Same as StartupScreenActivity: a nonzero "From_Main_Activity" reopens MainActivity.
        if (fromMain != 0) {
            Intent mainIntent = new Intent(AppListActivity.this, MainActivity.class);
            // finish runs before startActivity so this screen leaves the back stack, and the fade
            // animation replaces the default transition.
            finish();
            startActivity(mainIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, which keeps the plain back behaviour.
            fromMain = extras.getInt("From_Main_Activity");
        }

        lockedAppsPrefs = getSharedPreferences("lockedApps", MODE_PRIVATE);
        packageManager = getPackageManager();

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // There is one ResolveInfo per launcher activity, so an app with two launcher activities
        // gets two rows. Both rows share one package name and therefore one stored entry.
        apps = packageManager.queryIntentActivities(launcherIntent, 0);
        // Sorting by display label once, here, fixes the row order that the adapter's positions
        // rely on.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        appList = (RecyclerView) findViewById(R.id.rv_apps);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(new AppAdapter());
    }

    /**
     * Splits the stored string into a fresh list: "a,b" gives [a, b]. The empty check is needed
     * because splitting "" would yield one empty name instead of no names.
     */
    List<String> getChosenPackages() {
        List<String> chosen = new ArrayList<>();
        String pkgName = lockedAppsPrefs.getString("pkgName", "");
        if (!pkgName.equals("")) {
            // Arrays.asList has a fixed size, so its entries are copied into an ArrayList that
            // setChosen can remove from and add to.
            chosen.addAll(Arrays.asList(pkgName.split(",")));
        }
        return chosen;
    }

    /**
     * Removes the first copy of the name and then appends it only when on, so the name is never
     * stored twice. With "a,b", turning b off gives "a", and turning a on gives "b,a".
     */
    void setChosen(String packageName, boolean on) {
        List<String> chosen = getChosenPackages();
        chosen.remove(packageName);
        if (on) {
            chosen.add(packageName);
        }
        // apply updates the in-memory preferences at once and writes the file later, so the next
        // getChosenPackages call already sees this change.
        lockedAppsPrefs.edit().putString("pkgName", TextUtils.join(",", chosen)).apply();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        Switch appSwitch;

        AppViewHolder(View view) {
            super(view);
            appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
            appName = (TextView) view.findViewById(R.id.tv_app_name);
            appSwitch = (Switch) view.findViewById(R.id.switch_app);
        }
    }

    class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_list, parent, false);
            return new AppViewHolder(view);
        }

        /**
         * Each bind parses the stored string again, so a row always reflects the latest saved
         * choice, even after another row changed it.
         */
        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // The package name is captured as final for the listener, so a toggle always updates
            // the app this row was bound to.
            final String packageName = apps.get(position).activityInfo.packageName;
            holder.appIcon.setImageDrawable(apps.get(position).loadIcon(packageManager));
            holder.appName.setText(apps.get(position).loadLabel(packageManager));
            // The listener is removed first, so restoring a recycled row's state writes nothing.
            holder.appSwitch.setOnCheckedChangeListener(null);
            holder.appSwitch.setChecked(getChosenPackages().contains(packageName));
            holder.appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every toggle rewrites the whole list string.
                    setChosen(packageName, isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is fixed when onCreate runs, so apps installed while this screen is open
            // are not listed.
            return apps.size();
        }
    }
}
