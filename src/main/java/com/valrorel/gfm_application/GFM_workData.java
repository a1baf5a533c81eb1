/*
 * Decodes one binary frame from the device into readings and derived values. setValue does all the
 * work: it reads unsigned bytes and two-byte words at fixed offsets, scales each concentration by
 * bits of its format byte, subtracts the CH4 corrections, turns CH4 and O2 into comparable
 * percentages, picks one per side, and adjusts the flow for gas density. The setters only store
 * the coefficient, density, mode and corrections that setValue reads, so they must be called
 * before the frame they should affect. Results stay in package-visible fields, including
 * preformatted strings.
 */
package com.valrorel.gfm_application;

import android.util.Log;

import java.util.Arrays;
import java.util.stream.IntStream;

public class GFM_workData {

    /**
     * Holds only a default buffer until setValue stores a reference to the caller's array.
     */
    byte[] value = new byte[512];

    int coefficient;
    double density;
    boolean densityMode;

    double concFonaManual = 0;
    double concUtechkiManual = 0;
    double concFonaAutomatic = 0;
    double concUtechkiAutomatic = 0;
    double Rashod = 0;
    double Rashod_Plotn = 0;
    double Rashod_W = 0;
    double Plotn = 0;
    double C_0B_CH4 = 0;
    double C_0B_Prim_O2 = 0;
    double C_0B_O2 = 0;
    double C_2B_CH4 = 0;
    double C_2B_Prim_O2 = 0;
    double C_2B_O2 = 0;
    double gamma_0B = 0;
    double gamma_2B = 0;
    double C_0B = 0;
    double C_2B = 0;

    boolean flagCorrectionLeak = false;
    boolean flagCorrectionBack = false;

    boolean flagDensityMode = false;

    double correctionLeakCH4 = 0.0;
    double correctionBackCH4 = 0.0;


    int speedOfFlow;
    double recalculatedConcentrationCH4_0BDouble;
    double concentrationCH4_0BDouble;
    double concentrationO2_0BDouble;
    double recalculatedConcentrationCH4_2BDouble;
    double concentrationCH4_2BDouble;
    double concentrationO2_2BDouble;

    String concentrationCH4_0BDouble1Izm;

    String recalculatedConcentrationCH4_0BDouble1Izm;

    String recalculatedConcentrationCH4_2BDouble1Izm;

    String concentrationO2_0BDouble1Izm;
    String concentrationCH4_2BDouble1Izm;
    String concentrationO2_2BDouble1Izm;

    String flag_O2_CH4;



    public GFM_workData(int coefficient, double density, boolean densityMode) {
        this.coefficient = coefficient;
        this.density = density;
        this.densityMode = densityMode;
    }

    /**
     * Values set here are used from the next setValue call on; fields already decoded are not
     * recomputed.
     */
    public void setCoefficient(int coefficient) {
        this.coefficient = coefficient;
    }

    public void setDensity(double density) {
        this.density = density;
    }

    public void setFlagDensityMode(boolean densityMode){
        // Sets both fields; densityMode decides the flow path on the next setValue, and setValue
        // overwrites flagDensityMode from it anyway.
        this.flagDensityMode = this.densityMode = densityMode;
    }

    public void setCorrectionLeakCH4(double correctionLeakCH4) {
        this.correctionLeakCH4 = correctionLeakCH4;
    }

    public void setCorrectionBackCH4(double correctionBackCH4) {
        this.correctionBackCH4 = correctionBackCH4;
    }


