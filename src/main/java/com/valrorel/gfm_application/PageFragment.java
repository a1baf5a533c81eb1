/*
 * Shows one record as a page of a pager-style screen. The record arrives as a '#'-separated string
 * with a zero-based page index, and both are kept in the fragment arguments so a recreated
 * fragment rebuilds the same page. onCreateView reads the arguments back, inflates the layout and
 * passes the view to dataShow. dataShow binds every text view, fills the common fields, then uses
 * the mode text in field 3 to pick one of two view groups. A MOS or AOS mode shows fields 8–16, an
 * EPA mode shows fields 17–23, and field 9 supplies the units for both.
 */
package com.valrorel.gfm_application;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The text-view fields are reassigned by dataShow on every onCreateView, so they always point into
 * the most recently inflated view. pageNumber and dataStr are refreshed from the arguments at the
 * same time.
 */
public class PageFragment extends Fragment {

    /**
     * Zero-based page index; the screen shows it one higher.
     */
    int pageNumber;
    /**
     * Field layout after splitting on '#': 0 date, 1 time, 2 comment, 3 mode, 4 latitude, 5
     * longitude, 6 barcode, 7 battery, 8 leak, 9 unit, 10 flow, 11–16 concentrations, and 17–23
     * averaged values read only in the EPA branch.
     */
    String dataStr;
    /**
     * Views are grouped by role: values, "Units" views that hold unit text and "Label" views that
     * are only shown or hidden.
     */
    TextView tvNumberViewingData2, tvDateViewingData, tvTimeViewingData, tvCommentViewingData2, tvMeasurementModeViewingData,
            tvLatitudeViewingData, tvLongitudeViewingData, tvBatteryViewingData,
            tvLeak1ViewingData, tvSpeedOfFlow1IzmViewingData,
            tvRecalculatedConcentrationCH4_0BDouble1IzmViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmViewingData,
            tvConcentrationO2_0BDouble1IzmViewingData, tvConcentrationO2_2BDouble1IzmViewingData,
            tvConcentrationCH4_0BDouble1IzmViewingData, tvConcentrationCH4_2BDouble1IzmViewingData,
            tvLeak1UnitsViewingData, tvSpeedOfFlow1IzmUnitsViewingData,
            tvRecalculatedConcentrationCH4_0BDouble1IzmUnitsViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmUnitsViewingData,
            tvConcentrationO2_0BDouble1IzmUnitsViewingData, tvConcentrationO2_2BDouble1IzmUnitsViewingData,
            tvConcentrationCH4_0BDouble1IzmUnitsViewingData, tvConcentrationCH4_2BDouble1IzmUnitsViewingData,
            tvLeak1LabelViewingData, tvSpeedOfFlow1IzmLabelViewingData,
            tvRecalculatedConcentrationCH4_0BDouble1IzmLabelViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmLabelViewingData,
            tvConcentrationO2_0BDouble1IzmLabelViewingData, tvConcentrationO2_2BDouble1IzmLabelViewingData,
            tvConcentrationCH4_0BDouble1IzmLabelViewingData, tvConcentrationCH4_2BDouble1IzmLabelViewingData,
            tvBarcodeViewingData,
            tvAverageValueBackLabelViewingData, tvAverageValueFirstMinuteLeakLabelViewingData,
            tvAverageValueSecondMinuteLeakLabelViewingData, tvAverageValueThirdMinuteLeakLabelViewingData,
            tvPercentageLabelViewingData, tvAverageValueThreeMinutesLeakLabelViewingData,
            tvAverageFlowRateLabelViewingData,
            tvAverageValueBackViewingData, tvAverageValueFirstMinuteLeakViewingData,
            tvAverageValueSecondMinuteLeakViewingData, tvAverageValueThirdMinuteLeakViewingData,
            tvPercentageViewingData, tvAverageValueThreeMinutesLeakViewingData,
            tvAverageFlowRateViewingData,
            tvAverageValueBackUnitsViewingData, tvAverageValueFirstMinuteLeakUnitsViewingData,
            tvAverageValueSecondMinuteLeakUnitsViewingData, tvAverageValueThirdMinuteLeakUnitsViewingData,
            tvPercentageUnitsViewingData, tvAverageValueThreeMinutesLeakUnitsViewingData,
            tvAverageFlowRateUnitsViewingData;

