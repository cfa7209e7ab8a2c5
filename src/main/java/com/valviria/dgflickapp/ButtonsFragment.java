/*
 * Builds a bar of up to five buttons from a JSON string passed in the fragment arguments under
 * "fragmentString", then reports taps back to the host activity. onActivityCreated reads the
 * string, takes the activity as the click handler, and looks up the parent LinearLayout. It then
 * calls initializeFragment. That method sets up the optional header TextView at child 0 and each
 * button slot at child i+1. Each slot is tagged with its 1-based position, and its click listener
 * uses that tag to pick one of the five handler callbacks.
 */
package com.valviria.dgflickapp;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonsFragment extends Fragment {

    /**
     * The JSON configuration from the arguments; it stays empty when there are no arguments, and
     * then initializeFragment configures nothing.
     */
    String myFragmentString = "";
    LinearLayout myLinearLayoutFragmentParent;
    RelativeLayout myRelativeLayoutFragmentView1;
    RelativeLayout myRelativeLayoutFragmentView2;
    RelativeLayout myRelativeLayoutFragmentView3;
    RelativeLayout myRelativeLayoutFragmentView4;
    RelativeLayout myRelativeLayoutFragmentView5;
    /**
     * These three fields are child indices inside each button's RelativeLayout: title TextView,
     * image, then symbol TextView.
     */
    int TEXT_VIEW_ITEM_TITLE_POSITION = 0;
    int IMAGE_VIEW_ITEM_IMAGE_POSITION = 1;
    int TEXT_VIEW_ITEM_SYMBOL_POSITION = 2;

    /**
     * Has one callback per slot position 1 to 5. Each receives the whole fragment JSON string, the
     * slot's "Id" value and the tapped view.
     */
    public interface FragmentButtonClickHandler {
        void FragmentButtonClickOneComplete(String theFragmentString, String theButtonId, View theViewClicked);
        void FragmentButtonClickTwoComplete(String theFragmentString, String theButtonId, View theViewClicked);
        void FragmentButtonClickThreeComplete(String theFragmentString, String theButtonId, View theViewClicked);
        void FragmentButtonClickFourComplete(String theFragmentString, String theButtonId, View theViewClicked);
        void FragmentButtonClickFiveComplete(String theFragmentString, String theButtonId, View theViewClicked);
    }

    /**
     * Holds the host activity, cast in onActivityCreated. A host that does not implement the
     * interface makes that cast throw ClassCastException.
     */
    private FragmentButtonClickHandler handler;
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_buttons, container, false);

}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle bundle = this.getArguments();
    if (bundle != null) {
        myFragmentString = bundle.getString("fragmentString", "");
    }

    // The host activity must implement FragmentButtonClickHandler.
    handler = (FragmentButtonClickHandler) getActivity();

    // The views are found through the activity, not the fragment's own view, so these ids must be
    // unique in the activity's layout.
    myLinearLayoutFragmentParent = getActivity().findViewById(R.id.linearLayoutFragmentParent);

    myRelativeLayoutFragmentView1 = getActivity().findViewById(R.id.relativeLayoutFragmentView1);
    myRelativeLayoutFragmentView2 = getActivity().findViewById(R.id.relativeLayoutFragmentView2);
    myRelativeLayoutFragmentView3 = getActivity().findViewById(R.id.relativeLayoutFragmentView3);
    myRelativeLayoutFragmentView4 = getActivity().findViewById(R.id.relativeLayoutFragmentView4);
    myRelativeLayoutFragmentView5 = getActivity().findViewById(R.id.relativeLayoutFragmentView5);

    initializeFragment(myFragmentString);

}

