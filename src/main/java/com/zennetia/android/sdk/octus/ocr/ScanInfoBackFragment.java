/*
 * Shows the back-side scan hints. It reads the document type and scan mode from its arguments,
 * sets the card title and fades it in, and plays a flip animation on the scan text. In manual mode
 * it also shows an alignment hint.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

public class ScanInfoBackFragment extends Fragment {
    public String idType;
    public String scanMode;
    public TextView cardTypeView;
    public TextView errorView;
    public TextView scanTextView;
    public ScanInfoBackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState)  {
        // Do Nothing
    }


    /**
     * The arguments are read under the keys "param1" and "param2"; without arguments both fields
     * stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idType = getArguments().getString("param1");
            scanMode = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scanner_info_back, container, false);
    }

    /**
     * Both idType and scanMode must have been supplied as arguments, since equals is called on
     * each of them here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cardTypeView = view.findViewById(R.id.id_card_type_back);
        errorView = view.findViewById(R.id.id_error_back_side);
        scanTextView =  view.findViewById(R.id.scan_id_back_text);

        // The title view starts hidden and fully transparent, so the fade below runs from zero to
        // full opacity over 300 ms once the text is set.
        cardTypeView.setVisibility(View.GONE);
        cardTypeView.setAlpha(0f);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/GothamMedium.ttf");
        Typeface typeface2 = Typeface.createFromAsset(getContext().getAssets(),"fonts/Gotham_bold_regular.ttf");
        Typeface typeface3 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Gotham_book_regular.otf");
        cardTypeView.setTypeface(typeface);
        errorView.setTypeface(typeface);
        scanTextView.setTypeface(typeface2);

            // Five document types map to a title; any other type leaves the title empty while the
            // view still fades in.
            String idTitle = "";
        if (idType.equals(Document.ADR.toString())) {
            idTitle = "Aadhaar Card";
        } else if (idType.equals(Document.PPT.toString())) {
            idTitle = "Passport Address Page" ;
        } else if (idType.equals(Document.DRV.toString())) {
            idTitle = "Driving Licence";
        } else if (idType.equals(Document.VID.toString())) {
            idTitle = "Voter ID Card";
        } else if (idType.equals(Document.NID.toString())){
            idTitle = "National Identity Card";
        }
        cardTypeView.setText(idTitle);
        cardTypeView.setVisibility(View.VISIBLE);
        cardTypeView.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());

        // The flip animator is loaded from resources and retargeted to the scan text, with its
        // duration and interpolator overridden here.
        ObjectAnimator animR = (ObjectAnimator) AnimatorInflater.loadAnimator
                (getContext(), R.animator.flip_view);
        animR.setTarget(scanTextView);
        animR.setDuration(300);
        animR.setInterpolator(new AccelerateDecelerateInterpolator());
        animR.start();

        // In other modes the error view keeps whatever text and visibility the layout gives it.
        if (scanMode.equals(Utility.ScanMode.MANUAL.toString())){
            errorView.setText("Align your ID within the box");
            errorView.setVisibility(View.VISIBLE);
        }

    }
}
