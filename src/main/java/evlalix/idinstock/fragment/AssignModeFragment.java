/*
 * Inflates the assignment-mode layout and wires its item, container and zone buttons to the
 * matching callbacks of an AddTagsExpActivity.AssignModeListener given through setListener.
 */
package evlalix.idinstock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import evlalix.idinstock.R;
import evlalix.idinstock.activity.AddTagsExpActivity;

/**
 * The three assignment modes (item, container, zone) as buttons; a click tells the listener.
 */
public class AssignModeFragment extends Fragment {

    /**
     * Set by the host after creation; while it is null, button clicks are ignored instead of
     * failing.
     */
    private AddTagsExpActivity.AssignModeListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assign_mode, container, false);
        // Each lambda reads mListener at click time, so a listener set after onCreateView still
        // receives the clicks.
        rootView.findViewById(R.id.assign_item_button).setOnClickListener(v -> {
            if (mListener != null) mListener.OnAssignItemClick();
        });
        rootView.findViewById(R.id.assign_container_button).setOnClickListener(v -> {
            if (mListener != null) mListener.OnAssignContainerClick();
        });
        rootView.findViewById(R.id.assign_zone_button).setOnClickListener(v -> {
            if (mListener != null) mListener.OnAssignZoneClick();
        });
        return rootView;
    }

    public void setListener(AddTagsExpActivity.AssignModeListener listener) {
        mListener = listener;
    }
}
