package evlalix.idinstock.fragment;

import android.support.v4.app.Fragment;

/**
 * Place for scanning a container tag; no screen shows it yet.
 */
public class ScanContainerTagFragment extends Fragment {
}
