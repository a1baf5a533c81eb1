package com.valrorel.gfm_application;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * No overrides; all scanning behaviour comes from CaptureActivity.
 */
public class CaptureAct extends CaptureActivity {

    /*
    Capture activity based on CaptureActivity, used for the code scanning interface
     */
}