    /**
     * The highest index read is 357, so the array needs at least 358 bytes. Two-byte words are
     * taken with the high byte at the odd index, e.g. value[9] and value[8] form SOC_battery.
     */
    public void setValue(byte[] ar) {
        this.value = ar;

        flag_Error_State = get1Bytes(value[2]);

        flags01 = get2Bytes(value[339], value[338]);

        // Logs the low flag byte with its bits listed least significant first, since getReversed
        // undoes getBits' order.
        Log.d("FLAGS FLOW", Arrays.toString(getReversed(getBits(get1Bytes(value[338])))));

        modbusData_0B_0100_0Byte = get1Bytes(value[0x20]);
        modbusData_0B_0200_0Byte = get1Bytes(value[0x54]);
        modbusData_0B_0300_0Byte = get1Bytes(value[0x88]);

        modbusData_2B_0100_0Byte = get1Bytes(value[0xc0]);
        modbusData_2B_0200_0Byte = get1Bytes(value[0xf4]);
        modbusData_2B_0300_0Byte = get1Bytes(value[0x128]);


        SOC_battery = get2Bytes(value[9], value[8]);

        recalculatedConcentrationCH4_0B = get2Bytes(value[29], value[28]);
        formatDataRecalculatedConcentrationCH4_0B = get1Bytes(value[34]);
        flagsCH4_0B = get2Bytes(value[33], value[32]);
        flagsCH4_2B = get2Bytes(value[193], value[192]);


        VCC_0B = get2Bytes(value[41],value[40]);
        VCC_2B = get2Bytes(value[201],value[200]);


        recalculatedConcentrationCH4_2B = get2Bytes(value[189], value[188]);
        formatDataRecalculatedConcentrationCH4_2B = get1Bytes(value[194]);

        leakPump = get1Bytes(value[0x8e]);
        backPump = get1Bytes(value[0x12e]);

        speedOfFlow = get2Bytes(value[357], value[356]);
        // Keeps the raw flow, because speedOfFlow is overwritten with the density-adjusted value
        // near the end.
        speedOfFlowWithoutCorrection = speedOfFlow;

        concentrationCH4Leak = get2Bytes(value[37], value[36]);
        concentrationO2Leak = get2Bytes(value[89], value[88]);

        concentrationCH4Back = get2Bytes(value[197], value[196]);
        concentrationO2Back = get2Bytes(value[249], value[248]);

        formatDataConcentrationO2_0B = get1Bytes(value[86]);
        formatDataConcentrationO2_2B = get1Bytes(value[246]);


        // bits 2 and 3 of each format byte select the decimal scale of the raw value
        int[] bitsLeakCH4 = getBits(formatDataRecalculatedConcentrationCH4_0B);

        // getBits lists bits most significant first, so indices 2 and 3 are bits 5 and 4. The
        // scale comes from the byte at index 34, while the scaled word is the one at 36 and 37.
        // Example: format 0x20 sets only bit 5, so a raw 1234 becomes 12.34; 0x30 divides by 1000.
        if ((bitsLeakCH4[2] == 0) && (bitsLeakCH4[3] == 0)) {
            concentrationCH4_0BDouble = concentrationCH4Leak;
        } else if ((bitsLeakCH4[2] == 0) && (bitsLeakCH4[3] == 1)) {
            concentrationCH4_0BDouble = (double) concentrationCH4Leak / 10;
        } else if ((bitsLeakCH4[2] == 1) && (bitsLeakCH4[3] == 0)) {
            concentrationCH4_0BDouble = (double) concentrationCH4Leak / 100;
        } else if ((bitsLeakCH4[2] == 1) && (bitsLeakCH4[3] == 1)) {
            concentrationCH4_0BDouble = (double) concentrationCH4Leak / 1000;
        }

        // A reading below the correction is raised to it, so the subtraction never goes below zero.
        // The correction itself stays as set for later frames.
        if(concentrationCH4_0BDouble < correctionLeakCH4){
            concentrationCH4_0BDouble = correctionLeakCH4;
        }

        concentrationCH4_0BDouble -= correctionLeakCH4;

        int[] bitsBackCH4 = getBits(formatDataRecalculatedConcentrationCH4_2B);

        if ((bitsBackCH4[2] == 0) && (bitsBackCH4[3] == 0)) {
            concentrationCH4_2BDouble = concentrationCH4Back;
        } else if ((bitsBackCH4[2] == 0) && (bitsBackCH4[3] == 1)) {
            concentrationCH4_2BDouble = (double) concentrationCH4Back / 10;
        } else if ((bitsBackCH4[2] == 1) && (bitsBackCH4[3] == 0)) {
            concentrationCH4_2BDouble = (double) concentrationCH4Back / 100;
        } else if ((bitsBackCH4[2] == 1) && (bitsBackCH4[3] == 1)) {
            concentrationCH4_2BDouble = (double) concentrationCH4Back / 1000;
        }

        // Same clamp for the 2B reading, against correctionBackCH4.
        if(concentrationCH4_2BDouble < correctionBackCH4){
            concentrationCH4_2BDouble = correctionBackCH4;
        }

        concentrationCH4_2BDouble -= correctionBackCH4;


        // O2 readings are only scaled; no correction is subtracted from them.
        int[] bitsLeakO2 = getBits(formatDataConcentrationO2_0B);

        if ((bitsLeakO2[2] == 0) && (bitsLeakO2[3] == 0)) {
            concentrationO2_0BDouble = concentrationO2Leak;
        } else if ((bitsLeakO2[2] == 0) && (bitsLeakO2[3] == 1)) {
            concentrationO2_0BDouble = (double) concentrationO2Leak / 10;
        } else if ((bitsLeakO2[2] == 1) && (bitsLeakO2[3] == 0)) {
            concentrationO2_0BDouble = (double) concentrationO2Leak / 100;
        } else if ((bitsLeakO2[2] == 1) && (bitsLeakO2[3] == 1)) {
            concentrationO2_0BDouble = (double) concentrationO2Leak / 1000;
        }

        int[] bitsBackO2 = getBits(formatDataConcentrationO2_2B);

        if ((bitsBackO2[2] == 0) && (bitsBackO2[3] == 0)) {
            concentrationO2_2BDouble = concentrationO2Back;
        } else if ((bitsBackO2[2] == 0) && (bitsBackO2[3] == 1)) {
            concentrationO2_2BDouble = (double) concentrationO2Back / 10;
        } else if ((bitsBackO2[2] == 1) && (bitsBackO2[3] == 0)) {
            concentrationO2_2BDouble = (double) concentrationO2Back / 100;
        } else if ((bitsBackO2[2] == 1) && (bitsBackO2[3] == 1)) {
            concentrationO2_2BDouble = (double) concentrationO2Back / 1000;
        }

        // These strings keep full double precision, unlike the two-decimal strings built at the
        // end.
        concentrationO2_0BDouble1Izm = String.valueOf(concentrationO2_0BDouble);
        concentrationO2_2BDouble1Izm = String.valueOf(concentrationO2_2BDouble);
        concentrationCH4_0BDouble1Izm = String.valueOf(concentrationCH4_0BDouble);
        concentrationCH4_2BDouble1Izm = String.valueOf(concentrationCH4_2BDouble);

        Rashod = speedOfFlow;

        // The double reading keeps the arithmetic in double despite the int coefficient. Example:
        // 2.5 with coefficient 20000 gives 2.5 * 20000 / 1000 = 50.
        C_0B_CH4 = concentrationCH4_0BDouble * coefficient / 1000;
        C_0B_O2 = concentrationO2_0BDouble;
        // Turns O2 into a 0 to 100 value by its drop below 20.9: O2 of 20.9 gives 0, 10.45 gives
        // 50, and 0 gives 100.
        C_0B_Prim_O2 = (20.9 - C_0B_O2) / 20.9 * 100;

        C_2B_CH4 = concentrationCH4_2BDouble * coefficient / 1000;
        C_2B_O2 = concentrationO2_2BDouble;
        C_2B_Prim_O2 = (20.9 - C_2B_O2) / 20.9 * 100;

        // The CH4 values are clamped to 0..320 and the O2-derived ones to 0..100 before they are
        // compared.
        if(C_0B_CH4 < 0){
            C_0B_CH4 = 0.0;
        } else if (C_0B_CH4 > 320.0){
            C_0B_CH4 = 320.0;
        }

        if(C_0B_Prim_O2 < 0){
            C_0B_Prim_O2 = 0.0;
        } else if (C_0B_Prim_O2 > 100.0){
            C_0B_Prim_O2 = 100.0;
        }

        if(C_2B_CH4 < 0){
            C_2B_CH4 = 0.0;
        } else if (C_2B_CH4 > 320.0){
            C_2B_CH4 = 320.0;
        }

        if(C_2B_Prim_O2 < 0){
            C_2B_Prim_O2 = 0.0;
        } else if (C_2B_Prim_O2 > 100.0){
            C_2B_Prim_O2 = 100.0;
        }


        // gamma is the gap between the CH4 and O2-derived values as a percentage of the CH4 value.
        // A CH4 value of 0 gives gamma 0 instead of dividing by zero. Example: CH4 50 and
        // O2-derived 40 give |10 / 50 * 100| = 20.
        if (C_0B_CH4 != 0) {
            gamma_0B = Math.abs((C_0B_CH4 - C_0B_Prim_O2) / C_0B_CH4 * 100);
        } else {
            gamma_0B = 0;
        }
        if (C_2B_CH4 != 0) {
            gamma_2B = Math.abs((C_2B_CH4 - C_2B_Prim_O2) / C_2B_CH4 * 100);
        } else {
            gamma_2B = 0;
        }

        // The O2-derived value replaces CH4 only when CH4 is at least 3 and gamma is at least 5.
        // With the example above (50 and gamma 20), C_0B becomes 40 and the flag is set.
        if (C_0B_CH4 >= 3 && gamma_0B >= 5) {
            C_0B = C_0B_Prim_O2;
            flagCorrectionLeak = true;
        } else {
            C_0B = C_0B_CH4;
            flagCorrectionLeak = false;

        }
        // The "O2"/"CH4" label follows the leak side only; the background side's choice is kept in
        // flagCorrectionBack.
        if(flagCorrectionLeak){
            flag_O2_CH4 = "O2";
        } else {
            flag_O2_CH4 = "CH4";
        }

        if (C_2B_CH4 >= 3 && gamma_2B >= 5) {
            C_2B = C_2B_Prim_O2;
            flagCorrectionBack = true;
        } else {
            C_2B = C_2B_CH4;
            flagCorrectionBack = false;
        }

        // Plotn blends 1.22 and density, weighted by C_0B as a percentage. Example: C_0B 40 and
        // density 0.72 give 0.6 * 1.22 + 0.4 * 0.72 = 1.02.
        Plotn = (100 - C_0B) / 100 * 1.22 + (C_0B / 100 * density);
        // Equals Rashod * sqrt(1.22 / Plotn): with Rashod 100 and Plotn 1.02 this gives about
        // 109.37.
        Rashod_Plotn = Math.sqrt((Math.pow(Rashod, 2) * 1.22) / Plotn);

        // densityMode is the constructor's value, or the last one given through setFlagDensityMode.
        if(densityMode){
            Log.d("DENSITYMODE", "true");
            flagDensityMode = true;
            Rashod_W = Rashod_Plotn;
        } else {
            Log.d("DENSITYMODE", "false");
            flagDensityMode = false;
            Rashod_W = Rashod;
        }

        // The int cast truncates, so 109.37 is stored as 109.
        speedOfFlow = (int) Rashod_W;

        concUtechkiManual = C_0B;
        concFonaManual = C_2B;

        // The automatic values are plain copies of the manual ones.
        concUtechkiAutomatic = concUtechkiManual;
        concFonaAutomatic = concFonaManual;


        recalculatedConcentrationCH4_0BDouble = concUtechkiManual;
        recalculatedConcentrationCH4_2BDouble = concFonaManual;

        // Formats to two decimals in the default locale, so the decimal separator depends on
        // device settings.
        recalculatedConcentrationCH4_0BDouble1Izm = String.format("%1$.2f", concUtechkiManual);
        recalculatedConcentrationCH4_2BDouble1Izm = String.format("%1$.2f", concFonaManual);
    }