void initializeFragment(String theFragmentString){

    String packageName = getActivity().getApplicationContext().getPackageName();

    if (!theFragmentString.isEmpty())
    {
        try {
            JSONObject myFragmentJsonObject = new JSONObject(theFragmentString);

            String visible = CommonUtils.getStringFromJson(myFragmentJsonObject, "ShowTextView", "false");
            // Child 0 of the parent must be a TextView. The button slots therefore start at child
            // 1.
            TextView firstTextView = (TextView) myLinearLayoutFragmentParent.getChildAt(0);
            if(visible.equals("true")) {
                firstTextView.setVisibility(View.VISIBLE);
                String text = CommonUtils.getStringFromJson(myFragmentJsonObject, "TextViewString", "");
                firstTextView.setText(text);
            }
            else{
                firstTextView.setVisibility(View.GONE);
            }


            // A missing "BarButtonInitJsonArray" throws here, and the outer catch skips all button
            // setup.
            JSONArray  myJsonArray = myFragmentJsonObject.getJSONArray("BarButtonInitJsonArray");
            int visibleButtonCount = myJsonArray.length();
            // Only entries whose VisibleState is "gone" or missing reduce the count. An
            // "invisible" entry still counts, because it keeps its share of the width.
            for (int i = 0; i < myJsonArray.length(); i++) {
                JSONObject jsonObject = myJsonArray.getJSONObject(i);

                String theVisibleState = CommonUtils.getStringFromJson(jsonObject, "VisibleState", "gone");

                if (theVisibleState.equals("gone")) {
                    visibleButtonCount = visibleButtonCount - 1;
                }
            }

            // Derived title font size per visible button; 0 when no usable width is given
            float derivedTitleFontSize = 0;
            String fragWidth = CommonUtils.getStringFromJson(myFragmentJsonObject, "FragmentWidth", "");
            // A FragmentWidth that does not parse leaves derivedTitleFontSize at 0, so no derived font
            // size is applied.
            try {
                if (!fragWidth.isEmpty()) {

                    float parsedWidth = Float.parseFloat(fragWidth);
                    if (visibleButtonCount > 0 && parsedWidth > 0)
                    {
                        // Width per visible button minus 6, divided by 5. For example, a width of
                        // 360 with 3 visible buttons gives (120 - 6) / 5 = 22.8, which is later
                        // capped at 15.
                        derivedTitleFontSize = ((parsedWidth / visibleButtonCount) - 6)/5;

                        Log.d("JJ-Width", derivedTitleFontSize + "  " + parsedWidth);
                    }
                }
            }catch (Exception excp) {
                excp.printStackTrace();
            }

            // Entry i configures slot i+1. Entries past the last child give null and are skipped.
            for (int i = 0; i < myJsonArray.length(); i++) {
                JSONObject jsonObject = myJsonArray.getJSONObject(i);

                RelativeLayout selectedFragmentView = (RelativeLayout) myLinearLayoutFragmentParent.getChildAt(i + 1);

                if (selectedFragmentView != null) {


                    // This 1-based position is what onClick parses to choose the callback.
                    selectedFragmentView.setTag(i + 1);
                    String theButtonId = CommonUtils.getStringFromJson(jsonObject, "Id", "");
                    // Stores the id and click values under resource-id keys, so they do not
                    // overwrite the plain position tag.
                    selectedFragmentView.setTag(R.string.view_id, theButtonId);
                    String theButtonClick = CommonUtils.getStringFromJson(jsonObject, "Tag", "");
                    selectedFragmentView.setTag(R.string.view_click, theButtonClick);
                    TextView buttonTitle =  (TextView) selectedFragmentView.getChildAt(TEXT_VIEW_ITEM_TITLE_POSITION);
                    ImageView buttonImage =  (ImageView) selectedFragmentView.getChildAt(IMAGE_VIEW_ITEM_IMAGE_POSITION);
                    TextView buttonSymbol = (TextView) selectedFragmentView.getChildAt(TEXT_VIEW_ITEM_SYMBOL_POSITION);
                    String theVisibleState = CommonUtils.getStringFromJson(jsonObject, "VisibleState", "gone");

                    if (theVisibleState.equals("visible")) {
                        selectedFragmentView.setVisibility(View.VISIBLE);

                        String theBackgroundImage = CommonUtils.getStringFromJson(jsonObject, "BackgroundImage", "");
                        if(!theBackgroundImage.isEmpty())
                            selectedFragmentView.setBackgroundResource(getResources().getIdentifier(packageName + ":drawable/" + theBackgroundImage, null, null));

                        String theButtonTitle = CommonUtils.getStringFromJson(jsonObject, "ButtonTitle", "");
                        if(theButtonTitle.isEmpty())
                            buttonTitle.setVisibility(View.GONE);
                        else {
                            buttonTitle.setVisibility(View.VISIBLE);
                            buttonTitle.setText(theButtonTitle);
                        }

                        String theButtonImage = CommonUtils.getStringFromJson(jsonObject, "ButtonImage", "");

                        // With no image, the text symbol is shown in its place. It is sized by the
                        // shared bottom view height: 20sp at 80 or more, otherwise 15sp.
                        if(theButtonImage.isEmpty()) {
                            buttonImage.setVisibility(View.GONE);
                            buttonSymbol.setVisibility(View.VISIBLE);
                            String theButtonSymbol = CommonUtils.getStringFromJson(jsonObject, "ButtonSymbol", "");
                            buttonSymbol.setText(theButtonSymbol);
                            if (CommonUtils.cuBottomViewHeight >= 80) {
                                buttonSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            } else
                            {
                                buttonSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            }

                        }
                        else {
                            // The package name is joined directly to ButtonImage, so that value
                            // must itself supply the ":type/name" part of the resource name.
                            buttonImage.setImageResource(getResources().getIdentifier(packageName + theButtonImage, null, null));
                            buttonImage.setVisibility(View.VISIBLE);
                            buttonSymbol.setVisibility(View.GONE);

                        }

                        String buttonTitleFontSize = CommonUtils.getStringFromJson(jsonObject, "ButtonTitleFontSize", "");
                        // An explicit ButtonTitleFontSize wins. When it is empty, parseFloat
                        // throws, and the catch falls back to the derived size. For example, "12"
                        // gives 12, while "" with a derived 22.8 gives 22.8, capped to 15.
                        if(!buttonTitleFontSize.isEmpty() || derivedTitleFontSize > 0 ) {

                            float textSize = derivedTitleFontSize;
                            try {
                                textSize = Float.parseFloat(buttonTitleFontSize);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                textSize = derivedTitleFontSize;
                            }
                            // Non-positive sizes leave the layout's own text size in place. Any
                            // size above 15sp is clamped to 15.
                            if (textSize > 0) {
                                textSize = Math.min(15, textSize);
                                Log.d("JJ-textSize", "" + textSize);

                                buttonTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            }
                        }

                        // Only "visible" slots get a listener, so invisible or gone slots never
                        // fire callbacks.
                        selectedFragmentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Reads the id from the tapped view's tag, not from the loop
                                // variable, so one listener shape works for every slot.
                                String theButtonId = v.getTag(R.string.view_id).toString();

                                // The position tag is re-parsed in each branch. Positions outside
                                // 1 to 5 match no branch and do nothing.
                                if (Integer.parseInt(v.getTag().toString()) == 1)
                                {
                                    handler.FragmentButtonClickOneComplete(theFragmentString, theButtonId, v);
                                } else if (Integer.parseInt(v.getTag().toString()) == 2) {
                                    handler.FragmentButtonClickTwoComplete( theFragmentString, theButtonId, v);
                                } else if (Integer.parseInt(v.getTag().toString()) == 3) {
                                    handler.FragmentButtonClickThreeComplete(theFragmentString, theButtonId, v);
                                } else if (Integer.parseInt(v.getTag().toString()) == 4) {
                                    handler.FragmentButtonClickFourComplete(theFragmentString, theButtonId, v);
                                } else if (Integer.parseInt(v.getTag().toString()) == 5) {
                                    handler.FragmentButtonClickFiveComplete(theFragmentString, theButtonId, v);
                                }
                            }
                        });
                    } else if (theVisibleState.equals("invisible")) {
                        // INVISIBLE keeps the slot's space in the row, whereas the else branch
                        // below collapses it with GONE.
                        selectedFragmentView.setVisibility(View.INVISIBLE);
                    } else {
                        // Any VisibleState other than "visible" or "invisible", including the
                        // default "gone", hides the slot and removes its space.
                        selectedFragmentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any JSON or cast error stops the setup at that point. Views already configured keep
            // their new state, and the rest keep their layout defaults.
            ex.printStackTrace();
        }
    }
}


}
