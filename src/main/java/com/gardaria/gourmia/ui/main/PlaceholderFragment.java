/*
 * Shows the device list screen: it inflates fragment_placeholder, hands the toolbar to the host
 * and fills a RecyclerView through a DevicesAdapter. Row clicks and the settings, add-device and
 * support buttons all call into MainActivity. setItems may be called from any thread and before
 * the view exists, because it posts to the main looper and keeps the list in mItems, which
 * onViewCreated passes to the adapter. The host must implement OnFragmentInteractionListener;
 * onAttach enforces this and onDetach clears the reference.
 */
package com.gardaria.gourmia.ui.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.devices.model.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class PlaceholderFragment extends Fragment {

    /**
     * Holds the last list given to setItems. It starts empty so onViewCreated always has a list to
     * pass.
     */
    private List<GroupItem> mItems = new ArrayList<>();
    private DevicesAdapter mDevicesAdapter;
    private RecyclerView mMenuListView;
    /**
     * Set in onAttach and null after onDetach, so onViewCreated checks it before use.
     */
    @Nullable
    private OnFragmentInteractionListener mListener;

    public static PlaceholderFragment newInstance() {
        return new PlaceholderFragment();
    }

    public PlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_placeholder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        if (mListener != null)  {
            mListener.setToolbar(toolbar);
        }

        // Row clicks and the button handlers cast getActivity() to MainActivity, so this fragment
        // must be hosted there. A long press returns false and is not consumed.
        mDevicesAdapter = new DevicesAdapter(getActivity(), new DevicesAdapter.OnItemListener() {
            @Override
            public void onItemClicked(GroupItem item) {
                ((MainActivity) getActivity()).handleItem(item);
            }

            @Override
            public boolean onItemLongClicked(GroupItem item) {
                return false;
            }
        });

        mMenuListView = view.findViewById(R.id.lst_menu_items);
        mMenuListView.setNestedScrollingEnabled(false);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // measure itself again on each change.
        mMenuListView.setHasFixedSize(true);
        mMenuListView.setLayoutManager(new LinearLayoutManager(mMenuListView.getContext()));
        mMenuListView.setAdapter(mDevicesAdapter);
        // Applies the items that setItems stored before the view existed, or else the empty
        // starting list.
        mDevicesAdapter.setItems(mItems);

        AppCompatImageButton action_settings = view.findViewById(
                R.id.action_settings);
        action_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openSettings();
            }
        });

        AppCompatImageButton action_add_device = view.findViewById(
                R.id.action_add_device);
        action_add_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openAddDevice();
            }
        });

        LinearLayout action_support = view.findViewById(
                R.id.action_support);
        action_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openSupport();
            }
        });
    }



    /**
     * The post moves the work to the main thread. Before the view is created the adapter is still
     * null, so the list is only stored, and onViewCreated shows it.
     */
    public void setItems(final List<GroupItem> items) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mItems = items;
                if (mDevicesAdapter != null) {
                    mDevicesAdapter.setItems(mItems);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws RuntimeException when the host lacks the interface, so a wrongly hosted fragment
        // fails at attach time rather than later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Repeats the check in the Activity form of onAttach. When both forms run, they assign the
        // same host.
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

}