    /**
     * Example: 0x20 gives [0,0,1,0,0,0,0,0], with index 0 holding bit 7.
     */
    public int[] getBits(int byteN) {
        int[] tmp = new int[8];

        for (int i = 0; i <= 7; i++) {
            tmp[i] = byteN >> i & 0x1;
        }

        return IntStream.range(0, 8).map(i -> tmp[8 - i - 1]).toArray();
    }

    public int[] getReversed(int[] arrOriginal) {
        int lengthOfArray = arrOriginal.length;

        return IntStream.range(0, lengthOfArray).map(i -> arrOriginal[lengthOfArray - i - 1]).toArray();
    }

    /**
     * XORs the bytes at indices 1 through 13, skipping index 0, so the array needs at least 14
     * bytes.
     */
    public byte XOR(byte[] byteArray) {
        byte tmp;
        tmp = byteArray[1];
        for (int i = 2; i <= 13; i++) {
            tmp = (byte) (tmp ^ byteArray[i]);
        }

        return tmp;
    }

    public int get1Bytes(byte a) {
        // Masks off sign extension, giving 0..255.
        return a & 0xff;
    }

    public int get2Bytes(byte a, byte b) {
        // The high byte is sign-extended, so a high byte of 0x80 or more gives a negative result.
        // Example: 0x01 and 0xF4 give 256 + 244 = 500.
        return a << 8 | b & 0x00ff;
    }

