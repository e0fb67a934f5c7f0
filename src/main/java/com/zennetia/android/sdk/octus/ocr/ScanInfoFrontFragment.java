/*
 * Fragment that shows the front-side scanning prompt: it inflates its layout, finds the card-type,
 * error and scan-text views, applies asset fonts, and hides the card-type view. The scan mode
 * comes from the fragment arguments in onCreate and is read again in onViewCreated. In manual mode
 * the error view shows an alignment hint. Because onViewCreated calls equals on scanMode, the
 * fragment must be created with arguments that carry the ARG_PARAM2 value, or view creation throws
 * a NullPointerException.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.util.Utility;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScanInfoFrontFragment extends Fragment {

    public TextView cardTypeView, errorView;
    public TextView scanTextView;

    /**
     * Set from the ARG_PARAM2 argument in onCreate; it stays null if no arguments were supplied.
     */
    public String scanMode;


    public ScanInfoFrontFragment() {
        // Required empty public constructor
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            scanMode = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_scanner_info_front, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cardTypeView = (TextView) view.findViewById(R.id.id_card_type_front);
        errorView = (TextView) view.findViewById(R.id.id_error_front);
        scanTextView = (TextView) view.findViewById(R.id.tv_scan_text_front);
        // The card-type view starts both removed from the layout and fully transparent, so showing
        // it needs a change of visibility and of alpha.
        cardTypeView.setVisibility(View.GONE);
        cardTypeView.setAlpha(0.0f);


        final Typeface gothammedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamMedium.ttf");
        final Typeface gotham_bold_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Gotham_bold_regular.ttf");
        final Typeface gotham_book_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham_book_regular.otf");


        scanTextView.setTypeface(gotham_bold_regular);
        cardTypeView.setTypeface(gothammedium);
        errorView.setTypeface(gothammedium);

        // Only manual mode shows the hint; in any other mode the error view keeps the text and
        // visibility set in the layout.
        if (scanMode.equals(Utility.ScanMode.MANUAL.toString())) {
            errorView.setText("Align your ID within the box");
            errorView.setVisibility(View.VISIBLE);

        }


    }


}
