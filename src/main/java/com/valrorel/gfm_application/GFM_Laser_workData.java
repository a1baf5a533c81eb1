/*
 * Decodes a binary laser-sensor packet into mode, sensor and filter values, flow, Peltier and
 * laser blocks and battery data, then turns them into a methane concentration and a leak estimate.
 * Either setter stores its array and calls update, which does nothing until both arrays have been
 * set and then reads only the laser array. The zero calibration in D_zero and D_conc can shift
 * during update and is saved through config_laser_3, and the smoothed concentration carries over
 * between calls.
 */
package com.valrorel.gfm_application;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.stream.IntStream;

public class GFM_Laser_workData {
    byte[] valueGFM;
    byte[] valueLaser;

    int mode, stateFlag, sensZero, sensValue, filtr0, filtr1, filtr2, flowValue;

    int firstBytePeltie, commandPeltie, flagsPeltie, lastBytePeltie;

    int firstByteLaser, commandLaser, flagsLaser, lastByteLaser;

    int SOC, voltage, timeToEmpty, averageCurrent;

    float ustavTherm, F_ADC_Data2, ErrorTherm, F_G1, F_G2, F_C, concentration_CH4;

    /**
     * Running average state kept between updates; it starts at 0, so after a jump the output
     * climbs gradually.
     */
    float concentration_CH4_filter = 0;

    int D_zero, D_conc, C_conc;

    Config_Laser_3 config_laser_3;

    double leak;


    /**
     * D_zero and D_conc are the readings that map to zero and to C_conc on the straight line used
     * in update.
     */
    public GFM_Laser_workData(int D_zero, int D_conc, int C_conc, Config_Laser_3 config_laser_3) {
        this.D_zero = D_zero;
        this.D_conc = D_conc;
        this.C_conc = C_conc;

        this.config_laser_3 = config_laser_3;
    }


    public void setValueGFM(byte[] valueGFM) {
        this.valueGFM = valueGFM;
        update();
    }

    public void setValueLaser(byte[] valueLaser) {
        this.valueLaser = valueLaser;
        update();
    }


