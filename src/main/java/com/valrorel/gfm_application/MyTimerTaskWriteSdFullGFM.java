/*
 * Each scheduled run calls writeSdFull on the GFMWriteSdFullService once; the task holds no state
 * besides that service reference.
 */
package com.valrorel.gfm_application;

import java.util.TimerTask;

public class MyTimerTaskWriteSdFullGFM extends TimerTask {
    GFMWriteSdFullService gfmWriteSdFullService;

    public MyTimerTaskWriteSdFullGFM(GFMWriteSdFullService gfmWriteSdFullService){
        this.gfmWriteSdFullService = gfmWriteSdFullService;
    }

    @Override
    public void run(){
        gfmWriteSdFullService.writeSdFull();
    }
}
