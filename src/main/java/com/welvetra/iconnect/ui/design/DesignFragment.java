/*
 * Hosts a design screen whose text tab and spinner switch a nested navigation host between the
 * product, battery and controller destinations, and tint the active control blue and the other one
 * gray. onCreateView inflates the layout, caches the application object and wires the listeners in
 * initView. The NavController found inside the inflated view is shared by every listener.
 * destinationId records the last destination that controller reported.
 */
package com.welvetra.iconnect.ui.design;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.ui.ReSpinner;

public class DesignFragment extends Fragment implements View.OnClickListener {

    /**
     * Starts at the battery destination and is then overwritten by the destination-changed
     * listener with each new destination id.
     */
    int destinationId = R.id.navigation_battery;
    private MyApplication myApplication;
    /**
     * Each list holds one color under an empty state set, so the tint applies in every view state.
     */
    ColorStateList colorBlue = new ColorStateList(new int[][]{new int[0]}, new int[]{0xff1a82e8});
    ColorStateList colorGray = new ColorStateList(new int[][]{new int[0]}, new int[]{0xffc0c0bf});
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_design, container, false);
        myApplication = (MyApplication) requireActivity().getApplication();
        initView(root);
        initListener();
        return root;
    }

    private void initView(View root) {
        // The controller comes from the nested host view inside this fragment's own layout, so
        // navigation swaps content within this screen.
        NavController navController = Navigation.findNavController(root.findViewById(R.id.nav_host_fragment));
        ReSpinner spinner = root.findViewById(R.id.spinner_design);
        TextView textDesign = root.findViewById(R.id.text_design);
        textDesign.setOnClickListener(v -> {
            // Background tint lists need API 21, so on older devices the navigation still happens
            // but the highlight does not change.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.setBackgroundTintList(colorGray);
                textDesign.setBackgroundTintList(colorBlue);
            }
            navController.navigate(R.id.navigation_product);
        });
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destinationId == destination.getId()){
                return;
            }else {
                destinationId = destination.getId();
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 opens battery and position 1 opens controller. Android spinners also
                // report their initial selection, so battery is navigated to once the layout
                // settles. Any other position navigates nowhere but still moves the highlight.
                switch (i){
                    case 0:
                        navController.navigate(R.id.navigation_battery);
                        break;
                    case 1:
                        navController.navigate(R.id.navigation_controller);
                        break;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    spinner.setBackgroundTintList(colorBlue);
                    textDesign.setBackgroundTintList(colorGray);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    /**
     * Tab clicks are handled by the lambdas set in initView; this callback only reads the view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

    }

    private void initListener() {

    }
}