    //CH4Leak concUtechki
    //CH4Back concFona

    int flag_Error_State;
    /**
     * Word from value[339] (high) and value[338] (low).
     */
    int flags01;

    int flagsCH4_0B;
    int flagsCH4_2B;

    int leakPump;
    int backPump;

    int modbusData_0B_0100_0Byte;
    int modbusData_0B_0200_0Byte;
    int modbusData_0B_0300_0Byte;

    int modbusData_2B_0100_0Byte;
    int modbusData_2B_0200_0Byte;
    int modbusData_2B_0300_0Byte;

    /**
     * Raw word from indices 28 and 29; setValue stores it but computes nothing from it.
     */
    int recalculatedConcentrationCH4_0B;
    int formatDataRecalculatedConcentrationCH4_0B;
    int recalculatedConcentrationCH4_2B;
    int formatDataRecalculatedConcentrationCH4_2B;

    int concentrationCH4Leak;
    int concentrationO2Leak;
    int concentrationCH4Back;
    int concentrationO2Back;
    int formatDataConcentrationO2_0B;
    int formatDataConcentrationO2_2B;

    double speedOfFlowWithoutCorrection;

    int VCC_0B;
    int VCC_2B;

    /**
     * Two-byte word from indices 8 and 9, stored unscaled.
     */
    int SOC_battery;
}
