/*
 * Fragment that inflates the rights control layout and, once its view exists, sets up the
 * rv_rights list with a vertical linear layout manager. The RecyclerView reference is kept in a
 * field from onViewCreated onward, so it is null before that callback.
 */
package com.gardaria.gourmia.ui.rightscontrol;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardaria.gourmia.R;

public class RightsControlFragment extends Fragment {

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rights_control, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.rv_rights);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Declares that item changes never alter the RecyclerView's own size, letting it skip
        // re-measuring itself when its contents change.
        mRecyclerView.setHasFixedSize(true);
    }
}