    /**
     * The fragment manager recreates the page (after a rotation) through this constructor and the
     * arguments.
     */
    public PageFragment() {
    }

    /**
     * Values go only into the argument bundle, not into the fields; onCreateView copies them out.
     * The keys "pageNumber" and "dataStr" must match the ones read there.
     */
    public PageFragment(int pageNumber, String dataStr) {
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        args.putString("dataStr", dataStr);
        setArguments(args);
    }

    /**
     * requireArguments throws IllegalStateException when no arguments were set, so a page built
     * with the empty constructor needs setArguments first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FRAGMENT", "onCreateView");
        pageNumber = requireArguments().getInt("pageNumber");
        dataStr = requireArguments().getString("dataStr");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_page, container, false);

        return dataShow(view);
    }

    /**
     * Fills an already inflated view and returns that same view. dataStr must be non-null and
     * split into at least 8 fields for the common part, 17 for the MOS/AOS branch and 24 for the
     * EPA branch. Fewer fields make an array index throw out of onCreateView.
     */
    public View dataShow(View view) {

        tvNumberViewingData2 = view.findViewById(R.id.textViewNumberViewingData2);
        tvDateViewingData = view.findViewById(R.id.textViewDateViewingData);
        tvTimeViewingData = view.findViewById(R.id.textViewTimeViewingData);
        tvCommentViewingData2 = view.findViewById(R.id.textViewCommentViewingData2);
        tvMeasurementModeViewingData = view.findViewById(R.id.textViewMeasurementModeViewingData);
        tvLatitudeViewingData = view.findViewById(R.id.textViewLatitudeViewingData);
        tvLongitudeViewingData = view.findViewById(R.id.textViewLongitudeViewingData);
        tvBatteryViewingData = view.findViewById(R.id.textViewBatteryViewingData);

        tvLeak1ViewingData = view.findViewById(R.id.textViewLeak1ViewingData);
        tvLeak1UnitsViewingData = view.findViewById(R.id.textViewLeak1UnitsViewingData);
        tvSpeedOfFlow1IzmViewingData = view.findViewById(R.id.textViewSpeedOfFlow1IzmViewingData);
        tvSpeedOfFlow1IzmUnitsViewingData = view.findViewById(R.id.textViewSpeedOfFlow1IzmUnitsViewingData);

        tvRecalculatedConcentrationCH4_0BDouble1IzmViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_0BDouble1IzmViewingData);
        tvRecalculatedConcentrationCH4_2BDouble1IzmViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_2BDouble1IzmViewingData);
        tvConcentrationO2_0BDouble1IzmViewingData = view.findViewById(R.id.textViewConcentrationO2_0BDouble1IzmViewingData);
        tvConcentrationO2_2BDouble1IzmViewingData = view.findViewById(R.id.textViewConcentrationO2_2BDouble1IzmViewingData);
        tvConcentrationCH4_0BDouble1IzmViewingData = view.findViewById(R.id.textViewConcentrationCH4_0BDouble1IzmViewingData);
        tvConcentrationCH4_2BDouble1IzmViewingData = view.findViewById(R.id.textViewConcentrationCH4_2BDouble1IzmViewingData);

        tvBarcodeViewingData = view.findViewById(R.id.textViewBarcodeViewingData);

        tvLeak1LabelViewingData = view.findViewById(R.id.textViewLeak1LabelViewingData);
        tvSpeedOfFlow1IzmLabelViewingData = view.findViewById(R.id.textViewSpeedOfFlow1IzmLabelViewingData);
        tvRecalculatedConcentrationCH4_0BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_0BDouble1IzmLabelViewingData);
        tvRecalculatedConcentrationCH4_2BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_2BDouble1IzmLabelViewingData);
        tvConcentrationO2_0BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewConcentrationO2_0BDouble1IzmLabelViewingData);
        tvConcentrationO2_2BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewConcentrationO2_2BDouble1IzmLabelViewingData);
        tvConcentrationCH4_0BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewConcentrationCH4_0BDouble1IzmLabelViewingData);
        tvConcentrationCH4_2BDouble1IzmLabelViewingData = view.findViewById(R.id.textViewConcentrationCH4_2BDouble1IzmLabelViewingData);

        tvRecalculatedConcentrationCH4_0BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_0BDouble1IzmUnitsViewingData);
        tvRecalculatedConcentrationCH4_2BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewRecalculatedConcentrationCH4_2BDouble1IzmUnitsViewingData);
        tvConcentrationO2_0BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewConcentrationO2_0BDouble1IzmUnitsViewingData);
        tvConcentrationO2_2BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewConcentrationO2_2BDouble1IzmUnitsViewingData);
        tvConcentrationCH4_0BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewConcentrationCH4_0BDouble1IzmUnitsViewingData);
        tvConcentrationCH4_2BDouble1IzmUnitsViewingData = view.findViewById(R.id.textViewConcentrationCH4_2BDouble1IzmUnitsViewingData);


        tvAverageValueBackLabelViewingData = view.findViewById(R.id.textViewAverageValueBackLabelViewingData);
        tvAverageValueFirstMinuteLeakLabelViewingData = view.findViewById(R.id.textViewAverageValueFirstMinuteLeakLabelViewingData);
        tvAverageValueSecondMinuteLeakLabelViewingData = view.findViewById(R.id.textViewAverageValueSecondMinuteLeakLabelViewingData);
        tvAverageValueThirdMinuteLeakLabelViewingData = view.findViewById(R.id.textViewAverageValueThirdMinuteLeakLabelViewingData);
        tvPercentageLabelViewingData = view.findViewById(R.id.textViewPercentageLabelViewingData);
        tvAverageValueThreeMinutesLeakLabelViewingData = view.findViewById(R.id.textViewAverageValueThreeMinutesLeakLabelViewingData);
        tvAverageFlowRateLabelViewingData = view.findViewById(R.id.textViewAverageFlowRateLabelViewingData);
        tvAverageValueBackViewingData = view.findViewById(R.id.textViewAverageValueBackViewingData);
        tvAverageValueFirstMinuteLeakViewingData = view.findViewById(R.id.textViewAverageValueFirstMinuteLeakViewingData);
        tvAverageValueSecondMinuteLeakViewingData = view.findViewById(R.id.textViewAverageValueSecondMinuteLeakViewingData);
        tvAverageValueThirdMinuteLeakViewingData = view.findViewById(R.id.textViewAverageValueThirdMinuteLeakViewingData);
        tvPercentageViewingData = view.findViewById(R.id.textViewPercentageViewingData);
        tvAverageValueThreeMinutesLeakViewingData = view.findViewById(R.id.textViewAverageValueThreeMinutesLeakViewingData);
        tvAverageFlowRateViewingData = view.findViewById(R.id.textViewAverageFlowRateViewingData);
        tvAverageValueBackUnitsViewingData = view.findViewById(R.id.textViewAverageValueBackUnitsViewingData);
        tvAverageValueFirstMinuteLeakUnitsViewingData = view.findViewById(R.id.textViewAverageValueFirstMinuteLeakUnitsViewingData);
        tvAverageValueSecondMinuteLeakUnitsViewingData = view.findViewById(R.id.textViewAverageValueSecondMinuteLeakUnitsViewingData);
        tvAverageValueThirdMinuteLeakUnitsViewingData = view.findViewById(R.id.textViewAverageValueThirdMinuteLeakUnitsViewingData);
        tvPercentageUnitsViewingData = view.findViewById(R.id.textViewPercentageUnitsViewingData);
        tvAverageValueThreeMinutesLeakUnitsViewingData = view.findViewById(R.id.textViewAverageValueThreeMinutesLeakUnitsViewingData);
        tvAverageFlowRateUnitsViewingData = view.findViewById(R.id.textViewAverageFlowRateUnitsViewingData);
        // Turns the zero-based index into the shown number, e.g. page 0 is displayed as "1".
        tvNumberViewingData2.setText(String.valueOf(pageNumber + 1));

        // split removes trailing empty strings, so "a#b##" yields two elements, not four. Empty
        // fields at the end of the record therefore shorten the array.
        String[] dataStrArray = dataStr.split("#");

        tvDateViewingData.setText(dataStrArray[0]);
        tvTimeViewingData.setText(dataStrArray[1]);

        // A '{' in the comment field is shown as a line break, e.g. "first{second" renders on two
        // rows.
        tvCommentViewingData2.setText(dataStrArray[2].replace("{", "\n"));

        tvMeasurementModeViewingData.setText(dataStrArray[3]);
        tvLatitudeViewingData.setText(dataStrArray[4]);
        tvLongitudeViewingData.setText(dataStrArray[5]);
        tvBarcodeViewingData.setText(dataStrArray[6]);
        tvBatteryViewingData.setText(dataStrArray[7]);

        // The MOS/AOS group holds 24 views; the loop bounds below must stay equal to this array's
        // length.
        TextView dataTextViews[] = {
                tvLeak1ViewingData, tvSpeedOfFlow1IzmViewingData,
                tvRecalculatedConcentrationCH4_0BDouble1IzmViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmViewingData,
                tvConcentrationO2_0BDouble1IzmViewingData, tvConcentrationO2_2BDouble1IzmViewingData,
                tvConcentrationCH4_0BDouble1IzmViewingData, tvConcentrationCH4_2BDouble1IzmViewingData,
                tvLeak1UnitsViewingData, tvSpeedOfFlow1IzmUnitsViewingData,
                tvLeak1LabelViewingData, tvSpeedOfFlow1IzmLabelViewingData,
                tvRecalculatedConcentrationCH4_0BDouble1IzmLabelViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmLabelViewingData,
                tvConcentrationO2_0BDouble1IzmLabelViewingData, tvConcentrationO2_2BDouble1IzmLabelViewingData,
                tvConcentrationCH4_0BDouble1IzmLabelViewingData, tvConcentrationCH4_2BDouble1IzmLabelViewingData,
                tvRecalculatedConcentrationCH4_0BDouble1IzmUnitsViewingData, tvRecalculatedConcentrationCH4_2BDouble1IzmUnitsViewingData,
                tvConcentrationO2_0BDouble1IzmUnitsViewingData, tvConcentrationO2_2BDouble1IzmUnitsViewingData,
                tvConcentrationCH4_0BDouble1IzmUnitsViewingData, tvConcentrationCH4_2BDouble1IzmUnitsViewingData
        };

        // The EPA group holds 21 views; its loop bound below must match this length.
        TextView dataTextViewsEPA[] = {
                tvAverageValueBackLabelViewingData, tvAverageValueFirstMinuteLeakLabelViewingData,
                tvAverageValueSecondMinuteLeakLabelViewingData, tvAverageValueThirdMinuteLeakLabelViewingData,
                tvPercentageLabelViewingData, tvAverageValueThreeMinutesLeakLabelViewingData,
                tvAverageValueBackViewingData, tvAverageValueFirstMinuteLeakViewingData,
                tvAverageValueSecondMinuteLeakViewingData, tvAverageValueThirdMinuteLeakViewingData,
                tvPercentageViewingData, tvAverageValueThreeMinutesLeakViewingData,
                tvAverageValueBackUnitsViewingData, tvAverageValueFirstMinuteLeakUnitsViewingData,
                tvAverageValueSecondMinuteLeakUnitsViewingData, tvAverageValueThirdMinuteLeakUnitsViewingData,
                tvPercentageUnitsViewingData, tvAverageValueThreeMinutesLeakUnitsViewingData,
                tvAverageFlowRateLabelViewingData, tvAverageFlowRateViewingData, tvAverageFlowRateUnitsViewingData
        };

        // MOS/AOS is tested first, so a mode containing both "MOS" and "EPA" takes this branch. A
        // mode matching neither branch leaves the visibility and text of both groups as the layout
        // defines them.
        if (dataStrArray[3].contains("MOS") || dataStrArray[3].contains("AOS")) {   //Если в строке содержится "MOS" или "AOS"

            // Both groups are set explicitly, showing one and hiding the other, rather than
            // relying on the layout defaults. A view added to either array is skipped unless the
            // hard-coded 24 or 21 is raised with it.
            for (int i = 0; i < 24; i++) dataTextViews[i].setVisibility(View.VISIBLE);
            for (int i = 0; i < 21; i++) dataTextViewsEPA[i].setVisibility(View.GONE);

            // Value indices skip 9 because field 9 is the unit text, not a measured value.
            tvLeak1ViewingData.setText(dataStrArray[8]);
            tvSpeedOfFlow1IzmViewingData.setText(dataStrArray[10]);
            tvRecalculatedConcentrationCH4_0BDouble1IzmViewingData.setText(dataStrArray[11]);
            tvRecalculatedConcentrationCH4_2BDouble1IzmViewingData.setText(dataStrArray[12]);
            tvConcentrationO2_0BDouble1IzmViewingData.setText(dataStrArray[13]);
            tvConcentrationO2_2BDouble1IzmViewingData.setText(dataStrArray[14]);
            tvConcentrationCH4_0BDouble1IzmViewingData.setText(dataStrArray[15]);
            tvConcentrationCH4_2BDouble1IzmViewingData.setText(dataStrArray[16]);
            tvLeak1UnitsViewingData.setText(dataStrArray[9]);
            // A "g/h" leak unit gives the flow the lpm string resource instead. Any other unit is
            // copied unchanged to the flow as well.
            if (dataStrArray[9].contains("g/h")) {
                tvSpeedOfFlow1IzmUnitsViewingData.setText(getString(R.string.lpm_short_str));
            } else {
                tvSpeedOfFlow1IzmUnitsViewingData.setText(dataStrArray[9]);
            }

        } else if (dataStrArray[3].contains("EPA")) {    //Если в строке содержится "EPA"

            for (int i = 0; i < 24; i++) dataTextViews[i].setVisibility(View.GONE);
            for (int i = 0; i < 21; i++) dataTextViewsEPA[i].setVisibility(View.VISIBLE);

            // Field 22 is the flow rate and 23 the three-minute average, the reverse of the order
            // their views are declared in.
            tvAverageValueBackViewingData.setText(dataStrArray[17]);
            tvAverageValueFirstMinuteLeakViewingData.setText(dataStrArray[18]);
            tvAverageValueSecondMinuteLeakViewingData.setText(dataStrArray[19]);
            tvAverageValueThirdMinuteLeakViewingData.setText(dataStrArray[20]);
            tvPercentageViewingData.setText(dataStrArray[21]);
            tvAverageFlowRateViewingData.setText(dataStrArray[22]);
            tvAverageValueThreeMinutesLeakViewingData.setText(dataStrArray[23]);

            // The percentage may use a comma as the decimal separator, so "12,5" becomes "12.5"
            // and parses to 12.5. A non-numeric field makes parseDouble throw
            // NumberFormatException out of onCreateView.
            double PercentageDouble = Double.parseDouble(dataStrArray[21].replace(",", "."));   //Записываем в double процент утечки

            // The test is strict: 9.99 is green and 10 is red. The label, value and unit rows are
            // colored together.
            if (PercentageDouble < 10) {    //Если процент утечки меньше 10, то зелёный фон, иначе красный
                tvPercentageLabelViewingData.setBackgroundColor(Color.GREEN);
                tvPercentageViewingData.setBackgroundColor(Color.GREEN);
				tvPercentageUnitsViewingData.setBackgroundColor(Color.GREEN);
            } else {
                tvPercentageLabelViewingData.setBackgroundColor(Color.RED);
                tvPercentageViewingData.setBackgroundColor(Color.RED);
				tvPercentageUnitsViewingData.setBackgroundColor(Color.RED);
            }

            // Field 9 is the unit of every EPA leak value. Under g/h the flow is in l/min, as in
            // the MOS/AOS branch.
            tvAverageValueFirstMinuteLeakUnitsViewingData.setText(dataStrArray[9]);
            tvAverageValueSecondMinuteLeakUnitsViewingData.setText(dataStrArray[9]);
            tvAverageValueThirdMinuteLeakUnitsViewingData.setText(dataStrArray[9]);
            tvAverageValueThreeMinutesLeakUnitsViewingData.setText(dataStrArray[9]);
            // Only the flow unit is converted. The back-value and percentage unit views are not
            // set here, so they keep their layout text.
            tvAverageFlowRateUnitsViewingData.setText(dataStrArray[9].contains("g/h") ? getString(R.string.lpm_short_str) : dataStrArray[9]);
        }

        // Returning the same view lets onCreateView hand it straight to the fragment manager.
        return view;
    }
}
