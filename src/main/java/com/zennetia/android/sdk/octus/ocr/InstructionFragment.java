/*
 * Fragment that inflates the instruction layout, sets the instruction text in a font loaded from
 * the app assets, and hides the instruction frame once the view exists. The two public view fields
 * are filled only in onViewCreated, so other code may touch them only after that callback.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennetia.android.sdk.scanid.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class InstructionFragment extends Fragment {

    /**
     * Null until onViewCreated runs; they are public so that holders of the fragment can change
     * the text and the frame's visibility.
     */
    public TextView instructionText;
    public FrameLayout instructionLayout;

    public InstructionFragment() {
        // Required empty public constructor
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_scanner_info_front_form_16, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        instructionText=(TextView)view.findViewById(R.id.tv_instruction);
        instructionLayout=(FrameLayout)view.findViewById(R.id.fl_instructions);

        // The font is read from the assets folder on every view creation; getActivity() requires
        // the fragment to be attached at this point.
        final Typeface gotham_book_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham_book_regular.otf");
        instructionText.setTypeface(gotham_book_regular);
        // GONE hides the frame and also removes its space from the layout until something sets it
        // visible again.
        instructionLayout.setVisibility(View.GONE);



    }
}
