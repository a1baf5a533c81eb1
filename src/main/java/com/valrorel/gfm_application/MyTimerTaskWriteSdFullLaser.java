/*
 * Each scheduled run calls writeSdFull on the LaserWriteSdFullService once; the task holds no
 * state besides that service reference.
 */
package com.valrorel.gfm_application;

import java.util.TimerTask;

public class MyTimerTaskWriteSdFullLaser extends TimerTask {
    LaserWriteSdFullService laserWriteSdFullService;

    public MyTimerTaskWriteSdFullLaser(LaserWriteSdFullService laserWriteSdFullService){
        this.laserWriteSdFullService = laserWriteSdFullService;
    }

    @Override
    public void run(){
        laserWriteSdFullService.writeSdFull();
    }
}