    public void update(){

        if(valueGFM == null || valueLaser == null) return;

        // The laser array must hold at least 61 bytes, indexes 7 to 60; 16-bit values are
        // big-endian and signed, floats are little-endian.
        mode = get1Bytes(valueLaser[7]);
        stateFlag = get1Bytes(valueLaser[8]);

        sensZero = get2Bytes(valueLaser[9], valueLaser[10]);
        sensValue = get2Bytes(valueLaser[11], valueLaser[12]);
        filtr0 = get2Bytes(valueLaser[13], valueLaser[14]);
        filtr1 = get2Bytes(valueLaser[15], valueLaser[16]);
        filtr2 = get2Bytes(valueLaser[17], valueLaser[18]);

        // Flow is read only in mode 0x02 and clamped at zero, since get2Bytes returns negatives
        // for a high byte of 0x80 or more; in other modes flow, and so leak, is zero.
        if(valueLaser[7] == 0x02){
            Log.d("FLOW VALUE", String.valueOf(get2Bytes(valueLaser[19], valueLaser[20]) / 10));
            flowValue = get2Bytes(valueLaser[19], valueLaser[20]);if(flowValue < 0) flowValue = 0;
            Log.d("FLOW VALUE", String.valueOf(flowValue));
        }
        else{
            flowValue = 0;
        }

        Log.d("FLOW DEBUG", "Mode --- "+mode + "\n" +
                "stateFlag --- "+stateFlag + "\n" +
                "sensZero --- "+sensZero + "\n" +
                "sensValue --- "+sensValue + "\n" +
                "filtr0 --- "+filtr0 + "\n" +
                "filtr1 --- "+filtr1 + "\n" +
                "filtr2 --- "+filtr2 + "\n" +
                "flowValue11111 --- "+get2Bytes(valueLaser[19], valueLaser[20]) + "\n" +
                "flowValue --- "+flowValue + "\n" +
                "\n" +
                "\n");

        firstBytePeltie = get1Bytes(valueLaser[21]);
        commandPeltie = get1Bytes(valueLaser[22]);
        flagsPeltie = get1Bytes(valueLaser[23]);


        byte[] ustavThermArray = new byte[4];
        ustavThermArray[0] = valueLaser[24];
        ustavThermArray[1] = valueLaser[25];
        ustavThermArray[2] = valueLaser[26];
        ustavThermArray[3] = valueLaser[27];
        ustavTherm = getFloat(ustavThermArray);

        byte[] F_ADC_Data2Array = new byte[4];
        F_ADC_Data2Array[0] = valueLaser[28];
        F_ADC_Data2Array[1] = valueLaser[29];
        F_ADC_Data2Array[2] = valueLaser[30];
        F_ADC_Data2Array[3] = valueLaser[31];
        F_ADC_Data2 = getFloat(F_ADC_Data2Array);

        byte[] ErrorThermArray = new byte[4];
        ErrorThermArray[0] = valueLaser[32];
        ErrorThermArray[1] = valueLaser[33];
        ErrorThermArray[2] = valueLaser[34];
        ErrorThermArray[3] = valueLaser[35];
        ErrorTherm = getFloat(ErrorThermArray);

        lastBytePeltie = get1Bytes(valueLaser[36]);

        firstByteLaser = get1Bytes(valueLaser[37]);
        commandLaser = get1Bytes(valueLaser[38]);
        flagsLaser = get1Bytes(valueLaser[39]);

        byte[] F_G1Array = new byte[4];
        F_G1Array[0] = valueLaser[40];
        F_G1Array[1] = valueLaser[41];
        F_G1Array[2] = valueLaser[42];
        F_G1Array[3] = valueLaser[43];
        F_G1 = getFloat(F_G1Array);

        byte[] F_G2Array = new byte[4];
        F_G2Array[0] = valueLaser[44];
        F_G2Array[1] = valueLaser[45];
        F_G2Array[2] = valueLaser[46];
        F_G2Array[3] = valueLaser[47];
        F_G2 = getFloat(F_G2Array);

        byte[] F_CArray = new byte[4];
        F_CArray[0] = valueLaser[48];
        F_CArray[1] = valueLaser[49];
        F_CArray[2] = valueLaser[50];
        F_CArray[3] = valueLaser[51];
        F_C = getFloat(F_CArray);

        lastByteLaser = get1Bytes(valueLaser[52]);

        voltage = get2Bytes(valueLaser[53], valueLaser[54]);
        timeToEmpty = get2Bytes(valueLaser[55], valueLaser[56]);
        averageCurrent = get2Bytes(valueLaser[57], valueLaser[58]);
        SOC = get2Bytes(valueLaser[59], valueLaser[60]);


        // Сдвиг нуля: подстраиваем калибровку и сохраняем её в конфиг
        float deltaUcl = F_C - D_zero;
        // Example: D_zero 1000, D_conc 3000 and F_C 990 give deltaUcl -10, so D_zero becomes 990
        // and D_conc 2990, keeping the span at 2000 and writing the new pair out. Drops of 5 or
        // less, and any rise, leave the calibration as is.
        if(deltaUcl < -5){
            D_zero = (int) F_C;
            D_conc = (int) (D_conc - Math.abs(deltaUcl));
            config_laser_3.writeConfigFile(D_zero, D_conc, C_conc);
        }
        // F_C at D_zero gives 0 and at D_conc gives C_conc, e.g. F_C 2000 with 1000, 3000 and 100
        // gives 50.
        concentration_CH4 = (F_C - D_zero) / (D_conc - D_zero) * C_conc;

        // Each sample carries a weight of 1/64, e.g. a first sample of 64 moves the filter from 0
        // to 1.
        concentration_CH4_filter = (concentration_CH4_filter*63 + concentration_CH4) / 64;
        if(concentration_CH4_filter < 0) concentration_CH4_filter = 0;

        // Example: filtered 1000 and flow 500 give 1000 * 16 / 22.4 = 714.29, times 30000, divided
        // by 1,000,000 = 21.43; results are clamped to 0 through 111111.
        leak = (concentration_CH4_filter * 16 / 22.4) * (flowValue * 60) / 1000 / 1000;
        if(leak < 0) leak = 0;
        if(leak > 111111) leak = 111111;


    }

    public int[] getBits(int value){
        int[] arr2 = new int[8];
        for(int i = 0; i <= 7; i++)
            arr2[i] = (value >> i) & 1;

        // Returns the eight low bits most significant first, e.g. 5 gives 0,0,0,0,0,1,0,1.
        return IntStream.range(0, 8).map(i -> arr2[8 - i - 1]).toArray();
    }

    public int [] getReversed(int [] array){
        return IntStream.range(0, array.length).map(i -> array[array.length - i - 1]).toArray();
    }

    public float getFloat(byte [] array){
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * XORs indexes 1 through 13, leaving index 0 out, so arr needs at least 14 bytes.
     */
    public byte XOR(byte [] arr){
        byte xor = arr[1];
        for (int i = 2; i <= 13; i++) {
            xor = (byte) (xor ^ arr[i]);
        }
        return xor;
    }

    public int get1Bytes(byte data){
        return (data & 0xff);
    }

    public int get2Bytes(byte data1, byte data2){
        // The first byte is sign-extended before the shift, so 0xFF, 0x38 gives -200 rather than
        // 65336.
        return (data1 << 8 | data2 & 0xff);
    }


}
