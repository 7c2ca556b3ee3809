package com.prironia.utility;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Callbacks through which fragments communicate with their host activity.
 */
public interface OnFragmentInteractionListener {
    void replaceFragment(Fragment fragment);

    void onFragmentInteraction(Uri uri);

    /**
     * Position is interpreted by the host, for example as a tab or menu index.
     */
    void setSelection(int position);

    /**
     * Asks the host to refresh its data after a fragment changes it.
     */
    void updateData();
}
