/*
 * Builds the settings screen from a layout, shows the package version, and binds four switches and
 * two camera radio buttons to values in Settings. Each control is first set from the stored value
 * and only then given a listener, so restoring the screen writes nothing back. Every later change
 * is saved at once through Settings' put methods.
 */
package com.sybevia.sharks3d;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class SettingsFragment extends Fragment {

    /**
     * Maps view IDs to Settings keys; both camera buttons share one key, and initSwitch is only
     * called with the four switch IDs.
     */
    private SparseArray<String> mIDNameMap = new SparseArray<>();

    public SettingsFragment() {
        mIDNameMap.put(R.id.settingsCameraStatic, Settings.cameraMode);
        mIDNameMap.put(R.id.settingsCameraDynamic, Settings.cameraMode);
        mIDNameMap.put(R.id.settingsSeaweeds, Settings.seaweeds);
        mIDNameMap.put(R.id.settingsFishSchools, Settings.fishSchools);
        mIDNameMap.put(R.id.settingsPilotFish, Settings.pilotFish);
        mIDNameMap.put(R.id.settingsRemoras, Settings.remoras);
    }

    /**
     * Looks up the key for the switch ID, checks the switch from the stored boolean (true when
     * never set), then saves every toggle under that key.
     */
    private void initSwitch(View parent, int id) {
        final String key = mIDNameMap.get(id);
        SwitchCompat sw = parent.findViewById(id);
        sw.setChecked(Settings.getBoolean(key, true));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.putBoolean(key, isChecked);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Context context = getContext();
        TextView aboutVersion = view.findViewById(R.id.aboutVersion);
        // The layout's own text serves as a format string that takes the version name and then the
        // version code; if the context is null or the lookup throws, the line is hidden instead.
        String format = aboutVersion.getText().toString();
        try {
            if (context != null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                aboutVersion.setText(String.format(format, info.versionName, info.versionCode));
            }
            else {
                aboutVersion.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            aboutVersion.setVisibility(View.GONE);
        }

        initSwitch(view, R.id.settingsSeaweeds);
        initSwitch(view, R.id.settingsFishSchools);
        initSwitch(view, R.id.settingsPilotFish);
        initSwitch(view, R.id.settingsRemoras);

        // Camera mode 0 is static and 1 is dynamic, defaulting to 1; any other stored value leaves
        // both buttons unchecked.
        int camera = Settings.getInt(Settings.cameraMode, 1);
        RadioButton cameraStatic = view.findViewById(R.id.settingsCameraStatic);
        RadioButton cameraDynamic = view.findViewById(R.id.settingsCameraDynamic);
        cameraStatic.setChecked(camera == 0);
        cameraDynamic.setChecked(camera == 1);
        // Both listeners agree for a single change: checking dynamic writes 1 from its own
        // listener and, if static is unchecked as well, 1 again from this one, so their firing
        // order does not matter.
        cameraStatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.putInt(Settings.cameraMode, isChecked ? 0 : 1);
            }
        });
        cameraDynamic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.putInt(Settings.cameraMode, isChecked ? 1 : 0);
            }
        });

        return view;
    }
}
