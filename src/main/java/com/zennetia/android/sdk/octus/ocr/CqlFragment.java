package com.zennetia.android.sdk.octus.ocr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.scanid.R;

/**
 * Fragment shown over the camera while a cheque leaf is scanned; it shows one instruction line.
 */
public class CqlFragment extends Fragment {

    public CqlFragment() {
        // Required empty public constructor
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cql, container, false);
    }
}
